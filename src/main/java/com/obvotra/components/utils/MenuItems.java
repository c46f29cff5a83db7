/*
 * Static actions for menus: a feedback mail through a chooser, a hand-off of an image to another
 * app with a market fallback, and a recursive wipe of both cache folders.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

/**
 * Actions shared by the menus of several screens.
 */
public class MenuItems {

	private static final String FEEDBACK_MAIL = "feedback@photoapps.example";
	private static final String SUPERPHOTO = "com.superphoto";

	/**
	 * Lets the user mail feedback: subject appName, body text, chooser titled title.
	 */
	public static void feedback(Context c, String title, String appName, String text) {
		// A mailto: URI with ACTION_SENDTO limits the chooser to mail apps.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_MAIL));
		i.putExtra(Intent.EXTRA_SUBJECT, appName);
		i.putExtra(Intent.EXTRA_TEXT, text);
		c.startActivity(Intent.createChooser(i, title));
	}

	/**
	 * Hands the image to the effects app, or opens its market page when it is not installed.
	 */
	public static void sendToSuperPhoto(Activity act, Uri image) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("image/jpeg");
		i.putExtra(Intent.EXTRA_STREAM, image);
		// Pinning the package makes resolveActivity answer only whether that app can take the
		// image.
		i.setPackage(SUPERPHOTO);
		if (act.getPackageManager().resolveActivity(i, 0) == null)
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MarketSuperPhoto));
		act.startActivity(i);
	}

	/**
	 * Empties the app's cache folders, then shows doneMessage.
	 */
	public static void clearCache(Activity act, String doneMessage) {
		// This wipes the image and XML copies and the masks kept by the other helpers, so later
		// loads fetch again.
		deleteContents(act.getCacheDir());
		// getExternalCacheDir may be null, and deleteContents returns at once then.
		deleteContents(act.getExternalCacheDir());
		Toast.makeText(act, doneMessage, Toast.LENGTH_SHORT).show();
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			// Children go first so each folder is empty by the time it is deleted; on plain files
			// listFiles gives null and the call returns.
			deleteContents(f);
			f.delete();
		}
	}
}
