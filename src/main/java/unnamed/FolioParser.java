package unnamed;

import java.util.Hashtable;

/**
 * The XML tokenizer that drives one TransferListener at a time: start tags with their
 * attributes, text with its &#xHH; references decoded, and end tags.
 */
public class FolioParser
{
    private static TransferListener handler;

    public static void setHandler(TransferListener listener)
    {
        handler = listener;
    }

    public static void reset()
    {
        handler = null;
    }

    public static void parse(StringBuffer xml) throws ParseException
    {
        String s = xml.toString();
        int length = s.length();
        int i = 0;
        int depth = 0;
        handler.onStart();
        while (i < length) {
            int open = s.indexOf('<', i);
            if (open < 0) {
                open = length;
            }
            if (open > i) {
                handler.onName(decode(s.substring(i, open)));
            }
            if (open >= length) {
                break;
            }
            int close = s.indexOf('>', open);
            if (close < 0) {
                throw new ParseException("unclosed tag", open, -1);
            }
            i = close + 1;
            char first = s.charAt(open + 1);
            if (first == '!' || first == '?') {
                continue;
            }
            if (first == '/') {
                handler.onStatus(s.substring(open + 2, close).trim(), --depth);
                continue;
            }
            boolean empty = s.charAt(close - 1) == '/';
            String tag = s.substring(open + 1, empty ? close - 1 : close);
            int p = 0;
            while (p < tag.length() && tag.charAt(p) > ' ') {
                p++;
            }
            String name = tag.substring(0, p);
            Hashtable attributes = new Hashtable();
            while (true) {
                int eq = tag.indexOf('=', p);
                if (eq < 0) {
                    break;
                }
                String key = tag.substring(p, eq).trim();
                int q = eq + 1;
                while (q < tag.length() && tag.charAt(q) <= ' ') {
                    q++;
                }
                if (q >= tag.length()) {
                    throw new ParseException("attribute without value: " + key, open, -1);
                }
                char quote = tag.charAt(q);
                int end = tag.indexOf(quote, q + 1);
                if (end < 0) {
                    throw new ParseException("unclosed attribute: " + key, open, -1);
                }
                attributes.put(key, decode(tag.substring(q + 1, end)));
                p = end + 1;
            }
            handler.onItem(name, attributes, depth++);
            if (empty) {
                handler.onStatus(name, --depth);
            }
        }
        handler.onEnd();
    }

    /** Replaces each &#xHH; (or &#NN;) reference by its character. */
    private static String decode(String text)
    {
        int amp = text.indexOf("&#");
        if (amp < 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (amp >= 0) {
            int semi = text.indexOf(';', amp);
            if (semi < 0) {
                break;
            }
            sb.append(text.substring(i, amp));
            String code = text.substring(amp + 2, semi);
            sb.append((char) (code.charAt(0) == 'x' || code.charAt(0) == 'X'
                    ? Integer.parseInt(code.substring(1), 16) : Integer.parseInt(code)));
            i = semi + 1;
            amp = text.indexOf("&#", i);
        }
        sb.append(text.substring(i));
        return sb.toString();
    }
}
