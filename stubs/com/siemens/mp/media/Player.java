// Stand-in for the Siemens sound API (com.siemens.mp.media), which no registry serves:
// a player of one sound, as the game calls it; Manager hands it on to the host's JSR-135 player.
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public interface Player {

	long setMediaTime(long now) throws MediaException;

	void start() throws MediaException;

	void stop() throws MediaException;

	void close();
}
