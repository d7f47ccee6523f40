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

    Alert createAlert(boolean allowAdvanced, int code);

    Alert createAlertWithButtons(boolean allowAdvanced, int code, String[] args, AlertType alertType);

    void hideAlert();

    boolean isAlertShowing();

    Displayable getCurrentDisplayable();

    int getCommandCount();

    void removeCommand(Command command);

    void addCommand(Command command);

    int getTimeout();

    Vector getAlerts();

    int getLevel();
}
