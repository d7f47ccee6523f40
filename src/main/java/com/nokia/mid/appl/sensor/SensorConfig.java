package com.nokia.mid.appl.sensor;

import javax.bluetooth.UUID;
import javax.microedition.lcdui.Font;

/**
 * The program's settings: fonts, colours, sizes, flags and the Bluetooth service.
 * The fonts are set by SensorMidlet at the start; the colours by MainCanvas from the display.
 */
public class SensorConfig
{
    /** Bluetooth works: false when the local device cannot be had. */
    public static boolean bluetoothAvailable = true;
    /** Talking to other devices is on. */
    public static boolean isActive = true;
    /** Preferences "sound" and "watch". */
    public static boolean soundEnabled;
    public static boolean watchEnabled;
    /** Enough free room on the file system. */
    public static boolean hasEnoughSpace;
    /** No photos folder on the phone: pictures go under the program's own folder. */
    public static boolean noPhotosFolder;
    /** The selection bar is a plain colour instead of the colour strip picture. */
    public static boolean plainSelectionBar = true;
    /** Rows are laid out left to right. */
    public static boolean leftToRight = true;
    /** The camera offers its snapshot command. */
    public static boolean snapshotEnabled = true;

    public static Font labelFont;
    public static Font captionFont;
    public static Font headerFont;
    public static Font boldFont;
    public static Font menuFont;
    public static Font smallFont;

    /** Colours: text, selection bar, selected text, highlight. */
    public static int foregroundColor;
    public static int highlightBackgroundColor;
    public static int highlightForegroundColor;
    public static int highlightBorderColor;

    /** Built-in frame pictures counted first in the frames gallery. */
    public static int builtInFrameCount;

    public static int screenWidth = 176;
    public static int gap = 4;
    public static int lineSpacing = 2;
    /** Row thumbnail, gallery thumbnail, side frame and header picture sizes. */
    public static int rowThumbWidth = 40;
    public static int rowThumbHeight = 40;
    public static int galleryThumbWidth = 48;
    public static int galleryThumbHeight = 48;
    public static int frameWidth = 40;
    public static int frameHeight = 60;
    public static int headerImageWidth = 24;
    public static int headerImageHeight = 24;

    public static String captureUrl = "capture://video";
    public static String platform = "MIDP-2.0";

    /**
     * The service id in both records and what the client searches for. BluetoothServer writes the
     * class 0x1201 into the records' class lists, and BlueCove's emulator matches a search only
     * against the class and protocol lists, so the id is that class.
     */
    public static UUID serviceUuid = new UUID(0x1201);
    public static String l2capUrl = "btl2cap://localhost:5E4501D0F0C011DDA9940002A5D5C51B;name=Sensor;ReceiveMTU=628;TransmitMTU=628";
    public static String sppUrl = "btspp://localhost:5E4501D0F0C011DDA9940002A5D5C51C;name=Sensor";
    public static String l2capParams = "ReceiveMTU=628;TransmitMTU=628";
}
