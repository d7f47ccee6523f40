/*
 * Stand-in for the camera device's JSR-135 VideoControl, which the desktop host (MicroEmulator 2.0.4)
 * lacks. Only the members VideoCanvas calls; Control, Player and Manager come from MicroEmulator.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
