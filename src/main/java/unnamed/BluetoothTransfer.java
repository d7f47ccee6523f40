/*
 * Carries messages and files between two devices over a Bluetooth stream or L2CAP link, framed as
 * packets of a 28-byte header and up to 600 payload bytes. openInput and openOutput set the
 * streams that sendData and receiveData use. In client mode, handshake, sendData and receiveData
 * exchange control-type packets to pace the link; server mode neither waits for nor sends these
 * acknowledgements. sendCommand builds an XML request, sends it, checks the peer's reply code and
 * then pushes any attached files through sendFiles. receiveMessage reads and parses an incoming
 * message, stores what it carries, answers it and hands announced files to writeFiles. The frame
 * buffer, receive buffer and last-header fields are instance state reused for every packet.
 */
package unnamed;

import com.nokia.mid.appl.sensor.ErrorCodeException;
import com.nokia.mid.appl.sensor.Sensor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;

public class BluetoothTransfer
{
    /**
     * Receives the status notifications from sendCommand and receiveMessage, together with the
     * peer's nick and address.
     */
    com.nokia.mid.appl.sensor.SensorMidlet sensorCallback;
    
    /**
     * Set through setSuspended or by the first requestSuspend with a non-negative status;
     * isTimedOut only counts idle time while it is true.
     */
    private boolean suspended = false;
    /**
     * Checked before each packet is sent or read; when true, sendData and receiveData throw
     * ErrorCodeException 5.
     */
    private boolean cancelled = false;
    /**
     * Static, so one value is shared by every instance and is read and written only through the
     * synchronized static accessors.
     */
    private static boolean senderBlocked = false;

    /**
     * Volatile because setBuddyAnswer runs on another thread while receiveMessage polls it once a
     * second; -1 means no answer yet, and command 9 sends the value back to the peer.
     */
    volatile int buddyAnswer;
        
    /**
     * Set by openInput; receiveData reads every packet from it.
     */
    InputStream inputStream;
    /**
     * Set by openOutput; sendData writes every packet to it and flushes after each one.
     */
    OutputStream outputStream;
    /**
     * Closed by closeStreams together with the two streams.
     */
    Connection connection;
    
    /**
     * Written at offset 16 of every packet header by writeHeader, and passed to the writers and
     * the callback as the peer's address.
     */
    String remoteAddress;
    /**
     * Replaced during receiveMessage by the nick found in the message items or content, so later
     * replies and notifications use it.
     */
    String remoteNick;
    
    /**
     * Becomes true after the peer's opening control packet has been taken; in client mode sendData
     * waits for that packet before a data message while it is false, and receiveData polls with
     * status-7 packets while it is true and clears it once data arrives.
     */
    boolean handshakeDone;
    /**
     * Milliseconds from System.currentTimeMillis at the last touch; sendData and receiveData
     * refresh it on entry.
     */
    long lastActivityTime;
    /**
     * One frame: 28 header bytes followed by at most 600 payload bytes, reused for every packet
     * sent and read.
     */
    byte[] frameBuffer = new byte[628];
    /**
     * Collects the payloads of one message across packets; reset on entry and after each completed
     * message.
     */
    ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    /**
     * Payload length from the last parsed header, taken from bytes 4 and 5.
     */
    int payloadLength;
    /**
     * Bytes 12 to 15 of the last parsed header, the field writeHeader fills with its status
     * argument.
     */
    int ackNumber;
    /**
     * Type field of the last parsed header; receiveData compares it with the type it expects.
     */
    int packetType;
    /**
     * Header bytes returned by the last server-mode read; reset to zero before each packet.
     */
    int headerBytesRead;
	
	
// ************************************************************
// *                    - public methods -                    *
// ************************************************************	

	public static boolean enabled = false;
    /**
     * Filled by initLocalDevice; written at offset 22 of every header and into outgoing XML.
     */
    public static String localAddress;
    public static String localNick;
    /**
     * Kept from initLocalDevice; stays null if LocalDevice.getLocalDevice fails.
     */
    private static LocalDevice localDevice;      


	/**
	 * Keeps the callback for status changes; the streams are set later by openInput and
	 * openOutput.
	 */
	public BluetoothTransfer( com.nokia.mid.appl.sensor.SensorMidlet sensor )
    {
        this.sensorCallback = sensor;
    }


    public void setRemoteNick( String s )
    {
        remoteNick = s;
    }
    
	
	/**
	 * A stream connection gives its own input stream, an L2CAP connection is wrapped in
	 * L2capInputStream, and any other connection leaves the field null. The result is also kept
	 * for receiveData. StreamConnection is tested first, so a connection implementing both
	 * interfaces gets its plain stream.
	 */
	public InputStream openInput( Connection inConn )
	{
	    try
	    {
	        if( inConn instanceof StreamConnection )
	        {
	            inputStream = ( ( StreamConnection ) inConn ).openInputStream();
	        }
	        else if( inConn instanceof L2CAPConnection )
	        {
	           inputStream = new L2capInputStream( inConn );	
	        }
	        else
	        {
	            inputStream = null;
	        }    
	    }
	    catch( Throwable t )
	    {
	        // rethrow passes a checked IOException on unchanged even though this method declares
	        // none.
	        throw rethrow( t );
	    }
	    
	    return inputStream;
	}
	
	
	/**
	 * Mirrors openInput for writing: the chosen stream, or null for an unknown connection type, is
	 * stored for sendData and returned.
	 */
	public OutputStream openOutput( Connection inConn )
	{	    
	    try
	    {
	        if( inConn instanceof StreamConnection ) 
	        {
	            outputStream = ( ( StreamConnection ) inConn ).openOutputStream();
	        }
	        else if( inConn instanceof L2CAPConnection )
	        {
	            outputStream = new BluetoothOutputStream( inConn );	
	        }
	        else
	        {
	            outputStream = null;
	        }
	    }
	    catch( Throwable t )
	    {
	        throw rethrow( t );
	    }
	    
	    return outputStream;		
	}


    /**
     * Runs the static FolioParser over the buffer with the listener as handler. Any failure other
     * than ParseException is printed and turned into a ParseException at position 0, 0. The
     * finally block resets the parser even when parsing fails, so its static handler does not
     * carry over to the next call.
     */
    public void parseMessage(StringBuffer aBuffer, TransferListener aListener)
            throws ParseException {
        try
        {
            FolioParser.setHandler(aListener);
            FolioParser.parse(aBuffer);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ParseException(e.toString(), 0, 0);
        }
        finally
        {
            FolioParser.reset();
        }
    }


    /**
     * Builds the XML for one command and sends it as a data message whose header status is the
     * command number. It returns the status that is also reported to the callback. Only commands
     * 2, 8, 11, 12 and 13 expect a reply; the rest return -1 right after sending. Example: command
     * 8 expects reply code 27, then reports and returns 17 when CollectionList.isAccepted approves
     * the reply, otherwise 18.
     */
    public int sendCommand(int aCommand, Vector aCollectionList, String aBasePath,
            boolean serverMode )
            throws ErrorCodeException, IOException, ParseException
    {
        // code: reply type expected from the peer, -1 when no reply is awaited
        // status: reported to the callback and returned
        int code = -1;
        int status = -1;
        StringBuffer xml = new StringBuffer();

        switch (aCommand)
        {
            case 1:
                FolioWriter.writeSimpleSection(xml, localAddress, localNick, remoteAddress, remoteNick);
                break;
            case 11:
                code = 22;
                status = 32;
                DiaryWriter.writeBlock(xml, localAddress, localNick, remoteAddress, remoteNick, aCollectionList, true, aBasePath);
                break;
            case 12:
                code = 22;
                status = 22;
                DiaryWriter.writeBlock(xml, localAddress, localNick, remoteAddress, remoteNick, aCollectionList, false, aBasePath);
                break;
            case 2:
                code = 22;
                status = 12;
                FolioWriter.writeSection(xml, localAddress, localNick, remoteAddress, remoteNick, aCollectionList, aBasePath);
                break;
            case 3:
                XmlWriter.appendBlock(xml, localAddress, localNick, remoteAddress, remoteNick);
                break;
            case 5:
                XmlWriter.appendSection(xml, localAddress, localNick, remoteAddress, remoteNick);
                break;
            case 8:
                code = 27;
                status = 17;
                CollectionList.writeBuddy(xml, localAddress, localNick, remoteAddress, remoteNick);
                break;
            case 9:
                CollectionList.writeBuddyResponse(xml, localAddress, localNick, remoteAddress, remoteNick, buddyAnswer, false);
                break;
            case 13:
                code = 22;
                status = 10;
                CharHandler.writeTagRequest(xml, localAddress, localNick, remoteAddress, remoteNick, aCollectionList, aBasePath);
                break;
            case 19:
                XmlWriter.appendError(xml, localAddress, localNick, remoteAddress, remoteNick);
                break;
            // An unknown command still sends an empty XML body and returns -1.
            default:
                break;
        }
        // Send the request
        sendData(xml.toString().getBytes("UTF-8"), 270530947, aCommand, true, serverMode);
        if (code < 0)
            return status;

        // Emptied so the same buffer can hold the reply text.
        xml.delete(0, xml.length());

        Vector parsed;
        // Server mode reads no reply; it builds a one-item list carrying the expected code, so the
        // check below passes.
        if (!serverMode)
        {
            byte[] recv = receiveData(270530947, true, serverMode);
            xml.append(new String(recv, "UTF-8"));
            HtmlTagParser parser = new HtmlTagParser(null);
            parseMessage(xml, parser);

            // The first parser result is the list of message items, and its first item carries the
            // reply code.
            parsed = (Vector) parser.getResults().elementAt(0);
        }
        else
        {
            parsed = new Vector();
            parsed.addElement(new ItemInfo(code, "", null));
        }
        // A reply code other than the expected one aborts before any files are sent.
        if (((ItemInfo) parsed.elementAt(0)).code != code)
            throw new ErrorCodeException(0, "Error sending message");

        // Calculate number of repeats
        int repeats = 1;
        // Command 2 sends its files in two passes: pass 0 with entries of every type but 3, pass 1
        // with type 3 only.
        if (aCommand == 2)
            repeats = 2;
        // send files (if present)
        for (int i = 0; i < repeats; ++i)
            sendFiles(aCollectionList, aBasePath, aCommand, i, serverMode);

        // Every command that waits for a reply also sets a status, so each of them is reported
        // here.
        if (status > -1)
        {
            if (((ItemInfo) parsed.elementAt(0)).code == 27)
            {
                if (CollectionList.isAccepted(parsed))
                    status = 17;
                else
                    status = 18;
            }
            sensorCallback.notifyStatus(remoteNick, remoteAddress, null, null, status);
        }

        return status;
    }


	/**
	 * Reads every file named by the list entries from aBasePath, joins their bytes into one buffer
	 * and sends them as a single data message with status 4. The receiver's writeFiles splits that
	 * buffer again by the lengths announced in the earlier XML. In client mode a reply with code
	 * 20 becomes ErrorCodeException 3. A null list sends nothing.
	 */
	public void sendFiles( Vector aCollectionList, String aBasePath, int aCommand, int aSendMode, boolean serverMode )
	{
		try
		{
			if( aCollectionList == null )
				return;
			
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			boolean sendFile;
			
			int size = aCollectionList.size();
			for( int i = 0; i < size; ++i )
			{
				EntryHolder collection = (EntryHolder) aCollectionList.elementAt(i);
			
				sendFile = true;
				// For command 2 the pass number filters entries: pass 0 skips type 3 and pass 1
				// keeps only type 3. Other commands send every entry in one pass.
				if( aCommand == 2 )
				{
					if( aSendMode == 1 && collection.getType() != 3 )
						sendFile = false;
					else if( aSendMode == 0 && collection.getType() == 3 )
						sendFile = false;
				}
			
				// Send msg files
				if( sendFile )
				{				
					String files[] = collection.getListItem().getTextArray();
					// An entry without a file array falls back to its single text as one file
					// name, and is skipped when that is null too.
					if( files == null )
					{
						String file = collection.getText();
						if( file == null )
							continue;
						
						files = new String[ 1 ];
						files[ 0 ] = file;
					}
					for( int j = 0; j < files.length; ++j )
					{
					    String filename = files[ j ];
						// A leading slash is dropped because the base path is prepended, so
						// '/a.jpg' becomes 'a.jpg'.
						if( filename.charAt( 0 ) == '/' )
							filename = filename.substring( 1, filename.length() );
						
						InputStream input = null;
						FileConnection fileConnection = null;
						try
						{
							fileConnection = (FileConnection) Connector.open( aBasePath + filename );
							long fileSize = fileConnection.fileSize();
							input = fileConnection.openInputStream();
							// Each file is read whole into memory and appended, so the buffer
							// holds all files back to back with no separators.
							byte[] data = new byte[ (int) fileSize ];
							new DataInputStream( input ).readFully( data );
							output.write( data );
							input.close();
							fileConnection.close();						
						}
						catch( Exception e )
						{
							// Any failure while opening or reading a file aborts the whole send
							// with code 4 and the full path.
							throw new ErrorCodeException( 4, "File not found:" + aBasePath + filename );
						}
						finally
						{
							try { input.close(); } catch( Exception e ) { }
							try { fileConnection.close(); } catch( Exception e ) { }
						}
					}							
				}		
			}
			
			// Now send all files to the receiving device over one transfer
			if( output.size() > 0 )
			{
				// Runs only when at least one byte was collected; status 4 marks the file data in
				// the header.
				sendData( output.toByteArray(), 270530947, 4, true, serverMode );
			
				if( !serverMode )
				{
					byte[] recv = receiveData( 270530947, true, serverMode );
					HtmlTagParser parser = new HtmlTagParser( null );
					parseMessage( new StringBuffer( new String(recv, "UTF-8")), parser );
			
					// The reply code is read from the parser's pending list.
					if( ((ItemInfo) parser.pending.elementAt(0)).code == 20 )
						throw new ErrorCodeException( 3, null );
				}
			}		
		}
		catch( Throwable t )
		{
			throw rethrow( t );
		}
	}


	// Receive a message, store its contents and return { status, extra values..., received item }
	protected Vector receiveMessage( boolean serverMode )
	        throws ErrorCodeException, IOException, ParseException
	{
	    // The parse yields a results list: element 0 holds the message items, and later elements
	    // hold the content sections read by the cases below.
	    byte[] data = receiveData( 270530947, true, serverMode );
	    HtmlTagParser parser = new HtmlTagParser( null );
	    parseMessage( new StringBuffer( new String( data, "UTF-8" ) ), parser );
	    Vector results = parser.getResults();
	    Vector items = (Vector) results.elementAt( 0 );
	    int status = -1;
	    ListItem entry = null;
	    Vector result = new Vector();
	    // Element 0 starts as -1 and is replaced by the final status at the end; case 0 appends
	    // path, title and note after it.
	    result.addElement( new Integer( -1 ) );
	    if( items != null )
	    {
	        String path = null;
	        ItemInfo first = (ItemInfo) items.elementAt( 0 );
	        boolean waited = false;
	        // An item of type 8, when present, gives the peer's nick.
	        int index = HtmlTagParser.indexOfType( items, (byte) 8 );
	        if( index > -1 )
	            remoteNick = ((ItemInfo) items.elementAt( index )).title;

	        int reply;
	        // Chooses the reply command. Code 26 waits for the user's buddy answer and replies
	        // with command 9 only if one arrives. Codes 23 and 33 get no reply because they start
	        // their own sends. Every other code is acknowledged with command 3.
	        if( first.code == 26 )
	        {
	            // Cleared first so an answer left over from an earlier request is not taken.
	            buddyAnswer = -1;
	            reply = -1;
	            sensorCallback.notifyStatus( remoteNick, remoteAddress, null, null, 16 );
	            // Wait up to 58 seconds for the user's answer
	            for( int i = 0; i < 58; i++ )
	            {
	                if( buddyAnswer > -1 )
	                {
	                    reply = 9;
	                    break;
	                }
	                try
	                {
	                    Thread.sleep( 1000L );
	                }
	                catch( InterruptedException e ) { }
	            }
	            // Marks that the user was asked, which skips checkAlerts below.
	            waited = true;
	        }
	        else if( first.code != 23 && first.code != 33 )
	            reply = 3;
	        else
	            reply = -1;

	        if( serverMode )
	            reply = -1;

	        Vector entries = new Vector();
	        switch( first.code )
	        {
	            case 0:
	            {
	                Vector folio = (Vector) results.elementAt( 1 );
	                String senderId = FolioWriter.getSenderId( items );
	                String name = FolioWriter.getFolioName( folio );
	                String title = FolioWriter.getFolioTitle( folio );
	                String note = FolioWriter.getFolioNote( folio );
	                // A sender not yet in the collections gets the collection folder of kind 11, a
	                // known sender the folder of kind 12.
	                if( CollectionList.findCollection( CollectionList.getCollections(), senderId ) == null )
	                    path = FileStore.getCollectionPath( 11, senderId );
	                else
	                    path = FileStore.getCollectionPath( 12, senderId );
	                // After the status, the result gets the folio file path, its title and its
	                // note.
	                result.addElement( path + name );
	                result.addElement( title );
	                result.addElement( note );
	                FolioWriter.saveFolio( path, folio );
	                DiaryWriter.save( path, (Vector) results.elementAt( 2 ) );
	                status = 11;
	                break;
	            }
	            case 2:
	                // At 25 stored messages the link is closed and the message refused with code
	                // 17 before anything is stored.
	                if( MessageStore.size() >= 25 )
	                {
	                    closeStreams();
	                    throw new ErrorCodeException( 17, "Too many message items" );
	                }
	                // For a blocked sender nothing is stored, status stays -1 and path stays null.
	                if( !isSenderBlocked() )
	                {
	                    // Stores only while getRootDirectorySize is below 1017856 and
	                    // getAvailableSize is above 30720; otherwise code 10 is thrown.
	                    if( 1017856L > FileStore.getRootDirectorySize() && FileStore.getAvailableSize() > 30720L )
	                    {
	                        Vector message = (Vector) results.elementAt( 1 );
	                        String sender = CharHandler.getSender( items );
	                        remoteNick = CharHandler.getSessionId( message );
	                        String title = CharHandler.getTitle( message );
	                        // stored with the time it came
	                        ListItem created = MessageStore.saveMessage( -1, "", remoteNick, title, sender, MediaHelper.getCurrentTimestamp(), 'U', 'I' );
	                        MessageStore.save();
	                        // The new message's folder becomes path, where writeFiles stores the
	                        // attachments.
	                        path = MessageStore.folderPath( created );
	                        CharHandler.saveMessage( path, null, null, remoteNick, remoteAddress, message );
	                        status = 9;
	                        break;
	                    }
	                    throw new ErrorCodeException( 10,
	                            "CHECKING MESSAGE QUOTA ... FAILED - MESSAGE TOO LARGE!!!" );
	                }
	                break;
	            case 23:
	            {
	                Vector collection = new Vector();
	                // Code 23 is answered by sending the local folio and diary as command 2 in
	                // client mode.
	                FolioWriter.loadFolio( FileStore.getFolderPath( 4 ), collection );
	                DiaryWriter.load( FileStore.getFolderPath( 6 ), collection );
	                sendCommand( 2, collection, FileStore.getFolderPath( 4 ), false );
	                break;
	            }
	            case 26:
	                // Maps the user's answer to a status: 2 gives 19, 1 gives 20, and no answer
	                // within the wait or any other value gives 33.
	                if( buddyAnswer == 2 )
	                {
	                    status = 19;
	                    break;
	                }
	                if( buddyAnswer == 1 )
	                {
	                    status = 20;
	                    break;
	                }
	                status = 33;
	                break;
	            case 30:
	                // At 15 diary entries the link is closed and the entry refused with code 18.
	                if( DiaryWriter.getEntryCount() >= 15 )
	                {
	                    closeStreams();
	                    throw new ErrorCodeException( 18, "Too many guestbook items" );
	                }
	                if( !isSenderBlocked() )
	                {
	                    Vector diary = (Vector) results.elementAt( 1 );
	                    remoteNick = DiaryWriter.getField( (ListItem) diary.elementAt( 0 ), 5 );
	                    FolioWriter.loadFolio( FileStore.getFolderPath( 4 ), entries );
	                    DiaryWriter.load( FileStore.getFolderPath( 6 ), entries );
	                    entry = (ListItem) diary.elementAt( 0 );
	                    // The received entry gets index 100000, and its size grows by the raw
	                    // message length plus the item sizes. It is then added to the local folio
	                    // and diary entries for the size check.
	                    entry.index = 100000;
	                    entry.increaseSize( data.length );
	                    entry.increaseSize( HtmlTagParser.totalSize( items ) );
	                    entries.addElement( entry );
	                    // If the folio and diary with the new entry would sum above 59000, code 16
	                    // is thrown and nothing is saved.
	                    if( ItemListCanvas.sumItemSizes( entries ) > 59000 )
	                        throw new ErrorCodeException( 16, "Diary can't be received, folio would be too big" );
	                    DiaryWriter.save( FileStore.getFolderPath( 6 ), entries );
	                    path = FileStore.getFolderPath( 6 );
	                    status = 23;
	                }
	                break;
	            case 33:
	            {
	                Vector collection = new Vector();
	                DiaryWriter.load( FileStore.getFolderPath( 6 ), collection );
	                // Code 33 is answered by sending the local diary as command 11, with the
	                // folder of kind 4 as base path.
	                sendCommand( 11, collection, FileStore.getFolderPath( 4 ), false );
	                break;
	            }
	            default:
	                // Any other first code aborts with code 1 before a reply is sent or any file
	                // is handled.
	                throw new ErrorCodeException( 1,
	                        "BTDataTransfer: Error in XML parsing, unknown XML tag received" );
	        }
	        // The reply follows the checks above, so a refused message or entry is not acknowledged.
	        if( reply > -1 )
	            sendCommand( reply, null, null, false );
	        if( !waited )
	            checkAlerts( items, remoteAddress, remoteNick );
	        // Announced files are read after the reply and stored in the folder chosen above.
	        writeFiles( items, path, serverMode );
	        // A received diary entry refreshes the owner's view. This takes effect only when this
	        // object is a TransferSession; any exception there, a failed cast included, is
	        // ignored.
	        if( status == 23 )
	        {
	            try
	            {
	                ((TransferSession) this).refreshEntries( ((TransferSession) this).owner, entries );
	            }
	            catch( Exception e ) { }
	        }
	        // Status at element 0, and the received diary entry (or null) as the last element.
	        result.setElementAt( new Integer( status ), 0 );
	        result.addElement( entry );
	        return result;
	    }
	    // Reached when the parse yields no item list.
	    throw new ErrorCodeException( 2, "Error in XML parsing, no XML items found" );
	}


	/**
	 * Scans the items for code 14 with title "1". When the sending device is a buddy, its buddy
	 * record is updated and an event of kind 24 is added, using text resource 75 filled with the
	 * session name.
	 */
	public void checkAlerts( Vector aItems, String aDevice, String aSession )
	{
	    int size = aItems.size();
	    for( int i = 0; i < size; i++ )
	    {
	        ItemInfo info = (ItemInfo) aItems.elementAt( i );
	        if( info.code == 14 && info.title.equals( "1" ) && CollectionList.isBuddy( aDevice ) )
	        {
	            CollectionList.updateBuddy( null, aDevice, null, null, null, "0", "0", null );
	            com.nokia.mid.appl.sensor.SensorMidlet.addEvent( 24, (byte) 3,
	                    com.nokia.mid.appl.sensor.TextResources.get( 75, new String[]{ aSession } ), aDevice, aSession,
	                    null );
	        }
	    }
	}


	// Store the files announced in the message items into the given folder
	private void writeFiles( Vector aItems, String aPath, boolean serverMode )
	{
	    try
	    {
	        // Several announced files can share one received data message: offset walks through
	        // it, and fetch says whether the next file needs a new message. Example: files of 100
	        // and 50 bytes arrive in one 150-byte message. The first fetches and writes bytes 0 to
	        // 99. Offset 100 is short of 150, so the second reuses the data and writes bytes 100
	        // to 149. Offset 150 then ends the message.
	        int offset = 0;
	        boolean fetch = true;
	        byte[] data = null;
	        int size = aItems.size();
	        for( int i = 0; i < size; i++ )
	        {
	            ItemInfo info = (ItemInfo) aItems.elementAt( i );
	            // An item with code 19 announces a file: child 0 holds its byte length as text,
	            // child 1 its name.
	            if( info.code == 19 )
	            {
	                int length = Integer.parseInt( (String) info.children.elementAt( 0 ) );
	                if( fetch )
	                    data = receiveData( 270530947, true, serverMode );
	                // For a blocked sender the bytes are stepped over by offset but not written.
	                if( !isSenderBlocked() )
	                {
	                    FileConnection fileConnection = null;
	                    OutputStream output = null;
	                    try
	                    {
	                        String filename = (String) info.children.elementAt( 1 );
	                        // Names with a '..' segment, even percent-encoded, are refused so a
	                        // file cannot land outside aPath.
	                        if( hasParentReference( filename ) )
	                            throw new IOException( "Invalid file name: " + filename );
	                        fileConnection = (FileConnection) Connector.open( aPath + filename );
	                        // An existing file is replaced, and the new one is made hidden.
	                        if( fileConnection.exists() )
	                            fileConnection.delete();
	                        fileConnection.create();
	                        fileConnection.setHidden( true );
	                        output = fileConnection.openOutputStream();
	                        output.write( data, offset, length );
	                        output.close();
	                        fileConnection.close();
	                    }
	                    catch( IOException e )
	                    {
	                        // On a write failure the peer is sent command 19 before the exception
	                        // is passed on.
	                        sendCommand( 19, null, null, false );
	                        throw e;
	                    }
	                    finally
	                    {
	                        try { output.close(); } catch( Exception e ) { }
	                        try { fileConnection.close(); } catch( Exception e ) { }
	                    }
	                }
	                offset += length;
	                // While bytes remain, the next file reads from the same data. Once they are
	                // used up, client mode confirms with command 5 and the next file fetches a new
	                // message.
	                if( offset < data.length )
	                {
	                    fetch = false;
	                }
	                else
	                {
	                    if( !serverMode )
	                        sendCommand( 5, null, null, false );
	                    fetch = true;
	                    offset = 0;
	                }
	            }
	        }
	    }
	    catch( Throwable t )
	    {
	        throw rethrow( t );
	    }
	}


// *****************************************************
// *                     - ADMIN -                     *
// *****************************************************	

	public synchronized void setBuddyAnswer( int answer )
	{
	    buddyAnswer = answer;
	}

	
	/**
	 * Returns false on the first request with a non-negative status, after suspending; otherwise
	 * it returns whether the transfer is suspended. A status of -1 only queries, as isTimedOut
	 * does. Example: requestSuspend(0) on a running transfer gives false, and a second call gives
	 * true.
	 */
	public synchronized boolean requestSuspend( int status )
	{
		if( status > -1 )
		{
			if( !suspended )
			{
				setSuspended( true );
				return false;
			}
		}
		return suspended;
	}

	
	public synchronized void setSuspended( boolean suspend )
	{
		suspended = suspend;
		
		if( suspended )
		{
			Sensor.transferSession.touch();
		    Sensor.bluetoothServer.touch();			
		}
	}


	// Set while the peer is a blocked user: what it sends is read but not stored
	public static synchronized boolean isSenderBlocked()
	{
		return senderBlocked;
	}
	
	
	public static synchronized void setSenderBlocked( boolean blocked )
	{
		senderBlocked = blocked;	
	}

	
	public synchronized boolean isCancelled()
	{
		return cancelled;        
	}

	
	public synchronized void setCancelled( boolean cancel )
	{
		cancelled = cancel;	   	
	}
	
	
	/**
	 * Each close has its own try, so a failure on one does not stop the others; a null input
	 * stream or connection throws inside its try and is ignored.
	 */
	public void closeStreams()
	{
            try { inputStream.close(); } catch( Exception e ) { }
            try { if( outputStream != null ) outputStream.close(); } catch( Exception e ) { }
            try { connection.close(); } catch( Exception e ) { }
	}
	   
			
// *****************************************************
// *                  - BLUETOOTH -                    *
// *****************************************************	

    public static void initLocalDevice()
    {
        // Any Exception or Error from the Bluetooth stack marks Bluetooth unavailable in the
        // configuration instead of propagating.
        try
        {
            localDevice = LocalDevice.getLocalDevice();
            localAddress = localDevice.getBluetoothAddress();
        }
        catch( Exception ex ) 
        { 
        	com.nokia.mid.appl.sensor.SensorConfig.bluetoothAvailable = false; 
        }
        catch( Error err ) 
        { 
        	com.nokia.mid.appl.sensor.SensorConfig.bluetoothAvailable = false; 
        }    	
    }
    
    
	public synchronized static LocalDevice getLocalDevice()	
	{
	    return localDevice;
	}
	

	public static void setLocalNick( String nick )
	{	
	    localNick = nick;
	}
	
	
	public static String getLocalNick()
	{
	    return localNick;
	}
       
	
    /**
     * True only while suspended and after more than 60000 ms since the last touch. Example: 60001
     * ms idle while suspended gives true, while any idle time on a running transfer gives false.
     */
    public synchronized boolean isTimedOut()
    {
        if( requestSuspend( -1 ) )
        {
            long time = System.currentTimeMillis();
            
            if( time - lastActivityTime > 60000 )
            {            
            	return true;
            }
        }
        
        return false;
    }


    public synchronized void touch() 
    {   
        lastActivityTime = System.currentTimeMillis();   
    }

        
	// Send a data array as packets of at most 600 data bytes each; data that fills its last packet
	// is followed by an empty one, as the receiver takes a packet under 600 bytes as the end
	public void sendData( byte[] data, int type, int status, boolean ack, boolean serverMode )
	        throws ErrorCodeException, IOException
	{
	    int lpos = 0;
	    int packetSize = 0;	    
	    int packetNumber = 0;
	
	    touch();
	    if( data == null )
	        data = new byte[0];
	
	    // In client mode, a data message sent while handshakeDone is false first waits for one
	    // control packet from the peer, then sets the flag so receiveData knows to poll.
	    if( !serverMode )
	    {
	        if( type == 270530947 && !handshakeDone )
	        {
    	        receiveData( 270490770, false, serverMode );
	            handshakeDone = true;
	        }
	    }
	    
	    // process forces at least one pass, and packetSize == 600 forces one more after a full
	    // packet. Example: 1200 bytes go as packets of 600, 600 and 0 bytes numbered 1, 2 and 3,
	    // and 650 bytes go as 600 and 50. Null data sends one header-only packet, which is how
	    // bare acknowledgements are built.
	    boolean process = true;
	    while( lpos < data.length || process || packetSize == 600 )
	    {
	        process = false;
	        packetNumber++;
	        
	        if( isCancelled() )
	        {
	            throw new ErrorCodeException( 5,"Transfer canceled" );
	        }
	        
	        // Calc and set packet size
	        if( data.length - lpos < 600 )
	            packetSize = data.length - lpos;
	        else packetSize = 600;
	        
	        // Add header and data
	        writeHeader( frameBuffer, packetSize, packetNumber, type, status );
	        // The payload starts right after the 28-byte header.
	        if( packetSize > 0 )
	            System.arraycopy( data, lpos, frameBuffer, 28, packetSize );
	        
	        // Write packet
	        outputStream.write( frameBuffer, 0, 28 + packetSize );
	        outputStream.flush();
	        
	        lpos += packetSize;
	        
	        // Wait for the reply
	        if( !serverMode && ack )
	        {
	            // Client mode with ack waits for one control packet after every packet, the last
	            // one included.
	            receiveData( 270490770, false, serverMode );
	        }
	    }
	}

	
	// Read packets of the given type and return the collected data contents
	public byte[] receiveData( int type, boolean ack, boolean serverMode ) 
	        throws ErrorCodeException, IOException
	{
	    touch();

	    // Cleared so leftovers from an aborted message are not returned.
	    receiveBuffer.reset();

	    // set when the first packet of the message is already in the frame buffer
	    boolean packetRead = false;
	
	    // Client mode polls: it sends a status-7 control packet and reads a frame, repeating while
	    // the peer answers with control packets. The first data packet is kept for the loop below
	    // and clears handshakeDone; any other type ends with code 33.
	    if( !serverMode && type == 270530947 && handshakeDone )
	    {        
	        do
	        {
	            sendData( null, 270490770, 7, false, serverMode );
	            inputStream.read( frameBuffer, 0, 628 );
	            // Check the header type
	            parseHeader( frameBuffer );
	            if( packetType == 270530947 ) 
	            {
	                packetRead = true;
	                handshakeDone = false;
	                break;
	            }
	            
	        } while( packetType == 270490770 );
	
	        if( !packetRead )
	            throw new ErrorCodeException( 33, "not a Sensor device at the other side" );
	    }
	
	    while( true )
	    {
	        if( isCancelled() )
	        {
	            throw new ErrorCodeException( 5, "Transfer canceled" );
	        }
	        
	        headerBytesRead = 0;
	        // Server mode reads the 28-byte header and then exactly the announced payload; client
	        // mode reads a whole 628-byte frame in one call.
	        if( !packetRead )
	        {
	            if( serverMode )
	            {
	            	headerBytesRead = inputStream.read( frameBuffer, 0, 28 );
	            	payloadLength = parseHeader( frameBuffer );		
	            	inputStream.read( frameBuffer, 28, payloadLength );	                      
	            }
	            else 
	            {
	                inputStream.read( frameBuffer, 0, 628 );
	                payloadLength = parseHeader( frameBuffer );	
	            }
	        }
	        // Cleared so that only the first pass reuses the frame taken by the polling loop;
	        // parseHeader already stored that frame's payloadLength.
	        packetRead = false;
	        
	        if( type == packetType )
	        {
	            receiveBuffer.write( frameBuffer, 28, payloadLength );
	
	            // A packet shorter than 600 bytes ends the data
	            if( payloadLength < 600 )
	            {
	                // The final packet is acknowledged with status 6 only when ack is set, while
	                // each full packet before it is always acknowledged in client mode.
	                if( !serverMode && ack )
	                {
	                    sendData( null, 270490770, 6, false, serverMode );
	                }
	                byte[] ret = receiveBuffer.toByteArray();
	                receiveBuffer.reset();
	                return ret;
	            }
	            
	            if( !serverMode )
	            {
	                sendData( null, 270490770, 6, false, serverMode );
	            }
	            continue;
	        }

	        // For a packet of another type, client mode accepts only a control packet and answers
	        // it with status 7; anything else ends with code 33. Server mode drops the packet and
	        // reads on.
	        if( !serverMode )
	        {
	            if( packetType != 270490770 )
	            {
	                throw new ErrorCodeException( 33, "not a Sensor device at the other side" );
	            }
	            sendData( null, 270490770, 7, false, serverMode );
	        }
	    }
	}


	// Handshake
	public void handshake( boolean responder, boolean serverMode ) 
	        throws ErrorCodeException, IOException
	{
	    // The responder takes two control messages and acknowledges only the first. It sets
	    // handshakeDone so its first data send does not wait, then answers with its encoded
	    // address and nick under status 2.
	    if( responder )
	    {
	        receiveData( 270490770, true, serverMode );
	        receiveData( 270490770, false, serverMode );
	        handshakeDone = true;
	        
	        sendData( new BinaryTagEncoder().encode( 65537,
	                localAddress, localNick, 270530947 ),
	                270490770, 2, true, serverMode );
	    }
	    else
	    {
	        // The initiator sends its encoded identity under status 1, then a status-7 packet. It
	        // clears handshakeDone so its first data send waits for the peer, reads one control
	        // message and confirms it with status 6.
	        sendData( new BinaryTagEncoder().encode( 65537,
	                localAddress, localNick, 270530947 ),
	                270490770, 1, true, serverMode );
	        sendData( null, 270490770, 7, false, serverMode );
	        handshakeDone = false;
	        receiveData( 270490770, false, serverMode );
	        sendData( null, 270490770, 6, false, serverMode );
	    }
	}


	// Parse header and return data size. Set data type and ack # in members
	public int parseHeader( byte[] buffer )
	{
	    // Fields are big-endian: bytes 4-5 length, 6-7 sequence, 8-11 type, 12-15 status. The
	    // sequence number is read but not kept.
	    byte[] mid = new byte[ 2 ];
	    System.arraycopy( buffer, 4, mid, 0, mid.length );
	    payloadLength = MediaHelper.readShort( mid );
	
	    // Read sequence number
	    System.arraycopy( buffer, 6, mid, 0, mid.length );
	    MediaHelper.readShort( mid );
	
	    // Read and set data type
	    byte[] lid = new byte[ 4 ];
	    System.arraycopy( buffer, 8, lid, 0, lid.length );
	    packetType = MediaHelper.readInt( lid );
	    // Read and set ack #        
	    System.arraycopy( buffer, 12, lid, 0, lid.length );
	    ackNumber = MediaHelper.readInt( lid );
	
	    return payloadLength;
	}


	// Write a header containing size/sequence and ack number
	public void writeHeader( byte[] buffer, int length, int sequence, int type, int status )
	{
	    // Write magic byte
	    buffer[ 0 ] = 17;
	    
	    // Write flags
	    int offset = 1;
	    // Byte 1 is 1 for any packet shorter than 600 bytes, which marks the last packet of a
	    // message, and 0 for a full one.
	    if( length != 600 )
	        buffer[ offset ] = 1;
	    else
	        buffer[ offset ] = 0;
	    
	    // Write flags
	    offset = 2;
	    buffer[ offset ] = ( byte ) 19;
	    buffer[ offset + 1] = ( byte ) 19;
	    
	    // Write data length
	    offset = 4;
	    // Length is written big-endian in two bytes; 600 becomes 0x02, 0x58.
	    buffer[ offset ] = ( byte ) ( length >> 8 );
	    buffer[ offset + 1] = ( byte ) ( length );
	    
	    // Write sequence number
	    offset = 6;
	    // Only the low 16 bits of the packet number are kept, so numbers above 65535 wrap.
	    buffer[ offset ] = ( byte ) ( sequence >> 8 );
	    buffer[ offset + 1] = ( byte ) ( sequence );
	    
	    // Write data type
	    offset = 8;
	    buffer[ offset ] = ( byte ) ( type >> 24 );
	    buffer[ offset + 1] = ( byte ) ( type >> 16 );
	    buffer[ offset + 2] = ( byte ) ( type >> 8 );
	    buffer[ offset + 3] = ( byte ) ( type );
	    
	    // Write ack number
	    offset = 12;
	    // The status argument fills the field that parseHeader reads back as ackNumber.
	    buffer[ offset ] = ( byte ) ( status >> 24 );
	    buffer[ offset + 1] = ( byte ) ( status >> 16 );
	    buffer[ offset + 2] = ( byte ) ( status >> 8 );
	    buffer[ offset + 3] = ( byte ) ( status );
	    
	    // Write device id
	    offset = 16;
	    // Offsets 16 and 22 leave six bytes for each address before the payload at offset 28.
	    MediaHelper.writeHexAddress( buffer, offset, remoteAddress );
	    // Write local address
	    offset = 22;
	    MediaHelper.writeHexAddress( buffer, offset, localAddress );     
	}


	// Tells whether a file name contains a ".." path segment, plain or escaped
	private static boolean hasParentReference( String name )
	{
	    // Lowercases, decodes %2e to '.' and %2f or %5c to '/', and turns backslashes into '/'. It
	    // then checks each slash-separated segment. Example: 'a/%2E%2e\b' becomes 'a/../b', whose
	    // '..' segment gives true, while 'a..b' gives false.
	    String lower = name.toLowerCase();
	    StringBuffer plain = new StringBuffer();
	    for( int k = 0; k < lower.length(); k++ )
	    {
	        char c = lower.charAt( k );
	        // Decoding needs two characters after '%'; a trailing '%' or any other code is kept as
	        // it is.
	        if( c == '%' && k + 2 < lower.length() )
	        {
	            String code = lower.substring( k + 1, k + 3 );
	            if( code.equals( "2e" ) )
	            {
	                plain.append( '.' );
	                k += 2;
	                continue;
	            }
	            if( code.equals( "2f" ) || code.equals( "5c" ) )
	            {
	                plain.append( '/' );
	                k += 2;
	                continue;
	            }
	        }
	        plain.append( c == '\\' ? '/' : c );
	    }
	    // The appended slash lets the loop see the last segment too.
	    String path = plain.toString() + "/";
	    int start = 0;
	    for( int end = path.indexOf( '/' ); end >= 0; end = path.indexOf( '/', start ) )
	    {
	        if( path.substring( start, end ).equals( ".." ) )
	            return true;
	        start = end + 1;
	    }
	    return false;
	}


	// Rethrows a checked exception from a method that does not declare it
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
	{
	    // Generic erasure makes this cast unchecked, so the original exception is thrown
	    // unchanged; callers write 'throw rethrow(t)' only so the compiler sees the method end.
	    throw (T) thrown;
	}

}
