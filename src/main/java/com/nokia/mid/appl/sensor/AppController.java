package com.nokia.mid.appl.sensor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import unnamed.DiaryWriter;
import unnamed.FileBrowser;
import unnamed.FileListScreen;
import unnamed.FileStore;
import unnamed.FolioWriter;
import unnamed.ItemListCanvas;
import unnamed.ListItem;
import unnamed.ListItemView;
import unnamed.MainCanvas;
import unnamed.MediaHelper;
import unnamed.VideoCanvas;

/**
 * The controller: the commands of every screen, the shared pictures, the alerts and the
 * program's state. The screens hand it the commands they leave to it.
 */
public class AppController implements CommandListener
{
    /** The shared pictures, by number. */
    public static Image[] images = new Image[29];
    public static MainCanvas alerts;
    public static AppController controller;
    /** The first level a folio view shows. */
    public static int startLevel = 1;
    public static Object pendingEntry;
    public static boolean captureStarted;

    public static final Command backCommand = new Command(TextResources.get(300), Command.BACK, 1);
    public static final Command selectImageCommand = new Command(TextResources.get(301), Command.OK, 2);
    public static final Command saveTextCommand = new Command(TextResources.get(302), Command.OK, 3);
    public static final Command saveSummaryCommand = new Command(TextResources.get(303), Command.OK, 4);
    public static final Command cancelMediaCommand = new Command(TextResources.get(304), Command.BACK, 5);
    public static final Command addEntryCommand = new Command(TextResources.get(305), Command.SCREEN, 6);
    public static final Command editCommand = new Command(TextResources.get(306), Command.ITEM, 7);
    public static final Command snapshotCommand = new Command(TextResources.get(307), Command.OK, 8);
    public static final Command openCommand = new Command(TextResources.get(308), Command.ITEM, 9);
    public static final Command fileBrowserCommand = new Command(TextResources.get(309), Command.SCREEN, 10);
    public static final Command cameraCommand = new Command(TextResources.get(310), Command.SCREEN, 11);
    public static final Command browseCommand = new Command(TextResources.get(311), Command.SCREEN, 12);
    public static final Command copyFolderCommand = new Command(TextResources.get(312), Command.SCREEN, 13);
    public static final Command saveBackgroundCommand = new Command(TextResources.get(313), Command.SCREEN, 14);
    public static final Command cancelCommand = new Command(TextResources.get(314), Command.CANCEL, 15);
    public static final Command alertCancelCommand = new Command(TextResources.get(315), Command.CANCEL, 16);
    public static final Command removeImageCommand = new Command(TextResources.get(316), Command.SCREEN, 17);
    public static final Command replaceImageCommand = new Command(TextResources.get(317), Command.SCREEN, 18);
    public static final Command addImageCommand = new Command(TextResources.get(318), Command.SCREEN, 19);
    public static final Command deleteFileCommand = new Command(TextResources.get(319), Command.ITEM, 20);
    public static final Command openFileCommand = new Command(TextResources.get(320), Command.ITEM, 21);
    public static final Command fileListBackCommand = new Command(TextResources.get(321), Command.BACK, 22);
    public static final Command closeCommand = new Command(TextResources.get(322), Command.BACK, 23);
    public static final Command viewCommand = new Command(TextResources.get(323), Command.SCREEN, 24);
    public static final Command deleteEntryCommand = new Command(TextResources.get(324), Command.SCREEN, 25);
    public static final Command blockCommand = new Command(TextResources.get(325), Command.SCREEN, 26);
    public static final Command unblockCommand = new Command(TextResources.get(326), Command.SCREEN, 27);
    public static final Command blockSenderCommand = new Command(TextResources.get(327), Command.SCREEN, 28);
    public static final Command blockInfoCommand = new Command(TextResources.get(328), Command.SCREEN, 29);
    public static final Command entriesCommand = new Command(TextResources.get(329), Command.SCREEN, 30);
    public static final Command noEntriesCommand = new Command(TextResources.get(330), Command.SCREEN, 31);
    public static final Command entryActionsCommand = new Command(TextResources.get(331), Command.SCREEN, 32);
    public static final Command contactCommand = new Command(TextResources.get(332), Command.SCREEN, 33);
    public static final Command sendMessageCommand = new Command(TextResources.get(333), Command.SCREEN, 34);
    public static final Command forwardCommand = new Command(TextResources.get(334), Command.SCREEN, 35);
    public static final Command diaryCommand = new Command(TextResources.get(335), Command.SCREEN, 36);
    public static final Command unhideCommand = new Command(TextResources.get(336), Command.SCREEN, 37);
    public static final Command hideCommand = new Command(TextResources.get(337), Command.SCREEN, 38);
    public static final Command diaryEditorCommand = new Command(TextResources.get(338), Command.SCREEN, 39);
    public static final Command directCommand = new Command(TextResources.get(339), Command.SCREEN, 40);
    public static final Command dateCommand = new Command(TextResources.get(340), Command.SCREEN, 41);
    public static final Command detailsCommand = new Command(TextResources.get(341), Command.SCREEN, 42);
    public static final Command infoCommand = new Command(TextResources.get(342), Command.SCREEN, 43);
    public static final Command newSummaryCommand = new Command(TextResources.get(343), Command.SCREEN, 44);
    public static final Command closeSummaryCommand = new Command(TextResources.get(344), Command.SCREEN, 45);
    public static final Command openSummaryCommand = new Command(TextResources.get(345), Command.SCREEN, 46);
    public static final Command summaryCommand = new Command(TextResources.get(346), Command.SCREEN, 47);

    /** The first screen: its rows open the own folio, the collection, the devices nearby and the messages. */
    FileListScreen home;
    private int state = 11;

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    /** Loads the shared pictures: the message icons 7-10 and the pictures 16-27. */
    public static void loadImages()
    {
        for (int i = 7; i < 28; i++) {
            if (i <= 10 || i >= 16) {
                try {
                    images[i] = Image.createImage("/images/" + i + ".png");
                } catch (Exception e) {
                    images[i] = Image.createImage(1, 1);
                }
            }
        }
    }

    /** Builds the first screen and shows it. */
    public void showHome()
    {
        Vector rows = new Vector();
        for (int i = 0; i < 4; i++) {
            rows.addElement(new ListItem(0, -1, 16, ListItemView.createVector(TextResources.get(350 + i), "", "", ""), 0));
        }
        home = new FileListScreen(null, 349, null, 28, 1, rows, MediaHelper.getThumbnailSize(0, 0), false);
        home.addCommand(openCommand);
        home.setCommandListener(this);
        MainCanvas.switchScreen(home);
    }

    /** The own folio and diary, from MyFolio. */
    static Vector loadOwnFolio()
    {
        Vector items = new Vector();
        try {
            FolioWriter.loadFolio(FileStore.getFolderPath(4), items);
            DiaryWriter.load(FileStore.getFolderPath(6), items);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /** Opens the own folio. */
    void showOwnFolio()
    {
        Vector items = loadOwnFolio();
        startLevel = 1;
        ItemListCanvas folio = new ItemListCanvas(null, this, 11, home, items, 2,
                FileStore.getFolderPath(4), false);
        folio.setCommandListener(this);
        folio.updateCommands(null);
        MainCanvas.switchScreen(folio);
    }

    public void showScreen(int screenId, Displayable from, boolean cancelled, int index)
    {
        MainCanvas.switchScreen(from);
    }

    public void showEntries(Object entry, Displayable screen, Vector items, boolean changed)
    {
        MainCanvas.switchScreen(screen);
    }

    public void handleCommand(Command c, Displayable d)
    {
    }

    public void commandAction(Command c, Displayable d)
    {
        if (d == home) {
            if (c == openCommand && home.getMenuIndex() == 0) {
                showOwnFolio();
            }
            return;
        }
        if (c == closeCommand) {
            MainCanvas.switchScreen(home);
            return;
        }
        ItemListCanvas target = canvasOf(d);
        if (target != null) {
            target.commandAction(c, d);
        }
    }

    /** The folio canvas that a screen's commands belong to. */
    static ItemListCanvas canvasOf(Displayable d)
    {
        if (d instanceof FileBrowser) {
            d = ((FileBrowser) d).getParentDisplay();
        } else if (d instanceof VideoCanvas) {
            d = ((VideoCanvas) d).getReturnDisplayable();
        }
        if (d instanceof FileListScreen) {
            d = ((FileListScreen) d).getCurrentDisplayable();
        }
        return d instanceof ItemListCanvas ? (ItemListCanvas) d : null;
    }
}
