/*
 * Appends protocol markup to StringBuffers through static index-based helpers. appendTag and
 * appendElement write elements named by elementNames, while appendTagWithAttributes writes tags
 * from tagNames with up to two attributes. appendHead writes the version/time, receiver and sender
 * blocks. appendBlock, appendError and appendSection wrap that head in different outer elements,
 * and appendFiles lists files with their sizes. The TransferListener callbacks accept everything
 * and change nothing.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.nokia.mid.appl.sensor.SensorConfig;

public class XmlWriter implements TransferListener {

	public static String doctype = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
			+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
			+ "\r";

	/**
	 * Indexed by appendTagWithAttributes, for example 1 for head and 2 for meta.
	 */
	public static final String[] tagNames = { "html", "head", "meta", "body",
			"center", "table", "tr", "b", "p", "img", "hr", "td", "text",
			"font", "br" };

	/**
	 * Indexed by the byte codes passed to appendAttributesWithIndex.
	 */
	public static final String[] attributeNames = { "durian-name",
			"durian-id", "bt-mac-address", "bt-antwerp-address",
			"creation_time", "match-code", "frame", "download_count",
			"group_code", "update_time", "receiving-time", "new-item",
			"anonymous", "total_diary_count", "read-status", "creation-time" };

	/**
	 * Indexed by appendTag and appendElement. Indices 3, 4 and 5 are the protocol, receiver and
	 * sender blocks written by appendHead.
	 */
	public static final String[] elementNames = { "durian-pages-xhtml",
			"durian-pages", "durian-message-xhtml", "durian-protocol-info",
			"durian-receiver-info", "durian-sender-info", "version", "time",
			"durian-name", "durian-id", "bt-mac-address",
			"antwerp-bt-mac-address", "durian-peer-id", "antwerp-peer-id",
			"unbuddy", "platform", "durian-message", "xhtml", "durian-images",
			"image", "durian-nak", "durian-binary-data-ack",
			"durian-xhtml-received", "durian-pages-download", "error-code",
			"durian-recent-diary", "durian-become-buddy",
			"durian-pages-become-buddy-resp", "status", "pages-required",
			"durian-diary-entry-xhtml", "durian-diary-entry",
			"durian-full-diary-xhtml", "durian-full-diary", "full-diary",
			"accepted", "rejected", "my-pages", "recent-diary",
			"shared-folder", "update-time", "block-list" };

	/**
	 * Writes a plain meta list wrapped in head tags, with no index prefix.
	 */
	protected static void appendAttributes(StringBuffer out, byte[] attribute,
			String[] value) {
		appendAttributesWithIndex(out, attribute, value, false, -1);
	}

	public Vector pending;

	/**
	 * attribute[i] picks a name and value[i] is its content, so value needs at least
	 * attribute.length entries. Each pair becomes a self-closing meta tag followed by "\r\t". In
	 * detailed mode with message 2 and attribute code 4, the name becomes "2-creation_time" and
	 * there is no head wrapper.
	 */
	protected static void appendAttributesWithIndex(StringBuffer out,
			byte[] attribute, String[] value, boolean detailedTransfer,
			int messageIndex) {
		if (attribute == null || value == null) {
			return;
		}

		if (!detailedTransfer) {
			appendShortTag(out, 1, (byte) 1);
		}

		int stopAt = attribute.length;
		for (int i = 0; i < stopAt; i++) {
			String name = null;
			if (detailedTransfer) {
				if (messageIndex > -1) {
					name = new StringBuffer().append(messageIndex).append("-")
							.append(attributeNames[attribute[i]]).toString();
				} else {
					name = attributeNames[attribute[i]];
				}
			} else {
				name = attributeNames[attribute[i]];
			}

			appendTagWithAttributes(out, 2, (byte) 6, "name", name,
					"content", value[i]);
		}

		if (!detailedTransfer) {
			appendShortTag(out, 1, (byte) 4);
		}
	}

	/**
	 * Writes the protocol, receiver and sender blocks in that order. The sender's unbuddy flag is
	 * "0" when the peer is a buddy.
	 */
	public static void appendHead(StringBuffer xhtml, String localAddr,
			String localNick, String remoteAddr,
			String remoteNick) {

		appendTag(xhtml, 3, false, true);

		// The protocol block carries the fixed version "1.0" and the current timestamp.
		appendElement(xhtml, 6, null, "1.0");
		appendElement(xhtml, 7, null, MediaHelper.getCurrentTimestamp());

		appendTag(xhtml, 3, true, true);
		appendTag(xhtml, 4, false, true);

		// The receiver's name and second address are left empty, and remoteAddr fills both the id
		// and the address element.
		appendElement(xhtml, 8, null, "");
		appendElement(xhtml, 9, null, remoteAddr);
		appendElement(xhtml, 10, null, remoteAddr);
		appendElement(xhtml, 11, null, "");

		appendTag(xhtml, 4, true, true);
		appendTag(xhtml, 5, false, true);

		appendElement(xhtml, 8, null, localNick);
		appendElement(xhtml, 9, null, localAddr);
		// The sender's own entries carry a source="1" attribute.
		appendElement(xhtml, 10, " source=\"1\"", localAddr);
		appendElement(xhtml, 11, " source=\"1\" lonely=\"0\"", "-");
		// The peer id is derived from the local address and nickname by MediaHelper.buildPid.
		appendElement(xhtml, 12, null, MediaHelper.buildPid(localAddr,
				localNick));
		appendElement(xhtml, 13, null, "");
		if (CollectionList.isBuddy(remoteAddr)) {
			appendElement(xhtml, 14, null, "0");
		} else {
			appendElement(xhtml, 14, null, "1");
		}
		appendElement(xhtml, 15, null, SensorConfig.platform);

		appendTag(xhtml, 5, true, true);
	}

	/**
	 * With imageIncluded, entries before the first type-3 entry go into the element at index 37
	 * and the rest into the one at index 38. Empty elements at indices 39 and 41 follow. Each path
	 * becomes an image element with its file size, read through a FileConnection under rootPath.
	 */
	public static void appendFiles(StringBuffer xhtml, String localAddr,
			String remoteAddr, Vector entries, String rootPath,
			boolean imageIncluded) throws IOException {
		appendTag(xhtml, 18, false, true);

		if (imageIncluded) {
			appendTag(xhtml, 37, false, true);
		}

		// stays true until the first folder entry switches to the next section
		boolean transform = true;

		String path, segments[];
		ListItem entry;
		FileConnection shared = null;
		int stopAt = entries.size();
		for (int i = 0; i < stopAt; i++) {
			entry = (ListItem) entries.elementAt(i);

			segments = entry.getTextArray();
			// An entry without a text array falls back to its single text, and is skipped if that
			// is null too.
			if (segments == null) {
				path = entry.getText();
				if (path == null) {
					continue;
				}

				segments = new String[] { path };
			}

			if (imageIncluded && entry.type == 3
					&& transform) {
				transform = false;
				appendTag(xhtml, 37, true, true);
				appendTag(xhtml, 38, false, true);

			}

			int len = segments.length;
			for (int j = 0; j < len; j++) {
				path = segments[j];
				shared = (FileConnection) Connector.open(new StringBuffer()
						.append(rootPath).append(path).toString());

				try {
					appendElement(xhtml, 19, new StringBuffer()
							.append(" size=\"").append(shared.fileSize())
							.append("\"").toString(), path);
				} finally {
					// Closed in finally so a failing fileSize call does not leave the connection
					// open. The IOException still propagates, leaving xhtml partly written.
					shared.close();
				}
			}
		}

		if (imageIncluded) {
			// If no type-3 entry appeared, the first section is closed here so the tags stay
			// balanced, leaving the second section empty.
			if (transform) {
				appendTag(xhtml, 37, true, true);
				appendTag(xhtml, 38, false, true);
			}

			appendTag(xhtml, 38, true, true);
			appendTag(xhtml, 39, false, true);
			appendTag(xhtml, 39, true, true);
		}

		appendTag(xhtml, 18, true, true);

		if (imageIncluded) {
			appendTag(xhtml, 41, false, true);
			appendTag(xhtml, 41, true, true);
		}
	}

	/**
	 * The listener callbacks accept every status, name and item without storing anything.
	 */
	public boolean onStatus(String responseCode, int length)
			throws ParseException {
		return true;
	}

	public void onStart() {

	}

	public void onEnd() {

	}

	public boolean onName(String name) {
		return true;
	}

	public boolean onItem(String value, Hashtable attributes, int level)
			throws ParseException {
		return true;
	}

	/**
	 * Case-insensitive linear search that returns -1 when the name is absent.
	 */
	public static byte findIndex(String name, String[] names) {
		for (byte i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Throws ParseException instead of returning null, so callers need no null check.
	 */
	public static String getRequired(Hashtable attributes, String key)
			throws ParseException {
		String value = (String) attributes.get(key);
		if (value != null) {
			return value;
		}
		throw new ParseException("content missing", -1, -1);
	}

	public static void appendTag(StringBuffer out, int tagIndex,
			boolean close, boolean appendReturn) {
		if (close) {
			out.append("</");
		} else {
			out.append("<");
		}

		out.append(elementNames[tagIndex]);

		out.append(">");

		if (appendReturn) {
			out.append("\r");
		}

	}

	/**
	 * att is appended raw and must begin with a space, as in " source=\"1\"". For example, index 6
	 * with "1.0" gives "<version>1.0</version>\r".
	 */
	static void appendElement(StringBuffer out, int index, String att,
			String value) {
		out.append("<");
		out.append(elementNames[index]);

		if (att != null) {
			out.append(att);
		}

		out.append(">");
		out.append(value);
		out.append("</");
		out.append(elementNames[index]);
		out.append(">");

		out.append("\r");
	}

	/**
	 * Shortcuts that pass no attributes or one attribute.
	 */
	static void appendShortTag(StringBuffer out, int index, byte type) {
		appendTagWithAttributes(out, index, type, null, null, null, null);
	}

	static void appendTagWithAttribute(StringBuffer out, int index,
			byte type, String attributeName, String attributeValue) {
		appendTagWithAttributes(out, index, type, attributeName,
				attributeValue, null, null);
	}

	// types 0, 1, 2 and 6 open a tag (6 self-closing), the others close it
	static void appendTagWithAttributes(StringBuffer out, int index,
			byte type, String name, String value, String name2, String value2) {
		// Types 1 and 4 end with "\r", types 2, 5 and 6 with "\r\t", and other types add nothing.
		// Type 6 also ends the tag with " />".
		if (type == 6 || type == 0 || type == 1 || type == 2) {
			out.append("<");
		} else {
			out.append("</");
		}

		out.append(tagNames[index]);

		if (name != null && value != null) {
			out.append(" ");
			out.append(name);
			out.append("=");
			out.append("\"");
			out.append(value);
			out.append("\"");
		}

		if (name2 != null && value2 != null) {
			out.append(" ");
			out.append(name2);
			out.append("=");
			out.append("\"");
			out.append(value2);
			out.append("\"");
		}

		if (type == 6) {
			out.append(" />");
		} else {
			out.append(">");
		}

		switch (type) {
		case 1:
		case 4:
			out.append("\r");
			break;
		case 2:
		case 5:
		case 6:
			out.append("\r\t");
			break;
		default:
			break;
		}
	}

	/**
	 * Wraps the head in the element at index 22. appendError uses index 20 plus a fixed error-code
	 * element, and appendSection uses index 21.
	 */
	public static void appendBlock(StringBuffer buf, String localAddr, String localNick,
			String remoteAddr, String remoteNick) {
		appendTag(buf, 22, false, true);

		appendHead(buf, localAddr, localNick, remoteAddr, remoteNick);

		appendTag(buf, 22, true, true);
	}

	public static void appendError(StringBuffer out, String localAddr,
			String localNick, String remoteAddr, String remoteNick) {
		appendTag(out, 20, false, true);

		appendHead(out, localAddr, localNick, remoteAddr, remoteNick);

		appendTag(out, 24, false, true);
		out.append("ERROR CODE");
		appendTag(out, 24, true, true);

		appendTag(out, 20, true, true);
	}

	public static void appendSection(StringBuffer buf, String localAddr, String localNick,
			String remoteAddr, String remoteNick) {
		appendTag(buf, 21, false, true);

		appendHead(buf, localAddr, localNick, remoteAddr, remoteNick);

		appendTag(buf, 21, true, true);
	}

}
