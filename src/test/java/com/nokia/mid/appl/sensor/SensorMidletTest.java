package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

import com.intel.bluetooth.EmulatorTestsHelper;

import unnamed.FileListScreen;
import unnamed.ItemListCanvas;
import unnamed.MainCanvas;

public class SensorMidletTest
{
    /** Starts the MIDlet as MicroEmulator does, on a fresh file system with BlueCove's emulator. */
    static File startProgram() throws Exception
    {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
                SensorMidlet.class.getName()});
        waitFor(FileListScreen.class);
        return new File(home, ".microemulator/filesystem/Sensor");
    }

    /** The screen shown once it is of the class. */
    static Object waitFor(Class screen) throws InterruptedException
    {
        for (int i = 0; i < 100 && !screen.isInstance(MainCanvas.getCurrentScreen()); i++) {
            Thread.sleep(100);
        }
        return MainCanvas.getCurrentScreen();
    }

    @Test
    public void startShowsFirstScreenAndOpensOwnFolio() throws Exception
    {
        File root = startProgram();
        FileListScreen home = (FileListScreen) MainCanvas.getCurrentScreen();
        assertEquals(4, home.size());
        String[] folders = {"MyFolio", "Collection", "Frames", "Messages", "Temp"};
        for (int i = 0; i < folders.length; i++) {
            assertTrue(folders[i], new File(root, folders[i]).isDirectory());
        }
        assertTrue(new File(root, "Frames/" + TextResources.get(252)).isFile());

        home.setMenuIndex(0);
        AppController.controller.commandAction(AppController.openCommand, home);
        ItemListCanvas folio = (ItemListCanvas) waitFor(ItemListCanvas.class);
        assertEquals(11, folio.getCommandCount());
        assertEquals(TextResources.get(235), unnamed.FolioWriter.getFolioTitle(folio.getItems()));
    }
}
