package com.nokia.mid.appl.sensor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The program's texts by number, read from /texts.txt: one line a text, "number=text".
 */
public class TextResources
{
    private static Hashtable texts;

    public static String get(int id)
    {
        if (texts == null) {
            load();
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /** The text with {0}, {1}, ... replaced by the arguments. */
    public static String get(int id, String[] args)
    {
        StringBuffer sb = new StringBuffer(get(id));
        for (int i = 0; args != null && i < args.length; i++) {
            String key = "{" + i + "}";
            int at = sb.toString().indexOf(key);
            if (at >= 0) {
                sb.delete(at, at + key.length());
                sb.insert(at, args[i] == null ? "" : args[i]);
            }
        }
        return sb.toString();
    }

    private static synchronized void load()
    {
        Hashtable table = new Hashtable();
        try {
            InputStream in = TextResources.class.getResourceAsStream("/texts.txt");
            byte[] buf = new byte[1024];
            int n;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            String content = new String(bytes.toByteArray(), "UTF-8") + "\n";
            int start = 0;
            int end;
            while ((end = content.indexOf('\n', start)) >= 0) {
                String l = content.substring(start, end).trim();
                start = end + 1;
                int eq = l.indexOf('=');
                if (eq > 0 && !l.startsWith("#")) {
                    table.put(Integer.valueOf(l.substring(0, eq).trim()), l.substring(eq + 1));
                }
            }
        } catch (Exception e) {
            // no texts: every get answers ""
        }
        texts = table;
    }
}
