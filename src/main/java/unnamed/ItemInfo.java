/*
 * Holds a numeric code, a title and a child vector, all given at construction.
 */
package unnamed;

import java.util.Vector;

public class ItemInfo
{
    public int code;
    public String title;
    public Vector children;

    public ItemInfo(int code1, String title1, Vector children1)
    {
        code = code1;
        title = title1;
        children = children1;
    }
}
