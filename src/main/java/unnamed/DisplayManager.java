package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

import com.nokia.mid.appl.sensor.Config;
import com.nokia.mid.appl.sensor.Resources;
import com.nokia.mid.appl.sensor.ResourceNames;

public final class DisplayManager extends Canvas implements CommandListener {

    private static Display display;

    private static DisplayManager instance;

    private static Displayable savedScreen;

    // Alternating entries: an Alert, then a Boolean flag for it
    private Vector queue;

    private Displayable returnScreen;

    private Alert currentAlert;

    private Alert waitAlert;

    private boolean waitShown;

    private boolean pendingFlag = false;

    public DisplayManager(Display display) {
        super();
        this.setTitle("\n");
        DisplayManager.display = display;
        this.queue = new Vector();
        this.waitShown = false;
        DisplayManager.instance = this;
        Config.highlightForegroundColor = DisplayManager.display.getColor(3);
        Config.highlightBackgroundColor = DisplayManager.display.getColor(2);
        Config.highlightBorderColor = DisplayManager.display.getColor(5);
        Config.foregroundColor = DisplayManager.display.getColor(1);
    }

    public final void commandAction(final Command command,
                                    final Displayable displayable) { Thread.yield(); }

    private synchronized void showScreen(final Displayable displayable) {
        this.queueDisplay(null, displayable, null);
    }

    public final synchronized void showAlert(final Alert alert,
                                             final AlertType type) {
        this.pendingFlag = true;
        if (type != null)
            alert.setType(type);
        this.queueDisplay(alert, null, null);
    }

    public final synchronized Alert showAlertByCode(final int code) {
        return this.showAlertMessage(code, null);
    }

    public final synchronized Alert showAlertMessage(final int code,
                                                     final String[] args) {
        final String message = ResourceNames.formatMessage(code, args);
        this.pendingFlag = false;
        if (this.waitAlert == null)
            this.waitAlert = ImageFileUtil.createAlert(message,
                    60000);
        else {
            this.waitAlert.setString(message);
            this.waitAlert.setTimeout(60000);
        }
        this.waitAlert = ImageFileUtil.configureAlert(this.waitAlert, this);
        this.queueDisplay(null, null, this.waitAlert);
        return this.waitAlert;
    }

    public final synchronized void showMessageByCode(final int code,
                                                     final Displayable displayable) {
        this.showTimedMessage(ResourceNames.getMessage(code), displayable);
    }

    public final synchronized void showTimedMessage(final String message,
                                                    final Displayable displayable) {
        final Alert alert = new Alert("\n");
        alert.setString(message);
        alert.setTimeout(2000);
        this.pendingFlag = false;
        this.queueDisplay(alert, displayable, null);
    }

    public final synchronized void showMessage(final String message) {
        this.showTimedMessage(message, null);
    }

    private synchronized void queueDisplay(final Alert alert,
                                           final Displayable returnScreen, final Alert waitAlert) {
        if (returnScreen != null && waitAlert == null) {
            this.returnScreen = returnScreen;
            if (returnScreen instanceof Alert) {
                final Displayable current = DisplayManager.display.getCurrent();
                if (current != null && current instanceof Alert) {
                    this.queue.addElement(returnScreen);
                    this.pendingFlag = true;
                    this.queue.addElement(new Boolean(true));
                    this.returnScreen = this;
                }
            }
            this.waitShown = false;
        } else if (returnScreen == null && waitAlert != null) {
            this.waitAlert = waitAlert;
            this.waitShown = true;
        } else if (returnScreen == null && waitAlert == null) {
            final Displayable current = DisplayManager.display.getCurrent();
            if (current != null && !(current instanceof Alert))
                this.returnScreen = current;
        }
        if (alert != null) {
            this.queue.addElement(alert);
            this.queue.addElement(new Boolean(this.pendingFlag));
        }
        if (waitAlert == null && this.waitShown) {
            this.waitShown = false;
            this.waitAlert.setCommandListener(null);
            this.waitAlert.setTimeout(1);
            this.currentAlert = null;
        } else if (this.currentAlert == null)
            this.showNotify();
        else
            System.gc();
    }

    public final synchronized void showWarning(final String message,
                                               final Displayable displayable) {
        final Alert alert = new Alert("\n");
        alert.setString(message);
        alert.setTimeout(2000);
        alert.setType(AlertType.WARNING);
        alert.setIndicator(null);
        this.pendingFlag = false;
        this.queueDisplay(alert, displayable, null);
    }

    public final synchronized void showInfo(final String message,
                                            final Displayable displayable) {
        final Alert alert = new Alert("\n");
        alert.setString(message);
        alert.setTimeout(2000);
        alert.setType(AlertType.INFO);
        alert.setIndicator(null);
        this.pendingFlag = false;
        this.queueDisplay(alert, displayable, null);
    }

    public final synchronized void showConfirmation(final String message,
                                                    final Displayable displayable) {
        final Alert alert = new Alert("\n");
        alert.setString(message);
        alert.setTimeout(2000);
        alert.setType(AlertType.CONFIRMATION);
        alert.setIndicator(null);
        this.pendingFlag = false;
        this.queueDisplay(alert, displayable, null);
    }

    protected final void paint(final Graphics graphics) { return; }

    protected final synchronized void showNotify() {
        if (this.queue.size() > 0) {
            this.currentAlert = (Alert) this.queue.elementAt(0);
            this.queue.removeElementAt(0);
            final boolean queuedFlag = (Boolean) this.queue
                    .elementAt(0);
            this.queue.removeElementAt(0);
            DisplayManager.display.setCurrent(this.currentAlert, this);
            if (queuedFlag) {
                this.currentAlert = null;
                this.pendingFlag = false;
            }
        } else if (this.waitShown) {
            DisplayManager.display.setCurrent(this.waitAlert, this);
            this.currentAlert = null;
        } else {
            this.currentAlert = null;
            final Displayable current;
            if ((current = DisplayManager.display.getCurrent()) == null
                    || current != this.returnScreen)
                DisplayManager.display.setCurrent(this.returnScreen);
        }
        System.gc();
    }

    public static void updateAlertText(final String s) {
        final Displayable current;
        if ((current = DisplayManager.display.getCurrent()) instanceof Alert)
            ((Alert) current).setString(s);
    }

    public static void setSavedScreen(final Displayable displayable) {
        DisplayManager.savedScreen = displayable;
    }

    public static Displayable getSavedScreen() { return DisplayManager.savedScreen; }

    public static Displayable getCurrentDisplayable() {
        return DisplayManager.display.getCurrent();
    }

    public static void showItem(final Item item) {
        DisplayManager.display.setCurrentItem(item);
    }

    public static void showScreenStatic(final Displayable displayable) {
        DisplayManager.instance.showScreen(displayable);
    }

    // Builds a 300-pixel-high image from one row of alpha values read from a resource
    public static void loadTileStrip(final Class clazz, final String s,
                                     final int n) {
        final DataInputStream dataInputStream = new DataInputStream(
                clazz.getResourceAsStream(s));
        try {
            final int width = dataInputStream.readInt();
            dataInputStream.readInt();
            final int[] dataArray = new int[width * 300];
            final int[] rowPixels = new int[width];
            for (int i = 0; i < width; ++i)
                rowPixels[i] = ((dataInputStream.readByte() & 255) << 24 | (Config.highlightBackgroundColor & 16777215));
            for (int j = 0; j < dataArray.length; j += width)
                System.arraycopy(rowPixels, 0, dataArray, j, width);
            Resources.images[28] = Image.createRGBImage(dataArray, width,
                    300, true);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                dataInputStream.close();
            } catch (IOException ignored) {}
        }
    }
}
