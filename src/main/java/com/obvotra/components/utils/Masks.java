/*
 * Maps a mask index to its area image inside the "masks" subfolder of the shared cache folder; the
 * singleton builds the path once from the first Context it gets.
 */
package com.obvotra.components.utils;

import android.content.Context;

import com.obvotra.components.images.wasp.IOUtils;

import java.io.File;

/**
 * Masks kept in the cache folder "masks"; the area file of mask i is the image of the area the
 * photo fills, previewed in place of the photo while that mask is chosen.
 */
public class Masks {

	private static Masks instance;

	private final File dir;

	private Masks(Context c) {
		// The folder is only named here, not created, and clearing the cache removes it.
		dir = new File(IOUtils.getCacheDirectory(c), "masks");
	}

	public static Masks getInstance(Context c) {
		if (instance == null)
			instance = new Masks(c);
		return instance;
	}

	public File getAreaFile(int index) {
		// E.g. index 3 gives masks/area3.png.
		return new File(dir, "area" + index + ".png");
	}
}
