package com.nokia.mid.appl.sensor;

import static com.nokia.mid.appl.sensor.SensorMidletTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CharHandler;
import unnamed.CollectionList;
import unnamed.DiaryWriter;
import unnamed.FileListScreen;
import unnamed.FileStore;
import unnamed.ItemListCanvas;
import unnamed.ListItem;
import unnamed.ListItemView;
import unnamed.MediaHelper;
import unnamed.MessageStore;

/** The collection, the devices found nearby, the messages and the diary entries, from the first screen. */
public class ListsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        startProgram();
    }

    static FileListScreen openFromHome(int row) throws Exception
    {
        return (FileListScreen) open(row);
    }

    /** Lists the device as the only one found nearby: the list's focus starts on its first row. */
    static ListItem onlyDeviceNearby(String name, String address)
    {
        CollectionList.getPendingCollections().removeAllElements();
        return CollectionList.upsertItem(CollectionList.getPendingCollections(), name, "", address,
                MediaHelper.getCurrentTimestamp(), null);
    }

    @Test
    public void foundDeviceIsStoredBlockedAndDeleted() throws Exception
    {
        String address = "00000000B0B0";
        new File(root, "Collection/tmp_" + address).mkdirs();
        Files.write(new File(root, "Collection/tmp_" + address + "/face.png").toPath(), new byte[] {1});
        CollectionList.upsertItem(CollectionList.getPendingCollections(), "Bob", "hello", address,
                MediaHelper.getCurrentTimestamp(), FileStore.getCollectionPath(11, address) + "face.png");

        FileListScreen nearby = openFromHome(2);
        ItemListCanvas folio = openRow(nearby, 0);
        assertEquals(14, folio.getMode());
        controller.commandAction(AppController.directCommand, folio);
        assertTrue(new File(root, "Collection/" + address + "/face.png").isFile());
        assertFalse(new File(root, "Collection/tmp_" + address).exists());
        assertTrue(CollectionList.getPendingCollection(0).hasFlag(ListItem.FLAG_STORED));
        assertEquals(FileStore.getCollectionPath(12, address) + "face.png",
                CollectionList.valueAt(CollectionList.findCollection(null, address), 3));

        folio = openRow(openFromHome(1), 0);
        assertEquals(12, folio.getMode());
        controller.commandAction(AppController.blockCommand, folio);
        assertTrue(CollectionList.isBlocked(address));
        controller.commandAction(AppController.unblockCommand, folio);
        assertFalse(CollectionList.isBlocked(address));
        controller.commandAction(AppController.blockCommand, folio);
        controller.commandAction(AppController.closeCommand, folio);
        FileListScreen collection = (FileListScreen) next(folio, FileListScreen.class);
        assertEquals(controller.collectionList, collection);

        // saved, and read back the way the next start reads it
        CollectionList.clearCollections();
        CollectionList.clearBuddies();
        CollectionList.loadFile("collection.txt");
        assertTrue(CollectionList.isBlocked(address));
        assertEquals("Bob", CollectionList.valueAt(CollectionList.getCollection(0), 0));

        collection = openFromHome(1);
        collection.setMenuIndex(0);
        controller.commandAction(AppController.deleteFileCommand, collection);
        assertEquals(0, CollectionList.getCollectionCount());
        assertFalse(new File(root, "Collection/" + address).exists());
    }

    @Test
    public void blockAndEndBuddiesTurnTheFoundDevicesMenu() throws Exception
    {
        String address = "00000000E0E0";
        ListItem row = onlyDeviceNearby("Eve", address);
        row.setFlag(true, ListItem.FLAG_BUDDY);
        ItemListCanvas folio = openRow(openFromHome(2), 0);
        assertTrue(offers(folio, AppController.unhideCommand));
        assertFalse(offers(folio, AppController.hideCommand));
        controller.commandAction(AppController.unhideCommand, folio);
        assertTrue(offers(folio, AppController.hideCommand));
        assertFalse(offers(folio, AppController.unhideCommand));

        controller.commandAction(AppController.blockCommand, folio);
        assertTrue(CollectionList.isBlocked(address));
        assertTrue(offers(folio, AppController.unblockCommand));
        assertFalse(offers(folio, AppController.blockCommand));
        controller.commandAction(AppController.unblockCommand, folio);
        assertTrue(offers(folio, AppController.blockCommand));
        assertFalse(offers(folio, AppController.unblockCommand));
        CollectionList.getPendingCollections().removeElement(row);
    }

    @Test
    public void changedMessageIsKeptAsDraftByBack() throws Exception
    {
        String address = "00000000F0F0";
        ListItem row = onlyDeviceNearby("Fay", address);
        ItemListCanvas folio = openRow(openFromHome(2), 0);
        controller.commandAction(AppController.sendMessageCommand, folio);
        ItemListCanvas view = (ItemListCanvas) next(folio, ItemListCanvas.class);
        // Back with no change keeps nothing
        int messages = MessageStore.size();
        controller.commandAction(AppController.closeCommand, view);
        next(view, ItemListCanvas.class);
        assertEquals(messages, MessageStore.size());

        controller.commandAction(AppController.sendMessageCommand, folio);
        view = (ItemListCanvas) next(folio, ItemListCanvas.class);
        OwnFolioTest.editText(view, "See you", true);
        controller.commandAction(AppController.closeCommand, view);
        assertEquals(folio, next(view, ItemListCanvas.class));
        ListItem draft = MessageStore.getMessage(messages);
        assertEquals('D', MessageStore.getBox(draft));
        assertEquals(address, MessageStore.getField(draft, 3));

        // opened again from the messages list, edited and kept in the same place
        view = openRow(openFromHome(3), 0);
        assertEquals("See you", ((ListItem) view.getItems().elementAt(1)).label);
        assertTrue(offers(view, AppController.detailsCommand));
        OwnFolioTest.editText(view, "See you soon", true);
        controller.commandAction(AppController.closeCommand, view);
        next(view, FileListScreen.class);
        assertEquals(messages + 1, MessageStore.size());
        assertTrue(FileStore.loadBuffer(MessageStore.folderPath(draft), "Message.txt", null).toString()
                .contains("See you soon"));

        view = openRow(openFromHome(3), 0);
        controller.commandAction(AppController.blockSenderCommand, view);
        assertTrue(CollectionList.isBlocked(address));
        assertFalse(offers(view, AppController.blockSenderCommand));
        CollectionList.getPendingCollections().removeElement(row);
    }

    @Test
    public void messageOpensMarkedReadAndIsDeleted() throws Exception
    {
        // fields: 0 sender's name, 1 title, 2 date, 3 sender's address
        ListItem message = MessageStore.saveMessage(-1, "", "Ann", "Hi", "00000000A0A0",
                MediaHelper.getCurrentTimestamp(), 'U', 'I');
        MessageStore.save();
        Vector rows = new Vector();
        rows.addElement(new ListItem(20, 1, "Hi there", null, 0));
        CharHandler.saveMessage(MessageStore.folderPath(message), null, null, "Ann", "00000000A0A0", rows);

        FileListScreen messages = openFromHome(3);
        assertEquals(1, messages.size());
        ItemListCanvas view = openRow(messages, 0);
        assertEquals("Hi there", ((ListItem) view.getItems().elementAt(1)).label);
        assertEquals('R', MessageStore.getStatus(MessageStore.getMessage(0)));
        controller.commandAction(AppController.blockInfoCommand, view);
        assertTrue(CollectionList.isBlocked("00000000A0A0"));

        controller.commandAction(AppController.deleteAllCommand, openFromHome(3));
        assertEquals(0, MessageStore.size());
        assertFalse(new File(root, "Messages/" + MessageStore.getId(message)).exists());
    }

    @Test
    public void fieldsLeftEmptyAreReadBackEmpty() throws Exception
    {
        // a collection item with no text or picture after one that has them
        Vector collection = CollectionList.getCollections();
        int items = collection.size();
        CollectionList.upsertItem(collection, "Gil", "hello", "00000000D0D0", "", "g.png");
        CollectionList.upsertItem(collection, "Hal", null, "00000000D0D1", "", null);
        CollectionList.saveFile("collection.txt");
        collection.removeAllElements();
        CollectionList.loadFile("collection.txt");
        assertEquals("", CollectionList.valueAt(CollectionList.getCollection(items + 1), 1));
        assertNull(CollectionList.valueAt(CollectionList.getCollection(items + 1), 3));
        collection.setSize(items);
        CollectionList.saveFile("collection.txt");

        // a message with no sender's address after one that has it
        int messages = MessageStore.size();
        MessageStore.saveMessage(-1, "", "Gil", "Hi", "00000000D0D0", MediaHelper.getCurrentTimestamp(), 'U', 'I');
        MessageStore.saveMessage(-1, "", "Hal", "Hi", null, MediaHelper.getCurrentTimestamp(), 'U', 'I');
        MessageStore.save();
        MessageStore.load();
        assertNull(MessageStore.getField(MessageStore.getMessage(messages + 1), 3));
        MessageStore.deleteMessage(messages + 1);
        MessageStore.deleteMessage(messages);
    }

    @Test
    public void storedFolioWithEmptyTextIsDrawnAfterRestart() throws Exception
    {
        Vector collection = CollectionList.getCollections();
        int items = collection.size();
        CollectionList.upsertItem(collection, "Ida", "", "00000000D0D2", MediaHelper.getCurrentTimestamp(), null);
        CollectionList.saveFile("collection.txt");
        collection.removeAllElements();
        CollectionList.loadFile("collection.txt");
        ((ListItemView) openFromHome(1).get(items)).paint(Image.createImage(240, 60).getGraphics(), 240, 60);
        collection.setSize(items);
        CollectionList.saveFile("collection.txt");
    }

    @Test
    public void diaryEntryOpensInEntryViewAndIsMarkedRead() throws Exception
    {
        Vector own = AppController.loadOwnFolio();
        ListItem entry = new ListItem(3, 100000, null,
                DiaryWriter.createRow("Nice folio", MediaHelper.getCurrentTimestamp(), null, "00000000C0C0", null,
                        null, "Cid"), 0);
        own.addElement(entry);
        // a heading row after the entry is no entry of the diary
        own.addElement(DiaryWriter.createHeader(own));
        DiaryWriter.save(FileStore.getFolderPath(6), own);
        DiaryWriter.setEntryCount(1);

        ItemListCanvas folio = (ItemListCanvas) open(0);
        for (int i = 0; i < 5; i++) {
            folio.dispatchAction(4, folio);
        }
        controller.commandAction(AppController.openCommand, folio);
        ItemListCanvas view = (ItemListCanvas) next(folio, ItemListCanvas.class);
        assertEquals(3, view.getType());
        assertEquals("Nice folio", ((ListItem) view.getItems().elementAt(1)).label);
        Vector saved = new Vector();
        DiaryWriter.load(FileStore.getFolderPath(6), saved);
        assertNotNull(saved.elementAt(0));
        assertEquals("1", DiaryWriter.getField((ListItem) saved.elementAt(0), 8));
    }
}
