/*
 * File helpers for the loaders: getCacheDirectory picks the shared cache folder used for image
 * copies, XML copies and masks, and download replaces a file only after a full fetch.
 */
package com.obvotra.components.images.wasp;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class IOUtils {

	/** External cache dir when storage is mounted, else the internal one; created if missing. */
	public static File getCacheDirectory(Context c) {
		// Falls back to internal storage both when external storage is not mounted and when the
		// external cache folder is unavailable.
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? c.getExternalCacheDir() : null;
		if (dir == null)
			dir = c.getCacheDir();
		dir.mkdirs();
		return dir;
	}

	/** Downloads url into dest through a temp file, so a failed fetch leaves dest as it was. */
	public static void download(String url, File dest) throws IOException {
		// The temp file sits in dest's own folder, so the final move stays within that folder.
		File tmp = File.createTempFile("tmp", null, dest.getParentFile());
		try {
			InputStream in = new URL(url).openStream();
			try {
				// REPLACE_EXISTING is needed because createTempFile has already created the empty
				// file.
				Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move this finds nothing to delete; after a failure it removes the
			// partial data.
			tmp.delete();
		}
	}
}
