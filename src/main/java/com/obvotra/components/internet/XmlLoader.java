/*
 * Pairs each URL with a file in the shared cache folder and decides from the file's age whether to
 * fetch again. IOUtils.download swaps the file only on success, so the last good body survives
 * failures. Reading the file afterwards serves fresh and stale bodies alike.
 */
package com.obvotra.components.internet;

import android.content.Context;

import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Body of a GET as text, kept in the cache folder (file named by a hash of the URL). Runs on the
 * caller's thread, so callers call it off the UI thread.
 */
public class XmlLoader {
	private static final String TAG = "XmlLoader";
	private final File dir;

	public XmlLoader(Context c) {
		dir = IOUtils.getCacheDirectory(c);
	}

	/** Always fetched; the kept copy only when the fetch fails. */
	public String getXml(String url) {
		return getXml(url, 0L);
	}

	/** The kept copy while younger than ttl ms (0: always fetched); on failure the kept copy, else "". */
	public String getXml(String url, Long ttl) {
		// Same URL, same file, so later calls and other instances find the copy; clearing the
		// cache folder removes it.
		File f = new File(dir, "xml" + Integer.toHexString(url.hashCode()));
		// A missing file has lastModified 0, so its age exceeds any ttl and it is fetched; with
		// ttl 3600000 a copy written ten minutes ago (600000 ms) is used as it is.
		if (ttl <= 0 || System.currentTimeMillis() - f.lastModified() >= ttl) {
			try {
				IOUtils.download(url, f);
			} catch (IOException e) {
				Utils.log_e(TAG, "cannot load " + url + ": " + e);
			}
		}
		try {
			return new String(Files.readAllBytes(f.toPath()), "UTF-8");
		} catch (IOException e) {
			// Reached when nothing was ever stored, since a failed fetch with no earlier copy
			// leaves no file.
			return "";
		}
	}
}
