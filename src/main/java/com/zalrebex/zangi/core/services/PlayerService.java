/*
 * Plays one audio path at a time; play first releases any current MediaPlayer, and all three
 * methods lock the instance.
 */
package com.zalrebex.zangi.core.services;

import android.media.MediaPlayer;

import java.io.IOException;

/** Plays one audio file (voice messages) at a time. */
public class PlayerService {

	private MediaPlayer player;

	public synchronized void play(String path) throws IOException {
		stop();
		player = new MediaPlayer();
		player.setDataSource(path);
		player.prepare();
		player.start();
	}

	public synchronized boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public synchronized void stop() {
		if (player != null) {
			// Setting the field to null makes isPlaying false and a repeated stop harmless.
			player.release();
			player = null;
		}
	}
}
