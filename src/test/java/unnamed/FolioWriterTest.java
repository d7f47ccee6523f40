package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class FolioWriterTest
{
    private static Vector sampleFolio()
    {
        Vector v = new Vector();
        v.addElement(new ListItem(33, 0, "frame.png", (Vector)null, 0));
        v.addElement(new ListItem(31, 1, "My page & co", (Vector)null, true, true, -1, 0));
        v.addElement(new ListItem(20, 1, "Hello <world> \u00e9t\u00e9", (Vector)null, false, true, -1, 0));
        v.addElement(new ListItem(10, 1, "image1.png", (Vector)null, 0));
        v.addElement(new ListItem(11, 1, "divider.png", (Vector)null, 0));
        v.addElement(new ListItem(21, 2, (String)null, group("p.png", "Subject", "Message"), false, true, -1, 0));
        v.addElement(new ListItem(21, 3, (String)null, group(null, "S3", "M3"), false, true, -1, 0));
        return v;
    }

    private static Vector group(String photo, String subject, String message)
    {
        Vector g = new Vector();
        g.addElement(photo);
        g.addElement(subject);
        g.addElement(message);
        return g;
    }

    private static void assertSameItems(Vector expected, Vector actual)
    {
        assertEquals(expected.size(), actual.size());

        for (int i = 0; i < expected.size(); ++i)
        {
            ListItem e = (ListItem)expected.elementAt(i);
            ListItem a = (ListItem)actual.elementAt(i);
            assertEquals("type " + i, e.type, a.type);
            assertEquals("index " + i, e.index, a.index);
            assertEquals("label " + i, e.label, a.label);
            assertEquals("values " + i, e.values, a.values);
            assertEquals("bold " + i, e.bold, a.bold);
        }
    }

    private static void assertClosed(StringBuffer sb, String tag)
    {
        String s = sb.toString();
        assertEquals(tag, s.split("<" + tag + "[ >]", -1).length, s.split("</" + tag + ">", -1).length);
    }

    /** The folio written, then parsed again. */
    static Vector readBack(Vector folio) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        FolioWriter.writeFolio(sb, folio, false);
        Vector read = new Vector();
        try
        {
            FolioParser.setHandler(new FolioWriter(read, null));
            FolioParser.parse(sb);
        }
        finally
        {
            FolioParser.reset();
        }
        return read;
    }

    @Test
    public void folioReadsBackAsWritten() throws Exception
    {
        Vector folio = sampleFolio();
        Vector read = readBack(folio);

        assertSameItems(folio, read);
        assertEquals("frame.png", FolioWriter.getHeaderTitle(read));
        assertEquals("image1.png", FolioWriter.getFolioName(read));
        assertEquals("My page & co", FolioWriter.getFolioTitle(read));
    }

    @Test
    public void folioWithSectionsLeftOutIsWrittenWhole() throws Exception
    {
        // no group on the second page: the third page's group keeps its section
        Vector folio = sampleFolio();
        folio.removeElementAt(5);
        assertSameItems(folio, readBack(folio));

        // the first page alone: each tag it opens is closed
        folio.setSize(5);
        StringBuffer sb = new StringBuffer();
        FolioWriter.writeFolio(sb, folio, false);
        assertClosed(sb, "table");
        assertClosed(sb, "tr");
        assertClosed(sb, "td");
    }

    @Test
    public void folioReadsBackAsNestedHandler() throws Exception
    {
        Vector folio = sampleFolio();
        StringBuffer sb = new StringBuffer("<durian-pages-xhtml>\r<durian-pages>\r<xhtml>\r");
        FolioWriter.writeFolio(sb, folio, false);
        sb.append("</xhtml>\r</durian-pages>\r</durian-pages-xhtml>\r");

        HtmlTagParser parser = new HtmlTagParser(null);

        try
        {
            FolioParser.setHandler(parser);
            FolioParser.parse(sb);
        }
        finally
        {
            FolioParser.reset();
        }

        Vector results = parser.getResults();
        assertEquals(2, results.size());
        assertSameItems(folio, (Vector)results.elementAt(1));
    }
}
