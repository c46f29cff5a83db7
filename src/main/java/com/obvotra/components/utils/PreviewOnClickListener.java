/*
 * A single MediaPlayer held in static fields is shared by every listener, so any click first
 * releases whatever is playing. A click on the url already playing only stops it; otherwise a new
 * player prepares asynchronously and starts once ready.
 */
package com.obvotra.components.utils;

import android.media.MediaPlayer;
import android.view.View;

/**
 * Plays the audio at url on click; a click while it plays stops it. One preview plays at a time.
 */
public class PreviewOnClickListener implements View.OnClickListener {

	private static MediaPlayer player;
	private static String playing;

	private final String url;

	public PreviewOnClickListener(String url) {
		this.url = url;
	}

	@Override
	public void onClick(View v) {
		// Read before stop clears playing.
		boolean same = url.equals(playing);
		stop();
		if (same)
			return;
		playing = url;
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback begins only after the asynchronous prepare finishes, without blocking
				// the click.
				mp.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// At the natural end the player is released and playing cleared, so the next click
				// on the same url plays it again.
				stop();
			}
		});
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			Utils.log_printStackTrace(e);
			// On a bad url or data source the new player is released at once and nothing stays
			// marked as playing.
			stop();
		}
	}

	private static void stop() {
		if (player != null)
			player.release();
		player = null;
		playing = null;
	}
}
