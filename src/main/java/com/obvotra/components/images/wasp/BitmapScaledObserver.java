/*
 * Reuses BitmapObserver's tagging and delivery but decodes at a power-of-two reduction and caches
 * under BitmapHelper.scaledKey, so scaled and full bitmaps of a URL live side by side.
 */
package com.obvotra.components.images.wasp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

/** A BitmapObserver whose bitmap is decoded down to about w x h (never below it). */
public class BitmapScaledObserver extends BitmapObserver {
	final int w, h;

	public BitmapScaledObserver(Context c, ImageView view, String url, Handler handler, int w, int h) {
		super(view, url, handler);
		this.w = w;
		this.h = h;
	}

	@Override
	String key() {
		return BitmapHelper.scaledKey(url, w, h);
	}

	@Override
	Bitmap decode(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// This first pass reads only the image size into outWidth and outHeight and allocates no
		// pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		// Doubles while one more halving still meets both targets; e.g. a 1000x800 image for
		// 200x150 goes 1→2→4 (250x200) and stops because 125 < 200.
		while (o.outWidth / (o.inSampleSize * 2) >= w && o.outHeight / (o.inSampleSize * 2) >= h)
			o.inSampleSize *= 2;
		return BitmapFactory.decodeFile(path, o);
	}
}
