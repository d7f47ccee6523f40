package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

public class FolioParserTest
{
    @Test
    public void drivesListenerThroughFolioDocument() throws Exception
    {
        final StringBuffer events = new StringBuffer();
        FolioParser.setHandler(new TransferListener() {
            public void onStart() { events.append("start;"); }
            public void onEnd() { events.append("end"); }
            public boolean onName(String s) {
                if (s.trim().length() > 0) events.append("text:" + s.trim() + ";");
                return true;
            }
            public boolean onItem(String s, Hashtable a, int i) {
                events.append("<" + s + (a.isEmpty() ? "" : " " + a.get("src") + a.get("id")) + ">;");
                return true;
            }
            public boolean onStatus(String s, int i) { events.append("</" + s + ">;"); return true; }
        });
        FolioParser.parse(new StringBuffer("<xhtml><!DOCTYPE html PUBLIC \"-//W3C//DTD\">\r\n"
                + "<p id='durian_name'>Ann&#x21; &#xe9;t&#xe9;</p>\t<img src=\"a.png\" id=\"1\"/></xhtml>"));
        FolioParser.reset();
        assertEquals("start;<xhtml>;<p nulldurian_name>;text:Ann! été;</p>;<img a.png1>;</img>;</xhtml>;end",
                events.toString());
    }

    @Test(expected = ParseException.class)
    public void unclosedTagFails() throws Exception
    {
        FolioParser.setHandler(new XmlWriterlessListener());
        FolioParser.parse(new StringBuffer("<a><b"));
    }

    static class XmlWriterlessListener implements TransferListener
    {
        public void onStart() {}
        public void onEnd() {}
        public boolean onName(String s) { return true; }
        public boolean onItem(String s, Hashtable a, int i) { return true; }
        public boolean onStatus(String s, int i) { return true; }
    }
}
