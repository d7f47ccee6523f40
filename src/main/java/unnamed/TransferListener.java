/*
 * Callbacks that parseMessage hands to FolioParser: start, end, names, items with attributes,
 * statuses; three return booleans.
 */
package unnamed;

import java.util.Hashtable;

public interface TransferListener
{
	public void onStart();	
	
    public void onEnd();

	public boolean onName( String s );
	
	public boolean onItem( String s, Hashtable attributes, int i )
	        throws ParseException;
	
	public boolean onStatus( String s, int i ) 
	        throws ParseException;
	
}
