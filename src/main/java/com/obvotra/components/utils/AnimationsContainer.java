/*
 * A shared factory for frame loops: createProgressDialogAnim wraps a view and its frame ids, and
 * the returned runnable re-posts itself on the main looper.
 */
package com.obvotra.components.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Frame by frame animations shown on an ImageView.
 */
public class AnimationsContainer {

	private static final int FRAME_MS = 100;

	private static AnimationsContainer instance;

	public static AnimationsContainer getInstance() {
		if (instance == null)
			instance = new AnimationsContainer();
		return instance;
	}

	public FramesSequenceAnimation createProgressDialogAnim(ImageView view, int[] frames) {
		return new FramesSequenceAnimation(view, frames);
	}

	/**
	 * Shows the frames in turn every FRAME_MS, over and over, from start() until stop().
	 */
	public class FramesSequenceAnimation implements Runnable {
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final ImageView view;
		private final int[] frames;
		/**
		 * Next frame to show; kept across stop and start, so a restart continues where it left
		 * off.
		 */
		private int index;
		private boolean running;

		FramesSequenceAnimation(ImageView view, int[] frames) {
			this.view = view;
			this.frames = frames;
		}

		public void start() {
			running = true;
			// The first frame shows on the main thread's next turn, not inside start.
			handler.post(this);
		}

		public void stop() {
			running = false;
			// Drops the pending post; the running flag also stops a run that is already executing.
			handler.removeCallbacks(this);
		}

		@Override
		public void run() {
			if (!running)
				return;
			view.setImageResource(frames[index]);
			// Wraps around, e.g. with 3 frames: 0, 1, 2, 0; frames needs at least one entry.
			index = (index + 1) % frames.length;
			handler.postDelayed(this, FRAME_MS);
		}
	}
}
