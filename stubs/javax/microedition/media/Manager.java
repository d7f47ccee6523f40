/*
 * Stand-in for JSR-135's Manager on the desktop host: MicroEmulator 2.0.4's own Manager (in
 * microemu-midp) makes no capture player. This class takes its place (target/classes comes before
 * the jar on the class path of run.sh and of the tests) with only the member the program calls:
 * createPlayer for the camera's capture locator returns the camera stand-in, CapturePlayer.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator.startsWith("capture://")) {
			return new CapturePlayer();
		}
		throw new MediaException("No player for " + locator);
	}
}
