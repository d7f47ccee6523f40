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
    public static boolean isAutoStart = true;
    /** Talking to other devices is on. */
    public static boolean isActive = true;
    /** Preferences "sound" and "watch". */
    public static boolean isRecording;
    public static boolean isMonitoring;
    /** Enough free room on the file system. */
    public static boolean isReady;
    /** No photos folder on the phone: pictures go under the program's own folder. */
    public static boolean isCaptureVideo;
    /** The selection bar is a plain colour instead of the colour strip picture. */
    public static boolean isJ2me = true;
    /** Rows are laid out left to right. */
    public static boolean showSplash = true;
    /** The camera offers its snapshot command. */
    public static boolean isPaused = true;

    public static Font labelFont;
    public static Font captionFont;
    public static Font headerFont;
    public static Font boldFont;
    public static Font menuFont;
    public static Font smallFont;

    /** Colours: text, selection bar, selected text, highlight. */
    public static int count;
    public static int retryCount;
    public static int mode;
    public static int flags;

    /** Built-in frame pictures counted first in the frames gallery. */
    public static int state;

    public static int screenWidth = 176;
    public static int columns = 4;
    public static int layoutIndex = 2;
    /** Row thumbnail, gallery thumbnail, side frame and header picture sizes. */
    public static int buttonWidth = 40;
    public static int buttonHeight = 40;
    public static int previewWidth = 48;
    public static int previewHeight = 48;
    public static int margin = 40;
    public static int maxWidth = 60;
    public static int hintWidth = 24;
    public static int hintHeight = 24;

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
