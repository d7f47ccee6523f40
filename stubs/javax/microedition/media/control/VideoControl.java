/*
 * Stand-in for the camera device's JSR-135 VideoControl, which the desktop host (MicroEmulator 2.0.4)
 * lacks. Only the members VideoCanvas calls; Control and Player come from MicroEmulator, Manager
 * and the capture player that implements this from the stand-ins beside it.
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
