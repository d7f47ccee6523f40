package com.nokia.mid.appl.sensor;

import static com.nokia.mid.appl.sensor.SensorMidletTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

import unnamed.BluetoothPeer;
import unnamed.BluetoothTransfer;
import unnamed.CollectionList;
import unnamed.DiaryWriter;
import unnamed.FileListScreen;
import unnamed.FileStore;
import unnamed.FolioWriter;
import unnamed.ItemListCanvas;
import unnamed.ListItem;
import unnamed.MainCanvas;
import unnamed.MessageStore;
import unnamed.TransferSession;

/** The sending side: the program is the client; a second phone in this JVM serves as the program's server does. */
public class TransferSessionTest
{
    static volatile String peerAddress;
    static Peer peer;
    /** The second phone's answer to a buddy request: 2 accept, 0 none yet. */
    static int answer;
    /** The second phone closes each connection at once, as a busy or blocking server does. */
    static boolean refuse;
    /** The second phone has had a buddy request. */
    static volatile boolean asked;
    /** The status of what the second phone received last. */
    static volatile int received;

    static class Peer extends TransferSession
    {
        Peer()
        {
            super(new SensorMidlet() {
                public void notifyStatus(String nick, String addr, String message, Object payload, int status) {
                    asked = status == 16;
                    if (asked && answer > 0) {
                        peer.setBuddyAnswer(answer);
                    }
                }
            });
        }

        /** The receiving side on one connection, as ReceiveWorker runs it. */
        void serve(L2CAPConnection connection) throws Exception
        {
            Field client = BluetoothTransfer.class.getDeclaredField("remoteAddress");
            client.setAccessible(true);
            client.set(this, BluetoothServerTest.program);
            openInput(connection);
            openOutput(connection);
            handshake(false, false);
            received = ((Integer) receiveMessage(false).elementAt(0)).intValue();
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        BluetoothServerTest.startPhones();
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                peer = new Peer();
                L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:"
                        + SensorConfig.serviceUuid + ";ReceiveMTU=628;TransmitMTU=628");
                peerAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
                while (true) {
                    L2CAPConnection connection = notifier.acceptAndOpen();
                    // the phones share the statics: what the second one sends carries its own address
                    String own = BluetoothTransfer.localAddress;
                    BluetoothTransfer.localAddress = peerAddress;
                    try {
                        if (!refuse) {
                            peer.serve(connection);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BluetoothTransfer.localAddress = own;
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        until(() -> peerAddress != null);
        // the program's client finds it (again if the poller's inquiry was running), and lists it
        for (int i = 0; i < 60 && BluetoothPeer.indexOfAddress(peerAddress) < 0; i++) {
            Sensor.transferSession.search();
            Thread.sleep(1000);
        }
        SensorMidlet.listFolio("Peer", peerAddress, null);
    }

    @After
    public void messagesGone() throws Exception
    {
        until(() -> !(MainCanvas.getCurrentScreen() instanceof Alert));
    }

    /** Opens the device among the devices found nearby; its folio is fetched and shown. */
    static ItemListCanvas openFound() throws Exception
    {
        return openRow((FileListScreen) open(2), CollectionList.getPendingCollections().indexOf(
                CollectionList.findCollection(CollectionList.getPendingCollections(), peerAddress)));
    }

    static String failed(String reason)
    {
        return TextResources.get(459, new String[] {BluetoothTransfer.getLocalNick(), reason});
    }

    @Test
    public void foundFolioIsFetchedAndOpened() throws Exception
    {
        ItemListCanvas folio = openFound();
        assertEquals(14, folio.getMode());
        // the diary comes with the fetch, not with the record
        assertTrue(new File(root, "Collection/tmp_" + peerAddress + "/Diary.txt").isFile());
    }

    @Test
    public void acceptedBuddyRequestSetsTheBuddyFlag() throws Exception
    {
        ItemListCanvas folio = openFound();
        answer = 2;
        controller.commandAction(AppController.hideCommand, folio);
        shown(TextResources.get(453, new String[] {BluetoothTransfer.getLocalNick()}));
        assertTrue(CollectionList.isBuddy(peerAddress));
        assertTrue(CollectionList.findCollection(CollectionList.getPendingCollections(), peerAddress)
                .hasFlag(ListItem.FLAG_BUDDY));
        until(() -> offers(folio, AppController.unhideCommand) && !offers(folio, AppController.hideCommand));
        // the second phone, sharing the program's lists, does not hold the program as a buddy: the next
        // exchange would end the relation
        CollectionList.updateBuddy(null, peerAddress, null, null, null, "0", "0", null);
    }

    @Test
    public void ownFolioIsSent() throws Exception
    {
        ItemListCanvas folio = openFound();
        received = -1;
        controller.commandAction(AppController.forwardCommand, folio);
        shown(TextResources.get(460, new String[] {BluetoothTransfer.getLocalNick()}));
        // stored as a received folio
        until(() -> received == 11);
    }

    /** Writes a text in the view that the command opens on the device's folio, sends it, and waits for the word. */
    static void writeAndSend(Command c, int sentText) throws Exception
    {
        ItemListCanvas folio = openFound();
        controller.commandAction(c, folio);
        ItemListCanvas view = (ItemListCanvas) next(folio, ItemListCanvas.class);
        OwnFolioTest.editText(view, "Hello", true);
        received = -1;
        controller.commandAction(AppController.detailsCommand, view);
        shown(TextResources.get(sentText, new String[] {BluetoothTransfer.getLocalNick()}));
    }

    @Test
    public void messageIsWrittenAndSent() throws Exception
    {
        writeAndSend(AppController.sendMessageCommand, 461);
        // stored as a received message; the sent one is in the outbox
        until(() -> received == 9);
        until(() -> MessageStore.getBox(controller.message) == 'O');
        // the second phone shares the messages: its inbox message keeps the time it came
        assertTrue(MessageStore.getField(MessageStore.getMessage(MessageStore.size() - 1), 2).matches("\\d{4}-.*"));
    }

    @Test
    public void guestbookEntryIsWrittenAndSent() throws Exception
    {
        writeAndSend(AppController.diaryEditorCommand, 462);
        // added to the guestbook
        until(() -> received == 23);
        // the writer's picture, the own folio's, comes under a name of its own and leaves the folio's picture be
        Vector diary = new Vector();
        DiaryWriter.load(FileStore.getFolderPath(6), diary);
        String own = FolioWriter.findElement(AppController.loadOwnFolio(), 0, 10, 1).getText();
        String writer = DiaryWriter.getField((ListItem) diary.lastElement(), 2);
        assertNotEquals(own, writer);
        assertArrayEquals(Files.readAllBytes(new File(root, "MyFolio/" + own).toPath()),
                Files.readAllBytes(new File(root, "MyFolio/" + writer).toPath()));
    }

    @Test
    public void busyAlertsCancelStopsTheTransfer() throws Exception
    {
        ItemListCanvas folio = openFound();
        answer = 0;
        asked = false;
        controller.commandAction(AppController.hideCommand, folio);
        shown(TextResources.get(77));
        // cancelled while the transfer waits for the answer
        until(() -> asked);
        controller.commandAction(AppController.alertCancelCommand, MainCanvas.getCurrentScreen());
        until(() -> MainCanvas.getCurrentScreen() == folio);
        peer.setBuddyAnswer(2);
        shown(failed("Transfer canceled"));
    }

    @Test
    public void dataThatFillsItsLastPacketArrivesWhole() throws Exception
    {
        BluetoothTransfer transfer = new BluetoothTransfer(null);
        Field client = BluetoothTransfer.class.getDeclaredField("remoteAddress");
        client.setAccessible(true);
        client.set(transfer, peerAddress);
        BluetoothServerTest.Loop link = new BluetoothServerTest.Loop();
        transfer.openOutput(link);
        transfer.openInput(link);
        transfer.sendData(new byte[1200], 270530947, 4, false, true);
        assertEquals(1200, transfer.receiveData(270530947, false, true).length);
    }

    @Test
    public void refusedTransferIsTold() throws Exception
    {
        ItemListCanvas folio = openFound();
        refuse = true;
        controller.commandAction(AppController.hideCommand, folio);
        until(() -> MainCanvas.getCurrentScreen() instanceof Alert
                && ((Alert) MainCanvas.getCurrentScreen()).getString().startsWith(failed("")));
        refuse = false;
    }
}
