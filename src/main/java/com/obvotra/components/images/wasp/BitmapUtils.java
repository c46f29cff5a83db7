/*
 * Checks whether a bitmap can still be drawn; the loaders use it so recycled cache entries are
 * treated as misses and reloaded.
 */
package com.obvotra.components.images.wasp;

import android.graphics.Bitmap;

public class BitmapUtils {

	public static boolean isBitmapValid(Bitmap b) {
		return b != null && !b.isRecycled();
	}
}
