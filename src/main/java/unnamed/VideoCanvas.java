/*
 * Shows a full-screen camera viewfinder. The constructor records the screen to return to, adds the
 * cancel command and, if enabled, the snapshot command. It then starts a Player on
 * SensorConfig.captureUrl that renders straight onto this canvas, which is why paint draws
 * nothing. takeSnapshot decodes a captured frame and closes the player. hideNotify stops the
 * player, and showNotify drives it back to STARTED from whatever state it is in, rebuilding it
 * when closed. playerUpdate restarts a realized player when the device becomes available.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import com.nokia.mid.appl.sensor.AppController;
import com.nokia.mid.appl.sensor.SensorConfig;

public class VideoCanvas extends Canvas implements PlayerListener {

	/**
	 * Handed back by getReturnDisplayable so the caller can return to the screen shown before.
	 */
	Displayable previous = null;

	Player player = null;
	VideoControl videoControl = null;
	public int width = 0;
	public int height = 0;

	public VideoCanvas(String title, int width, int height, Displayable d) throws MediaException, IOException {
		AppController.controller.setState(77);

		previous = d;

		this.width = width;
		this.height = height;
		this.setTitle(title);
		this.addCommand(AppController.cancelMediaCommand);

		initPlayer();

		// Direct video stays hidden until made visible, so this follows initPlayer.
		videoControl.setVisible(true);

		if (SensorConfig.snapshotEnabled) {
			addCommand(AppController.snapshotCommand);
		}
	}

	/**
	 * The player must be realized before getControl can return the VideoControl. initDisplayMode
	 * binds the video to this canvas and setDisplayFullScreen fills the screen.
	 */
	public void initPlayer() throws MediaException, IOException {
		if (videoControl != null) {
			videoControl = null;
		}
		if (player != null) {
			player = null;
		}

		try {
			player = Manager.createPlayer(SensorConfig.captureUrl);
			player.addPlayerListener(this);
			player.realize();

			videoControl = (VideoControl) player.getControl("VideoControl");

			player.start();

			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

			videoControl.setDisplayFullScreen(true);

		} catch (MediaException e) {
			// Failures are printed and passed on, so no screen is left without its control.
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	public Image takeSnapshot() {
		try {
			byte[] rawImage = null;
			if (SensorConfig.noPhotosFolder) {
				// Capture a snapshot.
				rawImage = videoControl.getSnapshot(null);
			} else {
				// Capture a snapshot.
				rawImage = videoControl.getSnapshot(null);
			}
			// The encoded bytes are decoded before the player closes. A later showNotify then
			// finds it CLOSED and builds a new one.
			Image image = Image.createImage(rawImage, 0, rawImage.length);

			// Stop the video player.
			closePlayer();
			return image;
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returned after any failure, in which case the player is left open.
		return null;
	}

	public void closePlayer() {
		try {
			// Stop the video player.
			player.stop();
			player.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Displayable getReturnDisplayable() {
		return previous;
	}

	public void paint(Graphics g) {
	}

	/**
	 * Stops capture while the canvas is hidden. Other states are left alone.
	 */
	public void hideNotify() {
		try {
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each branch climbs the remaining lifecycle steps. For example, REALIZED needs prefetch then
	 * start. A closed player cannot be reused, so CLOSED builds a new one.
	 */
	public void showNotify() {
		try {
			if ((player.getState() == Player.PREFETCHED)) {
				player.start();
			} else if (player.getState() == Player.REALIZED) {
				player.prefetch();
				player.start();
			} else if (player.getState() == Player.UNREALIZED) {
				player.realize();
				player.prefetch();
				player.start();
			} else if (player.getState() == Player.CLOSED) {
				initPlayer();
				videoControl.setVisible(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only DEVICE_AVAILABLE triggers action: a player that dropped back to REALIZED is started
	 * again.
	 */
	public void playerUpdate(Player player, String notification, Object obj) {
		try {
			if (notification == PlayerListener.STARTED) {
			} else if (notification == PlayerListener.STOPPED) {
			} else if (notification == PlayerListener.DEVICE_AVAILABLE) {
				if ((this.player.getState() == Player.REALIZED)) {
					this.player.start();
				}
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
}
