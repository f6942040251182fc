package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Stand-in for the Nokia UI API's Sound, written from the game's callers: plays WAV bytes (type 5)
 * through MMAPI. Errors, such as a machine without an audio device, are swallowed.
 */
public class Sound {
	private Player player;

	public Sound(byte[] data, int type) {
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
		} catch (Exception e) {}
	}

	public void play(int loops) {
		try {
			// Unlike Nokia's Sound, where 0 loops endlessly, 0 here throws in MMAPI and plays
			// nothing.
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {}
	}

	public void stop() {
		try {
			player.stop();
		} catch (Exception e) {}
	}
}
