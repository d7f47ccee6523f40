package com.nokia.mid.appl.sensor;

import static com.nokia.mid.appl.sensor.SensorMidletTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BluetoothTransfer;
import unnamed.FileListScreen;
import unnamed.FolioWriter;
import unnamed.ItemListCanvas;
import unnamed.ListItem;
import unnamed.MainCanvas;
import unnamed.MediaHelper;

/** The own folio: view and edit, from the first screen. */
public class OwnFolioTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        startProgram();
    }

    static void key(ItemListCanvas canvas, int gameAction)
    {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /** The folio in edit mode (Edit folio). */
    static ItemListCanvas editFolio() throws Exception
    {
        ItemListCanvas folio = (ItemListCanvas) open(0);
        controller.commandAction(AppController.copyFolderCommand, folio);
        return folio;
    }

    static TextBox box;

    /** Edits the current row's text in its TextBox and applies it (Save) or not (Cancel). */
    static TextBox editText(ItemListCanvas canvas, String text, boolean save) throws Exception
    {
        controller.commandAction(AppController.editCommand, canvas);
        box = (TextBox) next(box, TextBox.class);
        box.setString(text);
        canvas.commandAction(save ? AppController.saveTextCommand : AppController.cancelCommand, box);
        return box;
    }

    @Test
    public void levelsEndWithTheDiary() throws Exception
    {
        ItemListCanvas folio = (ItemListCanvas) open(0);
        for (int level = 2; level <= 4; level++) {
            key(folio, Canvas.RIGHT);
            assertEquals(level, folio.getLevel());
        }
        assertEquals(4, folio.maxLevel);
        assertEquals(TextResources.get(131), ((ListItem) folio.getCurrentPage()).label);
        key(folio, Canvas.LEFT);
        controller.commandAction(AppController.copyFolderCommand, folio);
        key(folio, Canvas.DOWN);
        key(folio, Canvas.DOWN);
        assertEquals(2, folio.cursor);
        key(folio, Canvas.UP);
        assertEquals(1, folio.cursor);
    }

    @Test
    public void doneKeepsTheEditsAndShowsTheViewMode() throws Exception
    {
        ItemListCanvas folio = editFolio();
        assertTrue(offers(folio, AppController.viewCommand));
        editText(folio, "Zed", true);
        controller.commandAction(AppController.viewCommand, folio);
        ItemListCanvas view = (ItemListCanvas) next(folio, ItemListCanvas.class);
        assertFalse(view.isReadOnly());
        assertTrue(offers(view, AppController.copyFolderCommand));
        assertFalse(offers(view, AppController.viewCommand));
        assertEquals("Zed", FolioWriter.getFolioTitle(AppController.loadOwnFolio()));
    }

    @Test
    public void editsAreKeptAndPublished() throws Exception
    {
        ItemListCanvas folio = editFolio();
        assertTrue(folio.isReadOnly());
        assertTrue(new File(root, "MyFolio.bak/frame.png").isFile());

        editText(folio, "", true);
        assertEquals(TextResources.get(235), FolioWriter.getFolioTitle(folio.getItems()));
        assertEquals(20, editText(folio, "Anna Maria Lindgren", true).getMaxSize());
        editText(folio, "Bob", false);
        assertEquals("Anna Maria Lindgren", FolioWriter.getFolioTitle(folio.getItems()));
        key(folio, Canvas.DOWN);
        assertEquals(127, editText(folio, "", true).getMaxSize());

        key(folio, Canvas.RIGHT);
        controller.commandAction(AppController.addEntryCommand, folio);
        controller.commandAction(AppController.editCommand, folio);
        ItemListCanvas editor = (ItemListCanvas) next(folio, ItemListCanvas.class);
        assertEquals(4, editor.getType());
        editText(editor, "Holidays", true);
        controller.commandAction(AppController.saveSummaryCommand, editor);
        assertEquals("Holidays", ((ListItem) folio.getCurrentPage()).values.elementAt(1));

        key(folio, Canvas.DOWN);
        controller.commandAction(AppController.editCommand, folio);
        editor = (ItemListCanvas) next(folio, ItemListCanvas.class);
        editText(editor, "Changed", true);
        controller.commandAction(AppController.cancelCommand, editor);
        assertEquals(folio, next(editor, ItemListCanvas.class));
        ListItem group = (ListItem) folio.getCurrentPage();
        assertEquals(TextResources.get(14), group.values.elementAt(1));
        controller.commandAction(AppController.deleteEntryCommand, folio);
        assertFalse(folio.getItems().contains(group));

        int open = openFiles();
        controller.commandAction(AppController.backCommand, folio);
        assertEquals(controller.home, next(folio, FileListScreen.class));
        assertEquals(open, openFiles());
        Vector saved = AppController.loadOwnFolio();
        assertEquals("Anna Maria Lindgren", FolioWriter.getFolioTitle(saved));
        assertEquals("Holidays", FolioWriter.findElement(saved, 0, 21, 2).values.elementAt(1));
        assertEquals(4, FolioWriter.findElement(saved, 0, 32, 4).index);
        assertTrue(new File(root, "MyFolio/Diary.txt").isFile());
        assertEquals("Anna Maria Lindgren", BluetoothTransfer.getLocalNick());
        Enumeration files = (Enumeration) Sensor.bluetoothServer.secondaryRecord.getAttributeValue(17476).getValue();
        boolean published = false;
        while (files.hasMoreElements()) {
            published |= "Folio.txt".equals(((DataElement) files.nextElement()).getValue());
        }
        assertTrue(published);
    }

    @Test(timeout = 30000)
    public void textEndingInANewlineIsWrapped() throws Exception
    {
        assertArrayEquals(new String[] {"Zed\n"}, MediaHelper.wrapText("Zed\n", 100, Font.getDefaultFont()));
    }

    @Test
    public void tooBigTextIsRefused() throws Exception
    {
        ItemListCanvas folio = editFolio();
        ((ListItem) folio.getItems().lastElement()).setSize(59000);
        editText(folio, "Carl", true);
        shown(TextResources.get(115));
        assertFalse("Carl".equals(FolioWriter.getFolioTitle(folio.getItems())));
    }

    @Test
    public void copyFailureAndNoBluetoothAreTold() throws Exception
    {
        File backup = new File(root, "MyFolio.bak");
        if (backup.isDirectory()) {
            for (File f : backup.listFiles()) {
                f.delete();
            }
            backup.delete();
        }
        backup.createNewFile();
        ItemListCanvas folio = (ItemListCanvas) open(0);
        controller.commandAction(AppController.copyFolderCommand, folio);
        shown(TextResources.get(120));
        assertFalse(folio.isReadOnly());
        until(() -> MainCanvas.getCurrentScreen() == folio);

        SensorConfig.bluetoothAvailable = false;
        try {

            controller.commandAction(AppController.copyFolderCommand, folio);
            shown(TextResources.get(29));
            assertFalse(folio.isReadOnly());
        } finally {
            SensorConfig.bluetoothAvailable = true;
            backup.delete();
        }

        // a folder inside the folio stops the copy
        File folder = new File(root, "MyFolio/folder");
        folder.mkdir();
        until(() -> MainCanvas.getCurrentScreen() == folio);
        controller.commandAction(AppController.copyFolderCommand, folio);
        shown(TextResources.get(120));
        assertFalse(folio.isReadOnly());
        folder.delete();
    }
}
