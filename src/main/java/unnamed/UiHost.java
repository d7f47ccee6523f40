/*
 * Declares what a host screen offers its callers: reading and setting a menu index, listing items
 * and alerts, showing a page in a given mode, creating alerts from an integer code, hiding them,
 * and adding or removing commands.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public interface UiHost {

    int getMenuIndex();

    void setMenuIndex(int index);

    Vector getItems();

    EntryHolder getCurrentPage();

    void refresh();

    void showPage(EntryHolder page, int mode);

    Alert createAlert(boolean indeterminate, int code);

    Alert createAlertWithButtons(boolean indeterminate, int code, String[] args, AlertType alertType);

    void hideAlert();

    boolean isAlertShowing();

    Displayable getCurrentDisplayable();

    int getMode();

    void removeCommand(Command command);

    void addCommand(Command command);

    int getTimeout();

    Vector getAlerts();

    int getItemCount();
}
