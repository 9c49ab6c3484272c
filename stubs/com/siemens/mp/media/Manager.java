// Stand-in for the Siemens sound API (com.siemens.mp.media), which no registry serves:
// creates a player for the MIDI file that the locator names in the jar, handing on to the host's
// javax.microedition.media.Manager.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		final InputStream in = Manager.class.getResourceAsStream(locator);
		if (in == null) {
			throw new MediaException("no such sound: " + locator);
		}
		final javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(in, "audio/midi");
		return new Player() {
			public long setMediaTime(long now) throws MediaException {
				return player.setMediaTime(now);
			}

			public void start() throws MediaException {
				player.start();
			}

			public void stop() throws MediaException {
				player.stop();
			}

			public void close() {
				player.close();
			}
		};
	}
}
