/*
 * Static helpers shared across screens, with no state of their own. The log methods check the
 * Constants switches on every call. The action bar helpers act on the support action bar. getPath
 * and getTempOnlineContent together make a Uri usable as a file path, and the JSON helpers turn
 * bad input into defaults or null, not exceptions.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvotra.components.images.wasp.IOUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: logging gated by the Constants switches, action bar setup, screen and device
 * facts, uri paths and small JSON and colour parsing.
 */
public class Utils {

	public static void log_d(String tag, String msg) {
		if (Constants.DEBUG) Log.d(tag, msg);
	}

	public static void log_i(String tag, String msg) {
		if (Constants.INFO) Log.i(tag, msg);
	}

	public static void log_e(String tag, String msg) {
		if (Constants.ERROR) Log.e(tag, msg);
	}

	public static void log_printStackTrace(Throwable e) {
		// Gated by the ERROR switch like log_e, so errors and their traces appear together.
		if (Constants.ERROR) e.printStackTrace();
	}

	/**
	 * Title in the action bar; headerViewId (0 for none) is the layout's own header text.
	 */
	public static void setTitleSupport(ActionBarActivity act, String title, int headerViewId) {
		ActionBar ab = act.getSupportActionBar();
		// The header is set independently of the action bar, so a screen without an action bar can
		// still show the title.
		if (ab != null) ab.setTitle(title);
		View header = headerViewId == 0 ? null : act.findViewById(headerViewId);
		if (header instanceof TextView) ((TextView) header).setText(title);
	}

	public static void setLogoSupport(ActionBarActivity act, int drawable, boolean showTitle) {
		// Unlike setTitleSupport this needs an action bar and has no null check.
		ActionBar ab = act.getSupportActionBar();
		ab.setLogo(drawable);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(showTitle);
	}

	/**
	 * Action bar list navigation over adapter, starting at selected.
	 */
	public static void setSpinnerSupport(ActionBarActivity act, ArrayAdapter<String> adapter,
			ActionBar.OnNavigationListener listener, int selected) {
		ActionBar ab = act.getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ab.setListNavigationCallbacks(adapter, listener);
		// Selecting an item may call the listener, so it is set right after the callbacks.
		ab.setSelectedNavigationItem(selected);
	}

	public static int dpToPixels(Context c, int dp) {
		// The + 0.5f rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getWidthOverrided(Display d) {
		Point p = new Point();
		d.getSize(p);
		// getSize gives the app's usable area, which can be smaller than the physical screen.
		return p.x;
	}

	public static int getHeightOverrided(Display d) {
		Point p = new Point();
		d.getSize(p);
		return p.y;
	}

	public static boolean isTablet(Context c) {
		// Sizes are ordered values, so >= LARGE counts both large and xlarge screens.
		return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isLandscape(Context c) {
		return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isAmazon() {
		return Build.MANUFACTURER.equals(Constants.ManufacturerAmazon);
	}

	public static boolean hasCamera(Context c) {
		return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	/**
	 * Language code of the current configuration, e.g. "en".
	 */
	public static String getLocale(Context c) {
		return c.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * File path of a file uri (or bare path), or the MediaStore DATA column of a content uri;
	 * null when unknown.
	 */
	public static String getPath(Context c, Uri uri) {
		String scheme = uri.getScheme();
		// A bare path has no scheme and is returned as it is, like a file uri.
		if (scheme == null || scheme.equals("file"))
			return uri.getPath();
		String[] proj = {MediaStore.MediaColumns.DATA};
		// The cursor is closed by try-with-resources, and a null cursor is skipped without error.
		try (Cursor cur = c.getContentResolver().query(uri, proj, null, null, null)) {
			if (cur != null && cur.moveToFirst())
				return cur.getString(cur.getColumnIndexOrThrow(proj[0]));
		} catch (Exception e) {
			// A provider without a DATA column throws from getColumnIndexOrThrow and ends here
			// with null.
			log_printStackTrace(e);
		}
		return null;
	}

	/**
	 * "" when uri is a local file; otherwise its content is copied into the cache and that
	 * copy's path is returned.
	 */
	public static String getTempOnlineContent(Context c, Uri uri) throws IOException {
		String path = getPath(c, uri);
		// "" means the caller can use getPath itself; a path that doesn't exist still gets a copy.
		if (path != null && new File(path).exists())
			return "";
		// The millisecond time keeps successive copies from overwriting one another; they stay
		// until the cache is cleared.
		File temp = new File(IOUtils.getCacheDirectory(c), "content_temp" + System.currentTimeMillis());
		// openInputStream errors propagate; Save.copy closes the stream.
		Save.copy(c.getContentResolver().openInputStream(uri), temp);
		return temp.getAbsolutePath();
	}

	/**
	 * Fixed file the camera writes to (EXTRA_OUTPUT) and that is read back after.
	 */
	public static Uri getStaticPhotoUri(Activity act) {
		// Same file on every call, so each capture overwrites the last.
		return Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
				act.getPackageName() + "_camera.jpg"));
	}

	/**
	 * "RRGGBB" to an opaque colour.
	 */
	public static int colorStringToInt(String color) {
		// E.g. "FF0000" becomes "#FF0000", opaque red; malformed text throws
		// IllegalArgumentException.
		return Color.parseColor("#" + color);
	}

	public static String getJsonString(JSONObject o, String key, String def) {
		// isNull is true for both a missing key and a JSON null, so both give def.
		return o.isNull(key) ? def : o.optString(key, def);
	}

	public static JSONObject parseJSON(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			log_printStackTrace(e);
			return null;
		}
	}
}
