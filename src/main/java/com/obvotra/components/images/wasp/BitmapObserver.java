/*
 * Binds one ImageView to one image source: the constructor tags the view with the url,
 * BitmapHelper later calls key, decode and update on a worker thread, and update hops to the
 * handler's thread. The tag check in update lets a view reused for another url, which received a
 * new observer and so a new tag, ignore a late bitmap.
 */
package com.obvotra.components.images.wasp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

/**
 * Fills view with the bitmap of url once BitmapHelper has it, unless the view's tag has changed
 * since (a recycled row now shows something else).
 */
public class BitmapObserver {
	final ImageView view;
	final String url;
	final Handler handler;

	public BitmapObserver(ImageView view, String url, Handler handler) {
		this.view = view;
		this.url = url;
		this.handler = handler;
		view.setTag(url);
	}

	/** Memory cache key. */
	String key() {
		// The full-size bitmap's key; subclasses override it together with decode so differently
		// decoded bitmaps never share a cache entry.
		return url;
	}

	Bitmap decode(String path) {
		return BitmapFactory.decodeFile(path);
	}

	void update(final Bitmap b) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Compared on the handler's thread, where the view is also touched, so the check
				// and setImageBitmap see the same tag.
				if (url.equals(view.getTag()))
					view.setImageBitmap(b);
			}
		});
	}
}
