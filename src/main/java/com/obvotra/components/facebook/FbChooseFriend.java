/*
 * Shows Facebook friends from the "friends" JSON extra in a grid of their profile pictures and
 * names. A tap downloads the friend's picture on a background thread and ends with its cache path
 * in the "chosenPhoto" extra. showGrid and pick are shared with FbChooseAlbum, which passes album
 * photos instead.
 */
package com.obvotra.components.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.obvotra.components.images.LazyAdapterGrid;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the friends of the "friends" extra (JSON of me/friends) with their pictures; a tap returns
 * that friend's picture, downloaded to the cache, in the "chosenPhoto" extra.
 */
public class FbChooseFriend extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		List<String> pictures = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		try {
			JSONArray data = Util.parseJson(getIntent().getStringExtra("friends")).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject friend = data.getJSONObject(i);
				// The Graph picture URL of the friend serves both as the thumbnail and as the
				// picture a tap downloads.
				pictures.add(Facebook.GRAPH_BASE_URL + friend.getString("id") + "/picture");
				names.add(friend.getString("name"));
			}
		} catch (Throwable e) {
			Utils.log_printStackTrace(e);
		}
		showGrid(this, pictures, names, pictures);
	}

	/**
	 * Shows the thumbnails in a grid, named when names are given; a tap picks the same place of picks.
	 */
	static void showGrid(final Activity a, List<String> thumbs, List<String> names, final List<String> picks) {
		// 0 without names and 1 with them; it sets the column width and goes to LazyAdapterGrid.
		int size = names == null ? 0 : 1;
		GridView gv = new GridView(a);
		// 65 dp columns for bare thumbnails, 130 dp when names are shown.
		gv.setColumnWidth(Utils.dpToPixels(a, 65 * (size + 1)));
		gv.setNumColumns(GridView.AUTO_FIT);
		gv.setAdapter(new LazyAdapterGrid(a, thumbs, names, null, size));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// thumbs and picks must be in the same order, so position i of the grid maps to
				// picks.get(i).
				pick(a, picks.get(position));
			}
		});
		a.setContentView(gv);
	}

	/**
	 * Downloads the picture to the cache in the background, then returns its path and finishes.
	 */
	static void pick(final Activity a, final String url) {
		new Thread(new Runnable() {
			public void run() {
				// A timestamped name, so each pick gets its own cache file.
				final File file = new File(IOUtils.getCacheDirectory(a), "fb_" + System.currentTimeMillis() + ".jpg");
				try {
					IOUtils.download(url, file);
				} catch (Exception e) {
					Utils.log_e("Facebook", "download failed " + url);
					// On a failed download the activity stays open with no result set, so the user
					// can tap again.
					return;
				}
				a.runOnUiThread(new Runnable() {
					public void run() {
						// Runs on the UI thread; the caller reads the path from "chosenPhoto" in
						// onActivityResult.
						a.setResult(RESULT_OK, new Intent().putExtra("chosenPhoto", file.getPath()));
						a.finish();
					}
				});
			}
		}).start();
	}
}
