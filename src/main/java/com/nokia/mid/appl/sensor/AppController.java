package com.nokia.mid.appl.sensor;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import unnamed.BluetoothPeer;
import unnamed.BluetoothTransfer;
import unnamed.CharHandler;
import unnamed.CollectionList;
import unnamed.DiaryWriter;
import unnamed.FileBrowser;
import unnamed.FileListScreen;
import unnamed.FileStore;
import unnamed.FolioParser;
import unnamed.FolioWriter;
import unnamed.ItemListCanvas;
import unnamed.ListItem;
import unnamed.ListItemView;
import unnamed.MainCanvas;
import unnamed.MediaHelper;
import unnamed.MessageStore;
import unnamed.UiHost;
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
    public static final Command deleteAllCommand = new Command(TextResources.get(354), Command.SCREEN, 48);
    public static final Command summaryCommand = new Command(TextResources.get(346), Command.SCREEN, 47);

    /** The first screen: its rows open the own folio, the collection, the devices nearby and the messages. */
    FileListScreen home;
    /** The list of devices shown (the collection or the devices nearby), and the messages. */
    FileListScreen collectionList;
    FileListScreen messageList;
    /** The message of the message view, and that view. */
    ListItem message;
    ItemListCanvas messageView;
    /** A new guestbook entry's view, and the row of the device it is for. */
    ItemListCanvas entryView;
    ListItem entryFor;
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
        return loadFolio(FileStore.getFolderPath(4), FileStore.getFolderPath(6));
    }

    /** A folio and its diary, from their folders. */
    static Vector loadFolio(String folio, String diary)
    {
        Vector items = new Vector();
        try {
            FolioWriter.loadFolio(folio, items);
            DiaryWriter.load(diary, items);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no entries the diary level holds only its heading row, so the deepest level exists.
        if (DiaryWriter.findEntry(items, 3, ((ListItem) items.lastElement()).index) < 0) {
            items.addElement(DiaryWriter.createHeader(items));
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
        Sensor.transferSession.owner = folio;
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

    /** Back from a changed view: a message is kept as a draft, a guestbook entry closes unsent. */
    public void handleCommand(Command c, Displayable d)
    {
        if (d == messageView) {
            keepDraft();
        }
        closeView(d);
    }

    /**
     * Closes a view: its list shows its rows anew, and the messages list is built anew, as a kept
     * or sent message changes it.
     */
    void closeView(Displayable view)
    {
        Displayable parent = ((UiHost) view).getCurrentDisplayable();
        if (parent == messageList) {
            showMessages();
            return;
        }
        if (parent instanceof FileListScreen) {
            ((FileListScreen) parent).refresh();
        }
        MainCanvas.switchScreen(parent);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (state == 77 && !(d instanceof VideoCanvas)) {
            // The viewfinder set state 77 when it opened; it is closed, or failed to open.
            state = 11;
        }
        if (c == alertCancelCommand) {
            // the busy alert: the running transfer stops and the screen under the alert comes back
            Sensor.transferSession.setCancelled(true);
            MainCanvas.switchScreen(MainCanvas.getDefaultScreen());
            return;
        }
        if (d == home) {
            if (c == openCommand) {
                int row = home.getMenuIndex();
                if (row == 0) {
                    showOwnFolio();
                } else if (row == 3) {
                    showMessages();
                } else {
                    showCollection(row == 1 ? CollectionList.getCollections() : CollectionList.getPendingCollections());
                }
            }
            return;
        }
        if (d == collectionList) {
            collectionCommand(c);
            return;
        }
        if (d == messageList) {
            messageCommand(c);
            return;
        }
        if (c == closeCommand && d instanceof ItemListCanvas && ((ItemListCanvas) d).dirty) {
            // a changed message or guestbook entry goes back as Back takes it
            ((ItemListCanvas) d).commandAction(backCommand, d);
            return;
        }
        if (c == closeCommand) {
            closeView(d);
            return;
        }
        ItemListCanvas target = canvasOf(d);
        if ((c == sendMessageCommand || c == diaryEditorCommand) && target == d) {
            newDraft(c, target, ((UiHost) target.getCurrentDisplayable()).getCurrentPage().getListItem());
            return;
        }
        if (c == detailsCommand && d == messageView) {
            // Send: the message is kept as a draft, then sent to the address it was written to
            keepDraft();
            transfer(messageView, 13, messageView.getItems(), messageView.getBasePath(), message,
                    MessageStore.getField(message, 3), MessageStore.getField(message, 0));
            return;
        }
        if (c == detailsCommand && d == entryView) {
            sendEntry();
            return;
        }
        if ((c == hideCommand || c == forwardCommand) && target == d) {
            // a buddy request, or the own folio and guestbook, to the device whose folio is shown
            transfer(target, c == hideCommand ? 8 : 2,
                    ((UiHost) target.getCurrentDisplayable()).getCurrentPage().getListItem());
            return;
        }
        if (target == d && folioCommand(c, target)) {
            return;
        }
        if (target != null && !ownFolioCommand(c, target, d)) {
            target.commandAction(c, d);
        }
    }

    /**
     * The commands of the own folio in edit mode that the canvas leaves to the controller: Back
     * keeps the edits, the entry editor's cancel, the picture commands, deleting an entry and the
     * frames gallery's commands. Answers whether the command was handled.
     */
    boolean ownFolioCommand(Command c, ItemListCanvas canvas, Displayable d)
    {
        if ((c == backCommand || c == viewCommand) && d == canvas && canvas.getType() == 2 && canvas.isRootPath()) {
            if (canvas.dirty) {
                saveOwnFolio(canvas.getItems());
            }
            if (c == viewCommand) {
                // Done: the own folio in view mode again
                showOwnFolio();
            }
            // Back: the canvas itself goes back
            return c == viewCommand;
        } else if (c == cancelCommand) {
            MainCanvas.switchScreen(canvas.getCurrentDisplayable());
        } else if (c == removeImageCommand) {
            canvas.dispatchAction(10, d);
        } else if (c == addImageCommand || c == replaceImageCommand) {
            canvas.dispatchAction(12, d);
        } else if (c == deleteEntryCommand) {
            canvas.removeItem(canvas.getCurrentPage());
            canvas.setMenuIndex(0);
            canvas.dirty = true;
        } else if (c == fileListBackCommand) {
            MainCanvas.switchScreen(canvas);
        } else if ((c == deleteFileCommand || c == openFileCommand) && d instanceof FileListScreen) {
            galleryCommand(c, (FileListScreen) d, canvas);
        } else {
            return false;
        }
        return true;
    }

    /** The frames gallery's per-file commands: delete the picture, or make it the folio's frame. */
    void galleryCommand(Command c, FileListScreen gallery, ItemListCanvas folio)
    {
        ListItem row = gallery.getCurrentPage().getListItem();
        String path = row.getText();
        if (c == deleteFileCommand) {
            FileStore.deleteFile(path);
            gallery.getItems().removeElement(row);
            gallery.refresh();
            if (gallery.getItems().size() == 0) {
                gallery.removeCommand(deleteFileCommand);
                gallery.removeCommand(openFileCommand);
            }
            return;
        }
        // A built-in frame is kept as its number 0-14; any other picture becomes MyFolio's frame.png.
        Image frame = MediaHelper.loadImage(path, -1, -1);
        folio.setBackground(frame);
        ListItem header = FolioWriter.findElement(folio.getItems(), 0, 33, 0);
        int n = 0;
        while (n < 15 && !path.endsWith("/" + TextResources.get(252 + n))) {
            n++;
        }
        header.setText(n < 15 ? String.valueOf(n) : "frame.png");
        if (n == 15) {
            folio.current = header;
            folio.saveImage(folio, frame, null, SensorConfig.frameWidth, SensorConfig.frameHeight);
        }
        folio.dirty = true;
        MainCanvas.switchScreen(folio);
    }

    /**
     * Keeps the own folio's edits: the pictures settled, the folio and the diary saved, the own
     * name and the folio that the Bluetooth server publishes renewed.
     */
    static void saveOwnFolio(Vector items)
    {
        MediaHelper.cleanupFiles(items, FileStore.getFolderPath(4));
        try {
            FolioWriter.saveFolio(FileStore.getFolderPath(4), items);
            DiaryWriter.save(FileStore.getFolderPath(6), items);
            BluetoothTransfer.setLocalNick(FolioWriter.getFolioTitle(items));
            Sensor.bluetoothServer.publishFolio(Sensor.bluetoothServer.secondaryRecord, items);
        } catch (Exception e) {
            if (e instanceof ErrorCodeException) {
                alerts.showCodedMessage(115, null);
            }
            e.printStackTrace();
        }
    }

    /** A list of devices: the collection or the devices found nearby. */
    void showCollection(Vector rows)
    {
        collectionList = new FileListScreen(home, rows == CollectionList.getCollections() ? 351 : 352, null, 28, 3,
                rows, MediaHelper.getThumbnailSize(0, 0), false);
        collectionList.addCommand(openCommand);
        collectionList.addCommand(deleteFileCommand);
        collectionList.addCommand(backCommand);
        collectionList.setCommandListener(this);
        MainCanvas.switchScreen(collectionList);
    }

    void collectionCommand(Command c)
    {
        Vector rows = collectionList.getItems();
        int index = collectionList.getMenuIndex();
        if (c == backCommand) {
            MainCanvas.switchScreen(home);
        } else if (index < rows.size() && c == openCommand) {
            ListItem row = (ListItem) rows.elementAt(index);
            boolean stored = rows == CollectionList.getCollections();
            ItemListCanvas folio = folioView(row, stored);
            if (stored || BluetoothPeer.indexOfAddress(CollectionList.valueAt(row, 4)) < 0) {
                MainCanvas.switchScreen(folio);
            } else {
                // a device the client has found nearby: its whole folio is fetched, then shown
                transfer(folio, 1, row);
            }
        } else if (index < rows.size() && c == deleteFileCommand && rows == CollectionList.getCollections()) {
            Vector marked = new Vector();
            marked.addElement(new Integer(index));
            CollectionList.deleteCollections(marked, collectionList, null);
            collectionList.refresh();
        }
    }

    /** The folio view of a device's row: its folio and diary from the device's folder. */
    ItemListCanvas folioView(ListItem row, boolean stored)
    {
        String address = CollectionList.valueAt(row, 4);
        String path = FileStore.getCollectionPath(stored || row.hasFlag(ListItem.FLAG_STORED) ? 12 : 11, address);
        Vector items = loadFolio(path, path);
        startLevel = 1;
        ItemListCanvas folio = new ItemListCanvas(CollectionList.valueAt(row, 0), this, stored ? 12 : 14,
                collectionList, items, 2, path, false);
        folio.setCommandListener(this);
        folio.updateCommands(row);
        return folio;
    }

    /**
     * Runs a command with the device of a folio view under the busy alert, whose cancel stops it.
     * A fetched folio (1) is shown once it has come; a sent folio (2) is the own folio and
     * guestbook; a failure is told on the folio view.
     */
    void transfer(ItemListCanvas folio, int command, ListItem row)
    {
        transfer(folio, command, command == 2 ? loadOwnFolio() : null, command == 2 ? FileStore.getFolderPath(4) : null,
                row, CollectionList.valueAt(row, 4), CollectionList.valueAt(row, 0));
    }

    /**
     * Runs a command with a device under the busy alert over the screen, with the rows and folder
     * it sends. A sent message (13) becomes an outbox message and a written guestbook entry (12)
     * closes its view.
     */
    void transfer(final ItemListCanvas folio, final int command, final Vector list, final String basePath,
            final ListItem row, final String address, final String nick)
    {
        // MicroEmulator puts back the screen under its command menu only after the command has
        // run, so the busy alert and the transfer come after the screen changes already queued.
        Display.getDisplay(Sensor.midlet).callSerially(new Runnable() {
            public void run() {
                folio.createAlert(true, 77);
                new Thread() {
                    public void run() {
                        try {
                            Sensor.transferSession.send(command, list, basePath, address, nick);
                            if (command == 1) {
                                MainCanvas.switchScreen(folioView(row, false));
                            } else if (command == 13 || command == 12) {
                                if (command == 13) {
                                    MessageStore.updateStatus(MessageStore.getMessages(false).indexOf(row), 'X', 'O');
                                }
                                closeView(folio);
                            } else {
                                updateFolioCommands(folio, row);
                            }
                        } catch (Exception e) {
                            alerts.showMessage(TextResources.get(459, new String[] {nick, e.getMessage()}), folio);
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * The commands on a folio view that the canvas leaves to the controller: opening a diary
     * entry, storing a found device's folio, blocking and unblocking, ending a buddy relation.
     * Answers whether the command was handled.
     */
    boolean folioCommand(Command c, ItemListCanvas canvas)
    {
        Displayable parent = canvas.getCurrentDisplayable();
        ListItem current = canvas.getType() == 2 && canvas.getCurrentPage() != null
                ? canvas.getCurrentPage().getListItem() : null;
        if (c == openCommand && current != null && current.type == 3) {
            showEntry(canvas, current);
            return true;
        }
        if (c != directCommand && c != blockCommand && c != unblockCommand && c != unhideCommand
                && c != blockInfoCommand && c != blockSenderCommand) {
            return false;
        }
        // The row the command is about: the device's row in its list, the diary entry's author
        // or the address a message came from or is for.
        ListItem row = ((UiHost) parent).getCurrentPage().getListItem();
        String address;
        if (canvas == messageView) {
            address = MessageStore.getField(message, 3);
            row = null;
        } else if (current != null && current.type == 3) {
            address = DiaryWriter.getField(current, 4);
            row = CollectionList.findCollection(null, address);
        } else if (row.type == 3) {
            address = DiaryWriter.getField(row, 4);
            row = CollectionList.findCollection(null, address);
        } else {
            address = CollectionList.valueAt(row, 4);
        }
        if (c == directCommand) {
            String path = FileStore.getCollectionPath(12, address);
            try {
                FileStore.copyDirectory(FileStore.getCollectionPath(11, address), path, true);
                FileStore.deleteRecursive((FileConnection) Connector.open(FileStore.getCollectionPath(11, address)),
                        FileStore.getCollectionPath(11, address), null, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String thumbnail = CollectionList.valueAt(row, 3);
            CollectionList.upsertItem(CollectionList.getCollections(), CollectionList.valueAt(row, 0),
                    CollectionList.valueAt(row, 1), address, CollectionList.valueAt(row, 2),
                    thumbnail == null ? null : path + thumbnail.substring(thumbnail.lastIndexOf('/') + 1));
            row.setFlag(true, ListItem.FLAG_STORED);
            canvas.setBasePath(path);
            canvas.removeCommand(directCommand);
        } else if (c == unhideCommand) {
            CollectionList.updateBuddy(null, address, null, null, null, "0", "0", null);
        } else if (row != null) {
            CollectionList.updateBuddy(CollectionList.valueAt(row, 0), address, CollectionList.valueAt(row, 3),
                    CollectionList.valueAt(row, 2), c == unblockCommand ? "0" : "1", null, null, null);
        } else {
            CollectionList.updateBuddy(null, address, null, null, c == unblockCommand ? "0" : "1", null, null, null);
        }
        CollectionList.saveFile("collection.txt");
        if (canvas == messageView) {
            canvas.updateButtons(MessageStore.getBox(message), c != unblockCommand, message.extra);
        } else if (canvas.getType() == 3 || current != null && current.type == 3) {
            canvas.refreshCommands();
        } else {
            // the row the view was opened from turns the menu too
            ListItem shown = ((UiHost) parent).getCurrentPage().getListItem();
            if (c == unhideCommand) {
                shown.setFlag(false, ListItem.FLAG_BUDDY);
            } else if (c != directCommand) {
                shown.setFlag(c == blockCommand, ListItem.FLAG_BLOCKED);
            }
            updateFolioCommands(canvas, shown);
        }
        return true;
    }

    /** A device's folio view's menu for its row: of Ask to be buddies and End buddies, the one that fits. */
    static void updateFolioCommands(ItemListCanvas folio, ListItem row)
    {
        folio.updateCommands(row);
        folio.removeCommand(row.hasFlag(ListItem.FLAG_BUDDY) ? hideCommand : unhideCommand);
    }

    /** The entry view of a diary entry (type-3 row): its author, text and picture; marked read. */
    void showEntry(ItemListCanvas folio, ListItem entry)
    {
        showView(folio, folio.getMode(), folio.getBasePath(), DiaryWriter.getField(entry, 2),
                DiaryWriter.getField(entry, 0), DiaryWriter.getField(entry, 7), DiaryWriter.getField(entry, 1),
                DiaryWriter.getField(entry, 3)).refreshCommands();
        DiaryWriter.markRead(entry);
        try {
            DiaryWriter.save(folio.getBasePath(), folio.getItems());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A type-3 view, returning to the parent: a header row with the writer's picture, name and
     * time, the text, and the picture when there is one.
     */
    ItemListCanvas showView(Displayable parent, int mode, String basePath, String writerPicture, String name,
            String time, String text, String picture)
    {
        Vector header = new Vector();
        header.addElement(writerPicture);
        header.addElement(name);
        header.addElement(time);
        Vector items = new Vector();
        items.addElement(new ListItem(2, 0, null, header, 0));
        items.addElement(new ListItem(20, 1, text, null, 0));
        if (picture != null) {
            items.addElement(new ListItem(10, 2, picture, null, 0));
        }
        ItemListCanvas view = new ItemListCanvas(null, this, mode, parent, items, 3, basePath, true);
        view.setCommandListener(this);
        MainCanvas.switchScreen(view);
        return view;
    }

    /**
     * A new message (Send message) or guestbook entry (Write in guestbook) to the device of the
     * row, from the own name and picture, with a draft's commands. Its pictures wait in a folder
     * of its own under Temp, an entry's with a copy of the own folio's pictures. A message is
     * stored once it is kept.
     */
    void newDraft(Command c, ItemListCanvas folio, ListItem row)
    {
        String address = CollectionList.valueAt(row, 4);
        String time = MediaHelper.getCurrentTimestamp();
        String path = FileStore.getFolderPath(8) + address + "/";
        String picture = null;
        try {
            if (c == sendMessageCommand) {
                message = MessageStore.fillMessage(null, null, CollectionList.valueAt(row, 0), "", address, time, 'R', 'D');
                FileStore.createFolder(path, true);
                FileStore.clearDirectory(path);
            } else {
                entryFor = row;
                picture = FolioWriter.findElement(loadOwnFolio(), 0, 10, 1).getText();
                FileStore.copyDirectory(FileStore.getFolderPath(4), path, true);
                // the copy of the own picture travels under a name of its own, not the folio's
                FileConnection copy = (FileConnection) Connector.open(path + picture);
                String name = MediaHelper.generateFileName(null);
                copy.rename(name);
                copy.close();
                picture = name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ItemListCanvas view = showView(folio, 11, path, picture, BluetoothTransfer.getLocalNick(), time, "", null);
        if (c == sendMessageCommand) {
            messageView = view;
            view.updateButtons('D', CollectionList.isBlocked(address), message.extra);
        } else {
            // an entry has no block commands: as for a blocked address, with no block toggle
            entryView = view;
            view.updateButtons('D', true, 7);
        }
    }

    /**
     * Keeps the message view's message as a draft: in the messages, with its page in its folder.
     * A new message takes its number, which names its folder, now, and its pictures move there.
     */
    void keepDraft()
    {
        String folder = messageView.getBasePath();
        MediaHelper.cleanupFiles(messageView.getItems(), folder);
        String time = MediaHelper.getCurrentTimestamp();
        int index = MessageStore.getMessages(false).indexOf(message);
        try {
            if (index < 0) {
                message = MessageStore.saveMessage(-1, "", MessageStore.getField(message, 0), "",
                        MessageStore.getField(message, 3), time, 'R', 'D');
                FileStore.copyDirectory(folder, MessageStore.folderPath(message), true);
                folder = MessageStore.folderPath(message);
                messageView.setBasePath(folder);
            } else {
                MessageStore.saveMessage(index, MessageStore.getId(message), MessageStore.getField(message, 0), "",
                        MessageStore.getField(message, 3), time, 'R', 'D');
            }
            MessageStore.save();
            CharHandler.saveMessage(folder, null, null, BluetoothTransfer.getLocalNick(), BluetoothTransfer.localAddress,
                    messageView.getItems());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sends the new guestbook entry: its row, written by the own address, with its pictures. */
    void sendEntry()
    {
        String folder = entryView.getBasePath();
        Vector items = entryView.getItems();
        MediaHelper.cleanupFiles(items, folder);
        Vector entry = new Vector();
        entry.addElement(new ListItem(3, 100000, null, DiaryWriter.createRow(((ListItem) items.elementAt(1)).label,
                MediaHelper.getCurrentTimestamp(), items.size() > 2 ? ((ListItem) items.elementAt(2)).getText() : null,
                BluetoothTransfer.localAddress, null, ((ListItem) items.elementAt(0)).getText(),
                BluetoothTransfer.getLocalNick()), 0));
        transfer(entryView, 12, entry, folder, entryFor, CollectionList.valueAt(entryFor, 4),
                CollectionList.valueAt(entryFor, 0));
    }

    /** The messages, newest first. */
    void showMessages()
    {
        messageList = new FileListScreen(home, 353, null, 28, 3, MessageStore.getMessages(true),
                MediaHelper.getThumbnailSize(0, 0), false);
        messageList.addCommand(openCommand);
        messageList.addCommand(deleteFileCommand);
        messageList.addCommand(deleteAllCommand);
        messageList.addCommand(backCommand);
        messageList.setCommandListener(this);
        MainCanvas.switchScreen(messageList);
    }

    void messageCommand(Command c)
    {
        int index = messageList.getMenuIndex();
        if (c == backCommand) {
            MainCanvas.switchScreen(home);
        } else if (c == deleteAllCommand) {
            Vector all = new Vector();
            for (int i = 0; i < MessageStore.size(); i++) {
                all.addElement(new Integer(i));
            }
            MessageStore.deleteAll(all, null);
            showMessages();
        } else if (index < MessageStore.size() && c == deleteFileCommand) {
            MessageStore.deleteMessage(MessageStore.indexFromEnd(index));
            showMessages();
        } else if (index < MessageStore.size() && c == openCommand) {
            int stored = MessageStore.indexFromEnd(index);
            ListItem message = MessageStore.getMessage(stored);
            MessageStore.updateStatus(stored, 'R', 'X');
            String folder = MessageStore.folderPath(message);
            Vector document = new Vector();
            try {
                StringBuffer sb = FileStore.loadBuffer(folder, "Message.txt", null);
                if (sb != null) {
                    FolioParser.setHandler(new CharHandler(document, 'I'));
                    FolioParser.parse(sb);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FolioParser.reset();
            }
            ListItem picture = FolioWriter.findElement(document, 0, 10, 1);
            this.message = message;
            messageView = showView(messageList, 11, folder, null, MessageStore.getBox(message) == 'I'
                    ? MessageStore.getField(message, 0) : BluetoothTransfer.getLocalNick(),
                    MessageStore.getField(message, 2), CharHandler.getText(document), picture == null ? null : picture.label);
            messageView.updateButtons(MessageStore.getBox(message),
                    CollectionList.isBlocked(MessageStore.getField(message, 3)), message.extra);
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
