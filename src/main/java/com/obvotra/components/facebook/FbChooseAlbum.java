/*
 * Lists Facebook albums from the "albums" JSON extra and, on a tap, fetches that album's photos
 * and shows them in a grid. albumIds holds the ids in list order, so a row position picks the id.
 * The photo request runs through AsyncFacebookRunner with the session restored from
 * FbSessionStore. Its result is shown through FbChooseFriend.showGrid, whose pick downloads the
 * chosen photo and ends this activity with it.
 */
package com.obvotra.components.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the albums of the "albums" extra (JSON of me/albums); a tap shows that album's photos, and
 * a tap on a photo returns it, downloaded to the cache, in the "chosenPhoto" extra.
 */
public class FbChooseAlbum extends Activity {

	/**
	 * Filled in row order, so position i of the list is albumIds.get(i).
	 */
	private List<String> albumIds = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		List<String> names = new ArrayList<String>();
		try {
			JSONArray data = Util.parseJson(getIntent().getStringExtra("albums")).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				// The id is added before the name, so a bad entry can leave one id more than
				// names, but the list only offers positions that have a name.
				albumIds.add(data.getJSONObject(i).getString("id"));
				names.add(data.getJSONObject(i).getString("name"));
			}
		} catch (Throwable e) {
			Utils.log_printStackTrace(e);
		}

		ListView lv = new ListView(this);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				loadPhotos(albumIds.get(position));
			}
		});
		setContentView(lv);
	}

	private void loadPhotos(String albumId) {
		// A fresh session object with the stored token; it needs a prior login that was saved to
		// FbSessionStore.
		Facebook fb = new Facebook(Fb.APP_ID);
		FbSessionStore.restore(fb, this);
		new AsyncFacebookRunner(fb).request(albumId + "/photos", new BaseRequestListener() {
			public void onComplete(String response, Object state) {
				final List<String> pictures = new ArrayList<String>();
				final List<String> sources = new ArrayList<String>();
				try {
					// Each photo gives a small "picture" for the grid and a full "source" that a
					// tap downloads; both lists are filled in the same order.
					JSONArray data = Util.parseJson(response).getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject photo = data.getJSONObject(i);
						pictures.add(photo.getString("picture"));
						sources.add(photo.getString("source"));
					}
				} catch (Throwable e) {
					Utils.log_printStackTrace(e);
				}
				// onComplete runs on the runner's thread, so the grid is built on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						// No names, so the grid shows thumbnails only; a tap downloads from
						// sources, not the thumbnail.
						FbChooseFriend.showGrid(FbChooseAlbum.this, pictures, null, sources);
					}
				});
			}
		});
	}
}
