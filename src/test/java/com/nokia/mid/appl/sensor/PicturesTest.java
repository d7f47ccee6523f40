package com.nokia.mid.appl.sensor;

import static com.nokia.mid.appl.sensor.SensorMidletTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CollectionList;
import unnamed.FileBrowser;
import unnamed.FileListScreen;
import unnamed.FolioWriter;
import unnamed.ItemListCanvas;
import unnamed.ListItem;
import unnamed.MediaHelper;
import unnamed.VideoCanvas;

/** Pictures from a file, from the camera, and the frames gallery, on the own folio in edit mode. */
public class PicturesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        startProgram();
        // A root of the phone's file system with pictures in a folder.
        File pictures = new File(root.getParentFile(), "Test1/Pics");
        pictures.mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, "photo.jpg"));
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "small.png"));
        Files.write(new File(pictures, "text.png").toPath(), "no picture".getBytes());
    }

    /** In the FileBrowser that the screen opened: the root, its folder, then the file. */
    static void pick(Displayable from, String file) throws Exception
    {
        FileBrowser browser = (FileBrowser) next(from, FileBrowser.class);
        String[] rows = {"Test1", "Pics", file};
        for (int i = 0; i < rows.length; i++) {
            int row = browser.size() - 1;
            while (row >= 0 && !browser.getString(row).startsWith(rows[i])) {
                row--;
            }
            assertTrue(rows[i], row >= 0);
            browser.setSelectedIndex(row, true);
            controller.commandAction(AppController.selectImageCommand, browser);
            // the browser inside the folder, then the screen that asked for the picture
            settled(i < rows.length - 1 ? browser : browser.getParentDisplay());
        }
    }

    static BufferedImage png(String path) throws Exception
    {
        return ImageIO.read(new File(root, path));
    }

    @Test
    public void pictureFromFile() throws Exception
    {
        ItemListCanvas folio = OwnFolioTest.editFolio();
        controller.commandAction(AppController.replaceImageCommand, folio);
        pick(folio, "photo.jpg");
        BufferedImage photo = png("MyFolio/image1.png.tmp");
        assertTrue(photo.getWidth() <= 126 && photo.getHeight() <= 92);
        assertEquals(100, MediaHelper.scaleImage(Image.createImage(150, 199), 100, 100).getHeight());

        OwnFolioTest.key(folio, Canvas.RIGHT);
        controller.commandAction(AppController.editCommand, folio);
        ItemListCanvas editor = (ItemListCanvas) next(folio, ItemListCanvas.class);
        controller.commandAction(AppController.addImageCommand, editor);
        pick(editor, "text.png");
        ListItem placeholder = (ListItem) editor.getItems().elementAt(2);
        assertEquals(AppController.images[16].getWidth(), png("MyFolio/" + placeholder.label).getWidth());
        controller.commandAction(AppController.removeImageCommand, editor);
        assertEquals(2, editor.getItems().size());
        controller.commandAction(AppController.addImageCommand, editor);
        pick(editor, "small.png");
        controller.commandAction(AppController.replaceImageCommand, editor);
        controller.commandAction(AppController.cancelMediaCommand, next(editor, FileBrowser.class));
        assertEquals(3, editor.getItems().size());
        controller.commandAction(AppController.saveSummaryCommand, editor);

        controller.commandAction(AppController.backCommand, folio);
        String name = FolioWriter.findElement(AppController.loadOwnFolio(), 0, 21, 2).getText();
        assertEquals(30, png("MyFolio/" + name).getWidth());
        assertEquals(photo.getWidth(), png("MyFolio/image1.png").getWidth());
        assertFalse(new File(root, "MyFolio/" + placeholder.label).exists());
    }

    @Test
    public void pictureFromCamera() throws Exception
    {
        ItemListCanvas folio = OwnFolioTest.editFolio();
        OwnFolioTest.key(folio, Canvas.DOWN);
        OwnFolioTest.key(folio, Canvas.DOWN);
        controller.commandAction(AppController.editCommand, folio);
        VideoCanvas camera = (VideoCanvas) next(folio, VideoCanvas.class);
        controller.commandAction(AppController.snapshotCommand, camera);
        assertEquals(folio, next(camera, ItemListCanvas.class));
        assertEquals(0x808080, png("MyFolio/image1.png.tmp").getRGB(0, 0) & 0xffffff);

        controller.commandAction(AppController.editCommand, folio);
        camera = (VideoCanvas) next(folio, VideoCanvas.class);
        controller.commandAction(AppController.cancelMediaCommand, camera);
        assertEquals(folio, next(camera, ItemListCanvas.class));

        SensorConfig.captureUrl = "none://";
        try {
            controller.commandAction(AppController.editCommand, folio);
            shown(TextResources.get(40));
        } finally {
            SensorConfig.captureUrl = "capture://video";
        }
    }

    @Test
    public void framesGallery() throws Exception
    {
        ItemListCanvas folio = OwnFolioTest.editFolio();
        OwnFolioTest.key(folio, Canvas.RIGHT);
        int folioSize = folio.getItems().size();
        controller.commandAction(AppController.browseCommand, folio);
        FileListScreen gallery = (FileListScreen) next(folio, FileListScreen.class);
        int n = gallery.size();
        assertEquals(new File(root, "Frames").list().length, n);

        controller.commandAction(AppController.fileBrowserCommand, gallery);
        controller.commandAction(AppController.cancelMediaCommand, next(gallery, FileBrowser.class));
        settled(gallery);
        assertEquals(folioSize, folio.getItems().size());
        controller.commandAction(AppController.fileBrowserCommand, gallery);
        pick(gallery, "small.png");
        controller.commandAction(AppController.cameraCommand, gallery);
        controller.commandAction(AppController.snapshotCommand, next(gallery, VideoCanvas.class));
        assertEquals(n + 2, gallery.size());
        assertEquals(n + 2, new File(root, "Frames").list().length);

        gallery.setMenuIndex(n + 1);
        String photo = gallery.getCurrentPage().getListItem().getText();
        controller.commandAction(AppController.deleteFileCommand, gallery);
        assertEquals(n + 1, gallery.size());
        assertFalse(new File(root, "Frames/" + photo.substring(photo.lastIndexOf('/') + 1)).exists());

        gallery.setMenuIndex(0);
        controller.commandAction(AppController.openFileCommand, gallery);
        String header = FolioWriter.getHeaderTitle(folio.getItems());
        assertTrue(gallery.getCurrentPage().getListItem().getText().endsWith(TextResources.get(252 + Integer.parseInt(header))));
        gallery.setMenuIndex(n);
        controller.commandAction(AppController.openFileCommand, gallery);
        assertEquals(folio, next(gallery, ItemListCanvas.class));
        controller.commandAction(AppController.backCommand, folio);
        assertEquals(30, png("MyFolio/frame.png").getWidth());

        for (int i = n + 1; i < 25; i++) {
            Files.write(new File(root, "Frames/" + i + ".png").toPath(), new byte[] {1});
        }
        folio = OwnFolioTest.editFolio();
        controller.commandAction(AppController.browseCommand, folio);
        gallery = (FileListScreen) next(folio, FileListScreen.class);
        controller.commandAction(AppController.cameraCommand, gallery);
        shown(TextResources.get(116));
        controller.commandAction(AppController.fileListBackCommand, gallery);
        assertEquals(folio, next(gallery, ItemListCanvas.class));
        for (int i = n + 1; i < 25; i++) {
            new File(root, "Frames/" + i + ".png").delete();
        }
    }

    @Test
    public void anotherFoliosFrameIsSaved() throws Exception
    {
        new File(root, "Collection/00000000D0D0").mkdirs();
        CollectionList.upsertItem(CollectionList.getCollections(), "Dan", "hi", "00000000D0D0",
                MediaHelper.getCurrentTimestamp(), null);
        ItemListCanvas folio = openRow((FileListScreen) open(1), 0);
        int frames = new File(root, "Frames").list().length;
        controller.commandAction(AppController.saveBackgroundCommand, folio);
        shown(TextResources.get(80));
        assertEquals(frames + 1, new File(root, "Frames").list().length);
    }
}
