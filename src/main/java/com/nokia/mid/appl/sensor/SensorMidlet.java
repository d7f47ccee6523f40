package com.nokia.mid.appl.sensor;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import unnamed.BluetoothServer;
import unnamed.BluetoothTransfer;
import unnamed.CollectionList;
import unnamed.DiaryWriter;
import unnamed.FileStore;
import unnamed.FolioWriter;
import unnamed.ItemListCanvas;
import unnamed.ListItem;
import unnamed.MainCanvas;
import unnamed.MediaHelper;
import unnamed.MessageStore;
import unnamed.TransferSession;

/**
 * The MIDlet: the program's start and end, and the receiver of what Bluetooth reports.
 */
public class SensorMidlet extends MIDlet implements CommandListener
{
    /** Written before the sender name in diary entries; six characters. */
    public static String namePrefix = "From: ";

    /** The answers to a buddy request. */
    static final Command acceptCommand = new Command(TextResources.get(450), Command.OK, 1);
    static final Command rejectCommand = new Command(TextResources.get(451), Command.CANCEL, 2);

    private AppController controller;
    /** The buddy request's question, and the screen it returns to. */
    private Alert question;
    private Displayable questionReturn;

    protected void startApp()
    {
        if (controller != null) {
            return;
        }
        Sensor.midlet = this;
        controller = new AppController();
        AppController.controller = controller;
        Sensor.commandListener = controller;
        AppController.alerts = new MainCanvas(Display.getDisplay(this));

        SensorConfig.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        SensorConfig.captionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        SensorConfig.headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        SensorConfig.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        SensorConfig.menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        SensorConfig.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        SensorConfig.screenWidth = AppController.alerts.getWidth();
        if (!SensorConfig.plainSelectionBar) {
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
        BluetoothTransfer.setLocalNick(FolioWriter.getFolioTitle(folio));
        int entries = 0;
        for (int i = 0; i < folio.size(); i++) {
            if (((ListItem) folio.elementAt(i)).getType() == 3) {
                entries++;
            }
        }
        DiaryWriter.setEntryCount(entries);

        Sensor.transferSession = new TransferSession(this);
        Sensor.bluetoothServer = new BluetoothServer(this);
        new Thread(Sensor.transferSession).start();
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
        } else if (status == 16) {
            questionReturn = MainCanvas.getCurrentScreen();
            question = new Alert("\n", TextResources.get(452, new String[] {nick}), null, AlertType.CONFIRMATION);
            question.setTimeout(Alert.FOREVER);
            question.addCommand(acceptCommand);
            question.addCommand(rejectCommand);
            question.setCommandListener(this);
            AppController.alerts.showAlert(question, null);
        } else if (status == 33 && MainCanvas.getCurrentScreen() == question) {
            MainCanvas.switchScreen(questionReturn);
        } else if (status == 17 || status == 19) {
            CollectionList.updateBuddy(nick, addr, null, null, null, "1", null, null);
            CollectionList.saveFile("collection.txt");
            ListItem row = CollectionList.findCollection(CollectionList.getPendingCollections(), addr);
            if (row != null) {
                row.setFlag(true, ListItem.FLAG_BUDDY);
            }
            AppController.alerts.showMessageOnCurrent(TextResources.get(453, new String[] {nick}));
        } else if (status == 18) {
            AppController.alerts.showMessageOnCurrent(TextResources.get(454, new String[] {nick}));
        } else if (status == 11) {
            listFolio(nick, addr, (String) payload);
            AppController.alerts.showMessageOnCurrent(TextResources.get(455, new String[] {nick}));
        } else if (status == 12 || status == 10 || status == 22) {
            // the folio, a message or a guestbook entry was sent
            AppController.alerts.showMessageOnCurrent(TextResources.get(status == 12 ? 460 : status == 10 ? 461 : 462,
                    new String[] {nick}));
        } else if (status == 9) {
            AppController.alerts.showMessageOnCurrent(TextResources.get(456, new String[] {nick}));
        } else if (status == 23) {
            DiaryWriter.setEntryCount(DiaryWriter.getEntryCount() + 1);
            // the open own folio lists the entry, whichever screen is shown over it
            ItemListCanvas folio = Sensor.transferSession.owner;
            if (folio != null) {
                DiaryWriter.unlinkHeader(folio);
                if (!folio.hasEquivalentItem((ListItem) payload)) {
                    folio.showPage((ListItem) payload, -1);
                }
            }
            AppController.alerts.showMessageOnCurrent(TextResources.get(457, new String[] {nick}));
        }
    }

    /** The answer to a buddy request, given on the server session that asked. */
    public void commandAction(Command c, Displayable d)
    {
        Sensor.bluetoothServer.setBuddyAnswer(c == acceptCommand ? 2 : 1);
        MainCanvas.switchScreen(questionReturn);
    }

    /**
     * Lists a device whose folio has arrived among the devices found nearby; the row is marked
     * stored when the folio went to the device's folder in the collection.
     */
    public static void listFolio(String nick, String addr, String image)
    {
        ListItem row = CollectionList.upsertItem(CollectionList.getPendingCollections(), nick, "", addr,
                MediaHelper.getCurrentTimestamp(), image);
        row.setFlag(CollectionList.findCollection(null, addr) != null, ListItem.FLAG_STORED);
    }

    /** An event for the user: its text comes formatted. */
    public static void addEvent(int type, byte kind, String text, String addr, String name, Object data)
    {
        AppController.alerts.showMessageOnCurrent(text);
    }
}
