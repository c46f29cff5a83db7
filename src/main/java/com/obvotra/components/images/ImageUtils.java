/*
 * Bitmap helpers that decode files no larger than a given side, read image sizes without decoding
 * pixels, and write bitmaps as JPEG at quality 90. decodeFile narrows the size in two steps: a
 * cheap power-of-two subsample while decoding, then an exact scale. scaleImage and
 * saveBitmapFromInputStream decode and then write through the shared save.
 */
package com.obvotra.components.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
	private static final String TAG = "ImageUtils";

	public static Bitmap decodeFile(String path, int max) {
		return decodeFile(new File(path), max, true);
	}

	/**
	 * Decodes f with no side over max: a power-of-two sample keeping the longer side at least max,
	 * then a scale down to max (filter: bilinear filtering of that scale). Null when f can't be read.
	 */
	public static Bitmap decodeFile(File f, int max, boolean filter) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// First pass reads only the width and height, so no pixels are allocated.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		int side = Math.max(o.outWidth, o.outHeight);
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		// For a 4000x3000 image and max 1024: 4000/2 = 2000 ≥ 1024 gives 2, 4000/4 = 1000 < 1024
		// stops, so 2000x1500 is decoded.
		while (side / (o.inSampleSize * 2) >= max)
			o.inSampleSize *= 2;
		Bitmap b = BitmapFactory.decodeFile(f.getPath(), o);
		if (b == null)
			return null;
		side = Math.max(b.getWidth(), b.getHeight());
		if (side <= max)
			return b;
		// The 2000x1500 bitmap becomes 1024x768; Math.max keeps a very thin image from getting a
		// zero side, as 1250x1 scaled to 1024 gives a height of 0 that becomes 1.
		Bitmap s = Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() * max / side), Math.max(1, b.getHeight() * max / side), filter);
		// The subsampled bitmap is no longer needed once the scaled copy exists.
		b.recycle();
		return s;
	}

	/** Writes src, no side over max, as the JPEG dir/name. */
	public static void scaleImage(String src, File dir, String name, int max) throws IOException {
		// Uses bilinear filtering through the two-argument decodeFile.
		Bitmap b = decodeFile(src, max);
		if (b == null)
			throw new IOException("cannot decode " + src);
		save(b, new File(dir, name).getPath());
		b.recycle();
	}

	/**
	 * Reads bounds only, so it is cheap even for large images.
	 */
	public static Point getImageSize(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return new Point(o.outWidth, o.outHeight);
	}

	/** Decodes the image read from is (content at uri) and writes it as the JPEG destPath. */
	public static boolean saveBitmapFromInputStream(InputStream is, String uri, String destPath) {
		try {
			Bitmap b = BitmapFactory.decodeStream(is);
			// Closed here once decoded; uri is only used in the log message.
			is.close();
			if (b == null) {
				Utils.log_e(TAG, "cannot decode " + uri);
				return false;
			}
			save(b, destPath);
			return true;
		} catch (IOException e) {
			Utils.log_printStackTrace(e);
			return false;
		}
	}

	private static void save(Bitmap b, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			// Quality 90; the stream is closed in the finally even when compress fails.
			if (!b.compress(Bitmap.CompressFormat.JPEG, 90, out))
				throw new IOException("cannot write " + path);
		} finally {
			out.close();
		}
	}
}
