/*
 * Callers build a BitmapObserver, or its scaled subclass, and pass it to registerBitmapObserver. A
 * pool thread looks up the observer's key in the shared memory cache. On a miss it fetches an http
 * URL into a disk file once, decodes it with the observer's own decode, stores it and passes it to
 * update. The plain getters only read the memory cache and never load anything, while
 * decodeResource fills the same cache from app resources under "res:" keys.
 */
package com.obvotra.components.images.wasp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Memory cache (LruCache) of bitmaps by URL, filled in the background from a disk copy in the cache
 * folder; observers get each bitmap once it is loaded.
 */
public class BitmapHelper {
	private static final String TAG = "BitmapHelper";
	private static BitmapHelper instance;

	/**
	 * The budget is an eighth of the maximum heap in bytes, the same unit sizeOf returns, so a 256
	 * MB heap holds about 32 MB of bitmaps before the least recently used ones are evicted.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap b) {
			return b.getByteCount();
		}
	};
	/**
	 * Three worker threads, so at most three loads run at once and later observers wait in the
	 * queue.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(3);

	public static synchronized BitmapHelper getInstance() {
		if (instance == null)
			instance = new BitmapHelper();
		return instance;
	}

	/**
	 * Keeps scaled bitmaps apart from the full one of the same URL, e.g. "u@200x150" next to "u".
	 */
	static String scaledKey(String url, int w, int h) {
		return url + "@" + w + "x" + h;
	}

	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	public Bitmap getScaledBitmap(Context c, String url, int w, int h) {
		return cache.get(scaledKey(url, w, h));
	}

	public Bitmap decodeResource(Resources res, int id) {
		String key = "res:" + id;
		Bitmap b = cache.get(key);
		// A recycled cached bitmap counts as a miss and is decoded again; a null decode is
		// returned but not cached.
		if (!BitmapUtils.isBitmapValid(b)) {
			b = BitmapFactory.decodeResource(res, id);
			if (b != null)
				cache.put(key, b);
		}
		return b;
	}

	/** Loads the observer's URL (http, through the disk copy) or local path on the pool and hands it on. */
	public void registerBitmapObserver(Context c, final BitmapObserver o) {
		final File dir = IOUtils.getCacheDirectory(c);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				// The cache is checked on the worker thread, so a hit still reaches the observer
				// through update and its handler.
				Bitmap b = cache.get(o.key());
				if (!BitmapUtils.isBitmapValid(b)) {
					String path = o.url;
					if (path.startsWith("http")) {
						// The disk copy is named by the URL's hash and, once present, is reused
						// without refetching; full and scaled observers of one URL share it.
						File f = new File(dir, "img" + Integer.toHexString(path.hashCode()));
						try {
							if (!f.exists())
								IOUtils.download(path, f);
						} catch (IOException e) {
							Utils.log_e(TAG, "cannot load " + path + ": " + e);
							// On a failed download or decode the observer is never updated, so its
							// view keeps whatever it showed.
							return;
						}
						path = f.getPath();
					}
					b = o.decode(path);
					if (b == null) {
						Utils.log_e(TAG, "cannot decode " + o.url);
						return;
					}
					cache.put(o.key(), b);
				}
				o.update(b);
			}
		});
	}
}
