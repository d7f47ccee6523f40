package com.nokia.mid.appl.sensor;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import unnamed.BluetoothServer;
import unnamed.BluetoothTransfer;
import unnamed.CollectionList;
import unnamed.DiaryWriter;
import unnamed.FileStore;
import unnamed.FolioWriter;
import unnamed.ListItem;
import unnamed.MainCanvas;
import unnamed.MessageStore;
import unnamed.TransferSession;

/**
 * The MIDlet: the program's start and end, and the receiver of what Bluetooth reports.
 */
public class SensorMidlet extends MIDlet
{
    /** Written before the sender name in diary entries; six characters. */
    public static String player = "From: ";

    private AppController controller;

    protected void startApp()
    {
        if (controller != null) {
            return;
        }
        Sensor.midlet = this;
        controller = new AppController();
        AppController.controller = controller;
        Sensor.manager = controller;
        AppController.alerts = new MainCanvas(Display.getDisplay(this));

        SensorConfig.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        SensorConfig.captionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        SensorConfig.headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        SensorConfig.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        SensorConfig.menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        SensorConfig.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        SensorConfig.screenWidth = AppController.alerts.getWidth();
        if (!SensorConfig.isJ2me) {
            MainCanvas.loadResourceImage(getClass(), "/images/bar.bin", 300);
        }
        AppController.loadImages();

        BluetoothTransfer.initLocalDevice();
        FileStore.createAppFolders();
        try {
            CollectionList.loadFile("collection.txt");
            CollectionList.loadFile("preferences.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }
        CollectionList.snapshotBuddies();
        try {
            MessageStore.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Vector folio = AppController.loadOwnFolio();
        BluetoothTransfer.setRemoteAddress(FolioWriter.getFolioTitle(folio));
        int entries = 0;
        for (int i = 0; i < folio.size(); i++) {
            if (((ListItem) folio.elementAt(i)).getType() == 3) {
                entries++;
            }
        }
        DiaryWriter.setEntryCount(entries);

        Sensor.sensorPoller = new TransferSession(this);
        Sensor.bluetoothServer = new BluetoothServer(this);
        controller.showHome();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        if (Sensor.bluetoothServer != null) {
            Sensor.bluetoothServer.shutdown(false);
        }
        CollectionList.saveFile("collection.txt");
        CollectionList.saveFile("preferences.txt");
        MessageStore.save();
    }

    /** What the Bluetooth side reports: status codes as BluetoothTransfer and BluetoothServer send them. */
    public void notifyStatus(String nick, String addr, String message, Object payload, int status)
    {
        if (status == 8 && message != null) {
            AppController.alerts.showMessageOnCurrent(message);
        }
    }

    /** An event for the user: its text comes formatted. */
    public static void addEvent(int type, byte kind, String text, String addr, String name, Object data)
    {
        AppController.alerts.showMessageOnCurrent(text);
    }
}
