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

import com.nokia.mid.appl.sensor.AppController;
import com.nokia.mid.appl.sensor.SensorConfig;
import com.nokia.mid.appl.sensor.TextResources;

/**
 * Canvas derived class
 *
 * Handles the Sequence of Display Alerts and Message Boxes
 */
public class MainCanvas
    extends Canvas
    implements CommandListener {

    // Static members
    private static Display display;
    private static MainCanvas instance;
    // default display
    private static Displayable defaultScreen;
    // members
    private boolean busy; // is the canvas busy flag
    private Vector pendingQueue;
    private Displayable returnScreen; // the screen to be set to, after a
    // sequence of alerts
    private Alert activeAlert;
    private Item pendingItem;
    private Alert timeoutAlert; // the alert which will be finally set to
    // after the screen transitions
    private boolean alertActive; // is the timed alert active
    private boolean suppressTimeout = false;

    /**
     * Creates the canvas for the passed display
     *
     * @param disp
     *            The device display
     */
    public MainCanvas(Display disp) {

        setTitle("\n");

        // set the device display
        setDisplay(disp);

        // members init
        pendingQueue = new Vector();
        setBusy(true);
        alertActive = false;

        instance = this;

        // set the display colors
        SensorConfig.highlightForegroundColor = getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
        SensorConfig.highlightBackgroundColor = getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
        SensorConfig.highlightBorderColor = getColor(Display.COLOR_HIGHLIGHTED_BORDER);
        SensorConfig.foregroundColor = getColor(Display.COLOR_FOREGROUND);
    }

    /**
     * Handles commands by yielding the current thread
     */
    public void commandAction(Command cmd, Displayable disp) {

        Thread.yield();
    }

    /**
     * Sets the device display
     */
    public void setDisplay(Display disp) {

        display = disp;
    }

    /**
     * sets this canvas busy state
     *
     * @param state
     *            The busy state
     */
    public void setBusy(boolean state) {

        busy = state;
    }

    /**
     * Shows the passed Displayable Object
     *
     * @param d
     *            The Displayable object to be shown
     */
    public synchronized void showScreen(Displayable d) {

        queueScreen(null, d, null);
    }

    /**
     * Shows the passed Alert Object of the passed type
     *
     * @param alert
     *            The alert to be shown
     * @param atype
     *            The alert type
     */
    public synchronized void showAlert(Alert alert, AlertType atype) {

        suppressTimeout = true;

        if (atype != null) {
            alert.setType(atype);
        }

        queueScreen(alert, null, null);
    }

    public synchronized Alert showCodedAlert(int id) {

        return showCodedAlertWithArgs(id, null);
    }

    /**
     * Shows a coded alert box for the passed code with a timeout of 60s
     *
     * @param id
     *            The message code
     * @param args
     *            Additional arguments string array
     */
    public synchronized Alert showCodedAlertWithArgs(int id, String[] args) {

        String message = TextResources.get(id, args);

        suppressTimeout = false;
        if (timeoutAlert == null) {
            timeoutAlert = MediaHelper.createAlert(message, 60000);

        } else {
            timeoutAlert.setString(message);
            timeoutAlert.setTimeout(60000);
        }

        // set the alert properties and adjust the context
        timeoutAlert = MediaHelper.configureAlert(timeoutAlert, this);

        queueScreen(null, null, timeoutAlert);

        // return the timeoutAlert
        return timeoutAlert;
    }

    /**
     * Shows a alert box for the passed code The timeout is 2s
     *
     * @param id
     *            The message code
     */
    public synchronized void showCodedMessage(int id, Displayable disp) {

        String message = TextResources.get(id);

        showMessage(message, disp);
    }

    /**
     * Shows a message box with a alert on top
     *
     * @param msg
     *            The Text message to be shown
     */
    public synchronized void showMessage(String msg, Displayable disp) {

        Alert message = new Alert("\n");

        message.setString(msg);
        message.setTimeout(2000);

        suppressTimeout = false;

        queueScreen(message, disp, null);
    }

    /**
     * Shows an alert message box on the current displayable
     *
     * @param msg
     *            The Text message to be shown
     */
    public synchronized void showMessageOnCurrent(String msg) {

        // passing null will make a alert display on the current Displayable
        showMessage(msg, null);
    }

    /**
     * Queues the passed screens and shows the next one if possible
     *
     * @param alert
     *            The alert to be queued, or null
     * @param disp
     *            The screen to return to, or null
     * @param timed
     *            The timed alert, or null
     */
    private synchronized void queueScreen(Alert alert, Displayable disp, Alert timed) {

        if (disp != null && timed == null) {

            returnScreen = disp;

            // if an alert is requested while another alert is showing,
            // queue it and return to this canvas
            if (disp instanceof Alert) {
                Displayable current = display.getCurrent();

                if (current != null && current instanceof Alert) {
                    pendingQueue.addElement(disp);
                    suppressTimeout = true;
                    pendingQueue.addElement(new Boolean(true));

                    // refresh it
                    returnScreen = this;
                }
            }

            alertActive = false;
        } else if (disp == null && timed != null) {
            timeoutAlert = timed;

            // set the flag
            alertActive = true;
        } else if (disp == null && timed == null) { // set current display

            // return the previous displayable
            Displayable current = display.getCurrent();

            if (current != null && !(current instanceof Alert)) {
                returnScreen = current;
            }
        } // end if

        if (alert != null) {
            // add the alert to the vector
            pendingQueue.addElement(alert);
            pendingQueue.addElement(new Boolean(suppressTimeout));
        }

        // leave the timed alert mode and let the timed alert expire
        if (timed == null && alertActive) {
            alertActive = false;
            timeoutAlert.setCommandListener(null);
            timeoutAlert.setTimeout(1);

            // set current alert
            activeAlert = null;
        }

        // trigger onset event if applicable
        else if (activeAlert == null) {
            showNotify();
        } else {
            System.gc();
        }
    }

    /**
     * Shows the passed warning message to the screen
     *
     * @param warningMsg
     *            The Text message to be shown
     */
    public synchronized void showWarning(String warningMsg, Displayable disp) {

        Alert message = new Alert("\n");

        message.setString(warningMsg);
        message.setTimeout(2000);
        message.setType(AlertType.WARNING);
        message.setIndicator(null);
        suppressTimeout = false;

        queueScreen(message, disp, null);
    }

    /**
     * Shows the passed info message to the screen
     *
     * @param infoMsg
     *            The Text message to be shown
     */
    public synchronized void showInfo(String infoMsg, Displayable disp) {

        Alert message = new Alert("\n");

        message.setString(infoMsg);
        message.setTimeout(2000);
        message.setType(AlertType.INFO);
        message.setIndicator(null);
        suppressTimeout = false;

        queueScreen(message, disp, null);
    }

    /**
     * Shows the passed confirmation message to the screen
     *
     * @param confirmMsg
     *            The Text message to be shown
     */
    public synchronized void showConfirmation(String confirmMsg, Displayable disp) {

        Alert message = new Alert("\n");

        message.setString(confirmMsg);
        message.setTimeout(2000);
        message.setType(AlertType.CONFIRMATION);
        message.setIndicator(null);
        suppressTimeout = false;

        queueScreen(message, disp, null);
    }

    /**
     * Draws nothing
     *
     * @param g
     *            The graphics context
     */
    protected void paint(Graphics g) {

    }

    protected synchronized void showNotify() {

        // do we have any pending alerts to show them
        if (pendingQueue.size() > 0) {
            // canvas is busy
            busy = true;

            // the alert
            activeAlert = (Alert)pendingQueue.elementAt(0);
            pendingQueue.removeElementAt(0);

            // suppressTimeout boolean
            Boolean isSuppress = (Boolean)pendingQueue.elementAt(0);
            pendingQueue.removeElementAt(0);

            showAfterNotify(activeAlert);

            if (isSuppress.booleanValue()) {
                activeAlert = null;
                suppressTimeout = false;
            }
        } else if (pendingItem != null) {
            // canvas is busy
            busy = true;

            display.setCurrentItem(pendingItem);
            // reset
            pendingItem = null;

            activeAlert = null;
        }
        // show the timed alert
        else if (alertActive) {
            showAfterNotify(timeoutAlert);
            // not busy
            busy = false;

            activeAlert = null;
        }

        // when everything is cleared, return to the return screen
        else {
            busy = true;

            activeAlert = null;

            Displayable current = display.getCurrent();

            // set the return screen if the current one is not the same
            if (current == null || current != returnScreen) {
                display.setCurrent(returnScreen);
            }
        } // end if

        // refresh garbage
        System.gc();
    }

    /**
     * Shows the alert over this canvas once the display has made this canvas current: MicroEmulator
     * makes it current only after showNotify returns, which would hide an alert set from there.
     * A timed alert that a screen change has ended meanwhile is not shown.
     */
    private void showAfterNotify(final Alert alert) {
        display.callSerially(new Runnable() {
            public void run() {
                if (alert != timeoutAlert || alertActive) {
                    display.setCurrent(alert, MainCanvas.this);
                }
            }
        });
    }

    /**
     * Sets the currently showing alert's text
     *
     * @param text
     *            The Text message to be set
     */
    public void updateAlertText(String text) {

        Displayable current = getCurrentScreen();

        if (current instanceof Alert) {
            Alert active = (Alert)current;
            active.setString(text);
        }
    }

    public static void setDefaultScreen(Displayable screen) {
        defaultScreen = screen;
    }

    public static Displayable getDefaultScreen() {
        return defaultScreen;
    }

    public static Displayable getCurrentScreen() {
        return display.getCurrent();
    }

    public static int getColor(int colorSpecifier) {
        return display.getColor(colorSpecifier);
    }

    public static void showItem(Item item) {
        display.setCurrentItem(item);
    }

    public static void switchScreen(Displayable screen) {
        instance.showScreen(screen);
    }

    public static void loadResourceImage(Class resourceClass, String path, int height) {
        DataInputStream stream = new DataInputStream(resourceClass.getResourceAsStream(path));

        try {
            int width = stream.readInt();
            // the second header value is not used
            stream.readInt();
            int pixelCount = height * width;
            int[] pixels = new int[pixelCount];
            int[] row = new int[width];

            int i;
            for(i = 0; i < width; ++i) {
                row[i] = (255 & stream.readByte()) << 24 | SensorConfig.highlightBackgroundColor & 16777215;
            }

            for(i = 0; i < pixelCount; i += width) {
                System.arraycopy(row, 0, pixels, i, width);
            }

            AppController.images[28] = Image.createRGBImage(pixels, width, height, true);
            pixels = null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }

        }

    }
}
