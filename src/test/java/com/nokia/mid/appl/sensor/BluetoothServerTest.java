package com.nokia.mid.appl.sensor;

import static com.nokia.mid.appl.sensor.SensorMidletTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import unnamed.BluetoothPeer;
import unnamed.BluetoothTransfer;
import unnamed.CollectionList;
import unnamed.DiaryWriter;
import unnamed.FileStore;
import unnamed.FolioWriter;
import unnamed.ItemListCanvas;
import unnamed.L2capInputStream;
import unnamed.ListItem;
import unnamed.MainCanvas;
import unnamed.MessageStore;
import unnamed.TransferSession;

/** The receiving side: a second phone in this JVM plays the other program's client with a TransferSession. */
public class BluetoothServerTest
{
    static String program;
    static String peerAddress;

    @BeforeClass
    public static void start() throws Exception
    {
        startPhones();
    }

    /** The program on the first emulated device; runNewEmulatorStack's thread is a second one. */
    static void startPhones() throws Exception
    {
        startProgram();
        BlueCoveImpl.useThreadLocalBluetoothStack();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        program = LocalDevice.getLocalDevice().getBluetoothAddress();
    }

    /** No message is left on the screen for the next test. */
    @After
    public void messagesGone() throws Exception
    {
        until(() -> !(MainCanvas.getCurrentScreen() instanceof Alert));
    }

    interface Job
    {
        Object run(TransferSession peer, String address) throws Exception;
    }

    /** Runs a job on a second phone, whose session knows the program's service; answers the job's result or exception. */
    static Object peer(final Job job) throws Exception
    {
        final Object[] result = new Object[1];
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            String own = BluetoothTransfer.localAddress;
            try {
                // the phones share the statics: what the second one sends carries its own address
                BluetoothTransfer.localAddress = peerAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
                TransferSession peer = new TransferSession(new SensorMidlet() {
                    public void notifyStatus(String nick, String addr, String message, Object payload, int status) {
                    }
                });
                if (BluetoothPeer.indexOfAddress(program) < 0) {
                    peer.search();
                }
                result[0] = job.run(peer, peerAddress);
            } catch (Throwable e) {
                result[0] = e;
            } finally {
                BluetoothTransfer.localAddress = own;
            }
        }).join();
        return result[0];
    }

    /** A connection that gives back, packet by packet, what is sent on it. */
    static class Loop implements L2CAPConnection
    {
        Vector packets = new Vector();

        public int getTransmitMTU() { return 628; }
        public int getReceiveMTU() { return 628; }
        public boolean ready() { return !packets.isEmpty(); }
        public void close() { }
        public void send(byte[] data) { packets.addElement(data); }

        public int receive(byte[] buffer) throws IOException
        {
            if (packets.isEmpty()) {
                throw new IOException("no packet");
            }
            byte[] data = (byte[]) packets.elementAt(0);
            packets.removeElementAt(0);
            System.arraycopy(data, 0, buffer, 0, Math.min(data.length, buffer.length));
            return Math.min(data.length, buffer.length);
        }
    }

    static Object send(int command, Vector list) throws Exception
    {
        // the program refuses a connection while its server or session is still busy with the last one
        until(() -> !Sensor.bluetoothServer.requestSuspend(-1) && !Sensor.transferSession.requestSuspend(-1));
        return peer((peer, address) -> new Integer(peer.send(command, list, FileStore.getFolderPath(4), program, "Peer")));
    }

    @Test
    public void anotherPhoneFindsTheServiceAndReadsTheFolio() throws Exception
    {
        FolioWriter.saveFolio(FileStore.getFolderPath(4), AppController.loadOwnFolio());
        // a picture above 32767 bytes, within the folder's 60000
        File big = new File(root, "MyFolio/big.png");
        Files.write(big.toPath(), new byte[40000]);
        try {
            Sensor.bluetoothServer.publishFolio(Sensor.bluetoothServer.secondaryRecord, null);
        } finally {
            big.delete();
        }
        peer((peer, address) -> {
            peer.search();
            return null;
        });
        Sensor.bluetoothServer.publishFolio(Sensor.bluetoothServer.secondaryRecord, null);
        assertEquals(40000, new File(root, "Collection/tmp_" + program + "/big.png").length());
        assertArrayEquals(Files.readAllBytes(new File(root, "MyFolio/frame.png").toPath()),
                Files.readAllBytes(new File(root, "Collection/tmp_" + program + "/frame.png").toPath()));
        Vector folio = new Vector();
        FolioWriter.loadFolio(FileStore.getCollectionPath(11, program), folio);
        assertEquals(TextResources.get(235), FolioWriter.getFolioTitle(folio));
        assertTrue(CollectionList.findCollection(CollectionList.getPendingCollections(), program) != null);
    }

    @Test
    public void l2capStreamReadsAPacketInPieces() throws Exception
    {
        Loop link = new Loop();
        link.send(new byte[] {1, 2, 3});
        L2capInputStream in = new L2capInputStream(link);
        byte[] b = new byte[4];
        assertEquals(1, in.read());
        assertEquals(1, in.read(b, 2, 1));
        assertEquals(3, in.read());
        assertArrayEquals(new byte[] {0, 0, 2, 0}, b);
    }

    @Test
    public void folioIsStoredAndItsSenderListed() throws Exception
    {
        assertEquals(new Integer(12), send(2, AppController.loadOwnFolio()));
        assertTrue(new File(root, "Collection/tmp_" + peerAddress + "/Folio.txt").isFile());
        until(() -> CollectionList.findCollection(CollectionList.getPendingCollections(), peerAddress) != null);
        shown(TextResources.get(455, new String[] {BluetoothTransfer.getLocalNick()}));
    }

    @Test
    public void messageIsStoredUntilTheInboxIsFull() throws Exception
    {
        Vector message = new Vector();
        message.addElement(new ListItem(31, 1, "Hello", null, 0));
        message.addElement(new ListItem(20, 1, "How are you?", null, 0));
        assertEquals(new Integer(10), send(13, message));
        until(() -> MessageStore.size() == 1);
        assertTrue(new File(root, "Messages/" + MessageStore.getId(MessageStore.getMessage(0)) + "/Message.txt").isFile());
        assertTrue(new File(root, "Messages/messages.txt").isFile());
        shown(TextResources.get(456, new String[] {BluetoothTransfer.getLocalNick()}));

        while (MessageStore.size() < 25) {
            MessageStore.saveMessage(-1, "", "", "", "", "", 'R', 'I');
        }
        assertTrue(send(13, message) instanceof IOException);
        assertEquals(25, MessageStore.size());
    }

    @Test
    public void diaryEntryShowsOnTheOwnFolioUntilTheDiaryIsFull() throws Exception
    {
        ItemListCanvas folio = (ItemListCanvas) open(0);
        Vector entry = new Vector();
        entry.addElement(new ListItem(3, 100000, null, DiaryWriter.createRow("Nice folio", "01.12.2026 10:00", null,
                "0B1000000099", "0B1000000099", null, "Peer"), 0));
        assertEquals(new Integer(22), send(12, entry));
        // the entry is shown after the answer has gone back
        until(() -> ((ListItem) folio.getItems().lastElement()).type == 3);
        assertEquals("Nice folio", DiaryWriter.getField((ListItem) folio.getItems().lastElement(), 1));
        assertEquals(1, DiaryWriter.getEntryCount());
        shown(TextResources.get(457, new String[] {"Peer"}));
        assertTrue(FileStore.loadBuffer(FileStore.getFolderPath(6), "Diary.txt", null).toString().contains("Nice folio"));

        DiaryWriter.setEntryCount(15);
        assertTrue(send(12, entry) instanceof IOException);
        DiaryWriter.setEntryCount(1);
        // a picture that takes the folio past 59000 bytes
        Files.write(new File(root, "MyFolio/big.png").toPath(), new byte[60000]);
        ((ListItem) entry.elementAt(0)).getValues().setElementAt("big.png", 3);
        assertTrue(send(12, entry) instanceof Exception);
        new File(root, "MyFolio/big.png").delete();
        assertEquals(1, DiaryWriter.getEntryCount());

        // an entry that comes while the first is open over the folio is listed there and kept by the next save
        for (int i = 0; i < 5; i++) {
            folio.dispatchAction(4, folio);
        }
        controller.commandAction(AppController.openCommand, folio);
        ItemListCanvas view = (ItemListCanvas) next(folio, ItemListCanvas.class);
        entry.setElementAt(new ListItem(3, 100000, null, DiaryWriter.createRow("Sunny day", "02.12.2026 10:00", null,
                "0B1000000099", "0B1000000099", null, "Peer"), 0), 0);
        assertEquals(new Integer(22), send(12, entry));
        shown(TextResources.get(457, new String[] {"Peer"}));
        settled(view);
        controller.commandAction(AppController.backCommand, view);
        next(view, ItemListCanvas.class);
        folio.dispatchAction(1, folio);
        controller.commandAction(AppController.openCommand, folio);
        assertEquals("Sunny day", ((ListItem) ((ItemListCanvas) next(folio, ItemListCanvas.class)).getItems().elementAt(1)).label);
        String diary = FileStore.loadBuffer(FileStore.getFolderPath(6), "Diary.txt", null).toString();
        assertTrue(diary.contains("Nice folio") && diary.contains("Sunny day"));
    }

    @Test
    public void downloadIsAnsweredWithTheOwnFolioAndDiary() throws Exception
    {
        assertEquals(new Integer(11), send(1, null));
        assertTrue(new File(root, "Collection/tmp_" + program + "/Diary.txt").isFile());
    }

    @Test
    public void buddyRequestIsAskedAndTheAnswerGoesBack() throws Exception
    {
        Object[] answer = new Object[1];
        Thread request = new Thread(() -> {
            try {
                answer[0] = send(8, null);
            } catch (Exception e) {
                answer[0] = e;
            }
        });
        request.start();
        shown(TextResources.get(452, new String[] {BluetoothTransfer.getLocalNick()}));
        Sensor.midlet.commandAction(SensorMidlet.acceptCommand, MainCanvas.getCurrentScreen());
        request.join();
        assertEquals(new Integer(17), answer[0]);
        shown(TextResources.get(453, new String[] {BluetoothTransfer.getLocalNick()}));
        assertTrue(CollectionList.isBuddy(peerAddress));
    }

    @Test
    public void blockedSenderIsRefusedAndNothingIsStored() throws Exception
    {
        Object status = peer((peer, address) -> {
            CollectionList.updateBuddy(null, address, null, null, "1", null, null, null);
            return new Integer(peer.send(2, AppController.loadOwnFolio(), FileStore.getFolderPath(4), program, "Peer"));
        });
        assertTrue(status instanceof IOException);
        assertFalse(new File(root, "Collection/tmp_" + peerAddress).exists());
    }
}
