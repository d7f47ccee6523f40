package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public interface ItemHost {

    int getState();

    void setState(int state);

    Vector getItems();

    FileRecord getCurrentItem();

    void refresh();

    void setItem(FileRecord file, int index);

    Alert createAlert(boolean indeterminate, int code);

    Alert createAlertWithOptions(boolean indeterminate, int code, String[] args,
                                 AlertType type);

    void clearAlerts();

    boolean isAlertActive();

    Displayable getDisplayable();

    int getMode();

    void removeCommand(Command cmd);

    void addCommand(Command cmd);

    int getIndex();

    Vector getCommands();

    int getItemCount();
}
