package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.cldc.file.FileSystemConnectorImpl;
import org.microemu.microedition.ImplFactory;

import com.intel.bluetooth.EmulatorTestsHelper;

import unnamed.FileListScreen;
import unnamed.ItemListCanvas;
import unnamed.MainCanvas;

public class SensorMidletTest
{
    static File root;
    static AppController controller;

    /** Starts the MIDlet as MicroEmulator does, on a fresh file system with BlueCove's emulator. */
    static File startProgram() throws Exception
    {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
                SensorMidlet.class.getName()});
        next(null, FileListScreen.class);
        controller = AppController.controller;
        return root = new File(home, ".microemulator/filesystem/Sensor");
    }

    /** Waits up to 30 s for the condition. */
    static void until(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; !condition.call(); i++) {
            assertTrue(i < 600);
            Thread.sleep(50);
        }
    }

    /** The screen shown once it is of the kind and not the one given. */
    static Displayable next(Object before, Class kind) throws Exception
    {
        until(() -> MainCanvas.getCurrentScreen() != before && kind.isInstance(MainCanvas.getCurrentScreen()));
        return MainCanvas.getCurrentScreen();
    }

    /** Waits for the screen, then asserts that it stays once the screen changes already asked for are made. */
    static void settled(Displayable screen) throws Exception
    {
        until(() -> MainCanvas.getCurrentScreen() == screen);
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Sensor.midlet).callSerially(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        Thread.sleep(200);
        assertEquals(screen, MainCanvas.getCurrentScreen());
    }

    /** How many file connections the program holds open. */
    static int openFiles() throws Exception
    {
        Field open = FileSystemConnectorImpl.class.getDeclaredField("openConnection");
        open.setAccessible(true);
        return ((List) open.get(ImplFactory.getCGFImplementation("file:///"))).size();
    }

    /** Whether the screen's menu offers the command. */
    static boolean offers(Displayable screen, Command c) throws Exception
    {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((Vector) commands.invoke(screen)).contains(c);
    }

    /** Waits for an alert with the text. */
    static void shown(String text) throws Exception
    {
        until(() -> MainCanvas.getCurrentScreen() instanceof Alert
                && text.equals(((Alert) MainCanvas.getCurrentScreen()).getString()));
    }

    /** The screen that the first screen's row opens. */
    static Displayable open(int row) throws Exception
    {
        MainCanvas.switchScreen(controller.home);
        until(() -> MainCanvas.getCurrentScreen() == controller.home);
        controller.home.setMenuIndex(row);
        controller.commandAction(AppController.openCommand, controller.home);
        return next(controller.home, Displayable.class);
    }

    /** The folio that the list's row opens. */
    static ItemListCanvas openRow(FileListScreen list, int row) throws Exception
    {
        list.setMenuIndex(row);
        controller.commandAction(AppController.openCommand, list);
        return (ItemListCanvas) next(list, ItemListCanvas.class);
    }

    @Test
    public void startShowsFirstScreenAndOpensOwnFolio() throws Exception
    {
        startProgram();
        FileListScreen home = (FileListScreen) MainCanvas.getCurrentScreen();
        assertEquals(4, home.size());
        String[] folders = {"MyFolio", "Collection", "Frames", "Messages", "Temp"};
        for (int i = 0; i < folders.length; i++) {
            assertTrue(folders[i], new File(root, folders[i]).isDirectory());
        }
        assertTrue(new File(root, "Frames/" + TextResources.get(252)).isFile());

        ItemListCanvas folio = (ItemListCanvas) open(0);
        assertEquals(11, folio.getMode());
        assertEquals(TextResources.get(235), unnamed.FolioWriter.getFolioTitle(folio.getItems()));
    }
}
