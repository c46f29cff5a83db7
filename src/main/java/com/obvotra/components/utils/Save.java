/*
 * Turns work files in the cache into numbered public files: selectFilename finds a free name,
 * copyFromTemp copies with the shared copy loop and can tell the media scanner.
 * Utils.getTempOnlineContent also uses copy.
 */
package com.obvotra.components.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saving of finished images from the cache into a public folder.
 */
public class Save {

	/**
	 * First name prefix+n+"."+ext (n from 1) not yet in dir.
	 */
	public static String selectFilename(Context c, String dir, String prefix, String ext) {
		int n = 1;
		// E.g. with img1.jpg and img2.jpg present in dir it returns img3.jpg.
		while (new File(dir, prefix + n + "." + ext).exists())
			n++;
		return prefix + n + "." + ext;
	}

	/**
	 * Copies fromDir/fromName to toDir/toName (creating toDir); with scan the media scanner is
	 * told of the new file. False when the copy fails.
	 */
	public static boolean copyFromTemp(Context c, String fromDir, String fromName, String toDir,
			String toName, boolean scan) {
		File to = new File(toDir, toName);
		try {
			// The result of mkdirs is ignored; if the folder is missing the FileOutputStream
			// throws, which ends in false.
			new File(toDir).mkdirs();
			// A missing source throws FileNotFoundException, an IOException, so it also returns
			// false and leaves no target file.
			copy(new FileInputStream(new File(fromDir, fromName)), to);
		} catch (IOException e) {
			Utils.log_e("save", "error copying " + fromName + " to " + to);
			Utils.log_printStackTrace(e);
			return false;
		}
		if (scan)
			MediaScannerConnection.scanFile(c, new String[]{to.getAbsolutePath()}, null, null);
		return true;
	}

	/**
	 * Writes in to the file to and closes both.
	 */
	static void copy(InputStream in, File to) throws IOException {
		// Both streams are closed by try-with-resources even when reading or writing throws.
		try (InputStream is = in; OutputStream os = new FileOutputStream(to)) {
			byte[] buf = new byte[8192];
			int len;
			// read returns -1 at the end, so the loop stops there.
			while ((len = is.read(buf)) > 0)
				os.write(buf, 0, len);
		}
	}
}
