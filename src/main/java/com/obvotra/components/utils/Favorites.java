/*
 * Keeps the user's favourite items as one JSON text in the default SharedPreferences under
 * "favoritesJSON", shaped {"data":[...]}, where each entry is an object with an "effid" field.
 * Adding an item fetches its JSON from a server query on a new thread and appends it to "data".
 * Removing an item rewrites the array without the matching ids. Importing reads comma-separated id
 * lists saved under "favorites" in older stores and fetches each one. The add and import threads
 * serialize on Favorites.class, while readers parse the stored text directly and fall back to an
 * empty "data" array. A confirmation dialog clears the store and restarts the activity.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.obvotra.components.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Favorites {
	
	/**
	 * Null until loadFavorites fills it.
	 */
	private static List<Integer> fav_ids = null;
	
	/*
	 * import favorites from older storage formats and restart the activity
	 */
	public static void refreshFavorites (final Activity activity, final String query){
		// run() is called directly, so this Runnable runs on the caller's thread. Each import
		// starts its own thread, so the restart below does not wait for the imports to finish.
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				//very old favorites storage
				try {
				// Each store has its own try block, so a failure reading the first does not skip
				// the second.
				SharedPreferences prefs = activity.getBaseContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
				refreshFavoritesContext(activity, prefs, query);
				}
				catch (Exception e){
					Utils.log_e("favs", "Error in loading very old favs");
				}
				//old favorites storage
				try {
				SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
				refreshFavoritesContext(activity, prefs2, query);
				}
				catch (Exception e2){
					Utils.log_e("favs", "Error in loading old favs");
				}
				//restart activity

				activity.startActivity(activity.getIntent());
				activity.finish();
			}
		};
		r.run();
	}
	
	private static void refreshFavoritesContext(final Activity activity, final SharedPreferences shared_prefs, final String query) {
			// Read on the caller's thread before the worker starts. With the empty default, there
			// are no tokens and the current store is written back unchanged.
			final String old_favs = shared_prefs.getString("favorites", "");
				
			Runnable r = new Runnable() {
				@Override
				public void run() { synchronized (Favorites.class) { // one import at a time, each on the store as the last left it
					final JSONObject json = getFavsDict(activity);
					// A single failed fetch or parse makes the whole import unsaved, including ids
					// fetched before it. For example, with "3,7" where 7 fails, nothing is
					// written.
					boolean add = true;
					if(!old_favs.equals("")){
						StringTokenizer st = new StringTokenizer(old_favs, ",");
						while(st.hasMoreTokens()){
							String fav = st.nextToken();						
							
							if (fav != null){
								if (!isFavorite(fav, activity)) {
									try {
										JSONObject fav_json = fav_getJSON(fav, activity, query);
										if (fav_json != null){
											// Because "data" already holds an array, accumulate
											// appends to it.
											json.accumulate("data", fav_json);
										} else {
											add = false;
										}
									} catch (JSONException e) {
										Utils.log_printStackTrace(e);
										add = false;
									}
								} 
							}
							
						}
					}
					if (add) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putString("favoritesJSON", json.toString());
						Utils.log_i("FAVS_BACKUP", "new favs "+json.toString());	
						editor.commit();
					}
				}}
			};								
			Thread t = new Thread(r);
			t.start();
	}

	/**
	 * Each element is an object. optString gives its JSON text, which getId parses again to read
	 * "effid". getId returns null after a JSONException, so the list can hold nulls.
	 */
	static void loadFavorites(final Context context) {
		fav_ids = new ArrayList<Integer>();
		// One id for each stored favourite, in the stored order.
		JSONArray favs = getFavsArray(context);
		for (int i = 0; i < favs.length(); i++)
			fav_ids.add(Favorites.getId(favs.optString(i)));
	}

	/**
	 * Removes only "favoritesJSON". Old "favorites" lists stay, so a later refreshFavorites
	 * imports them again.
	 */
	static void clearFavorites(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("favoritesJSON");
		editor.commit();
	}

	private static Integer getId(String fav) {
		JSONObject object = Utils.parseJSON(fav);
		Integer id = null;
		try {
			id = (Integer) object.get("effid");
		} catch (JSONException e) {
			Utils.log_e("favs","error parsing effid" + object.toString());
			Utils.log_printStackTrace(e);
		}
		return id;

	}

	/**
	 * Compares against the string form of each "effid", so a stored number 12 matches the id "12".
	 * Entries that fail to parse are logged and skipped.
	 */
	public static boolean isFavorite(String id, Context context) {
		JSONArray jarray = getFavsArray(context);
		for (int i = 0; i < jarray.length(); i++) {
			try {
				JSONObject obj = jarray.getJSONObject(i);
				String fav_id = obj.getString("effid");
				if (id.equals(fav_id))
					return true;
			} catch (JSONException e) {
				Utils.log_e("favs","error parsing json array");
				Utils.log_printStackTrace(e);
			}
		}
		return false;
	}

	
	public static void addFavorite(final String id, final Context context, final String query){
		// An id that is already a favourite is ignored. The download and the save happen on a new
		// thread; a failed download saves nothing.
		if (!isFavorite(id, context)) {
			
			Runnable r = new Runnable() {					
				@Override
				public void run() { synchronized (Favorites.class) { // one change at a time, each on the store as the last left it
					final JSONObject json = getFavsDict(context);
					try {
						JSONObject fav_json = fav_getJSON(id, context, query); 
						if (fav_json == null) return; // nothing fetched, nothing stored
						json.accumulate("data", fav_json);
				
					} catch (JSONException e) {
						// After a JSONException, the dictionary as read is still written back.
						Utils.log_e("favs","Error in adding value with id "+id);
						Utils.log_printStackTrace(e);
					}
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putString("favoritesJSON", json.toString());
				
					editor.commit();
				}}
			};
			Thread t = new Thread(r);
			t.start();
		}
	}

	/**
	 * Counts the entries in the "data" array.
	 */
	public static int lenghtFavorites(Context context) {
		JSONArray array = getFavsArray(context);
		return array.length();
	}

	public static boolean isEmptyFavs(Context context) {
		return (lenghtFavorites(context) == 0);
	}

	/**
	 * Runs on the caller's thread without the Favorites.class lock. Every entry whose "effid"
	 * equals id is dropped. The output object is rebuilt on each pass, so with an empty store the
	 * loop never runs, json stays null, nothing is written and the error below is logged.
	 */
	public static void rmFavorite(final String id, final Context context) {
		JSONArray jarray = getFavsArray(context);
		JSONArray new_jarray = new JSONArray();
		JSONObject json = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		for (int i = 0; i < jarray.length(); i++) {
			try {
				if (jarray.getJSONObject(i) != null){	
					String current_id = jarray.getJSONObject(i).getString("effid");
					if (!(id.equals(current_id)))
						new_jarray.put(jarray.getJSONObject(i)) ;
				}
				json = new JSONObject();
				json.put("data", new_jarray);
				
			} catch (JSONException e) {
				Utils.log_e("favs","error parsing json array");
				Utils.log_printStackTrace(e);
			}
		}
		
		SharedPreferences.Editor editor = null;
		if (prefs != null){
			editor = prefs.edit();
			if (editor != null){
				if(json != null){
					editor.putString("favoritesJSON", json.toString());
					editor.commit();
					return;
				}
			}
		}
		Utils.log_e("Favs", "Error deleting favorite! id:"+id+" prefs "+prefs+" editor "+editor);
	}

	/**
	 * Returns the raw stored text, or the empty-array JSON when nothing is stored.
	 */
	public static String getFavoritesJSON(Context context) {
		String favs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("favoritesJSON", "{ \"data\":[ ] }");
		return favs;
	}

	/**
	 * Returns null when the parsed text has no "data" array.
	 */
	public static JSONArray getFavsArray(Context context){
		String favs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("favoritesJSON", "{ \"data\":[ ] }");
		JSONObject object = Utils.parseJSON(favs);
		JSONArray jarray = null;
		try {
			jarray = object.getJSONArray("data");
		} catch (JSONException e) {
			Utils.log_e("favs","Error in getting JSON "+favs.toString());
			Utils.log_printStackTrace(e);
		}
		return jarray;
	}
	
	/**
	 * Callers add to the returned object and write it back as the new store.
	 */
	public static JSONObject getFavsDict(Context context){
		String favs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("favoritesJSON", "{ \"data\":[ ] }");
		JSONObject object = Utils.parseJSON(favs);
		return object;
	}
	
	/**
	 * Fetches the item from query + id + "?lang=" + locale.
	 */
	private static JSONObject fav_getJSON(String id, Context context, String query){
     
		Utils.log_i("favs", "query "+query + id+"?lang="+Utils.getLocale(context));
		
		BufferedReader r = null;
		String url = query + id+"?lang="+Utils.getLocale(context);
		
		String content = "";

		try {
			// If opening the URL fails, r stays null and content stays empty; both callers save
			// nothing when this method returns null.
			InputStream in = (InputStream)new URL(url).getContent();

			r = new BufferedReader(new InputStreamReader(in));

		} catch (Exception e) {
			Utils.log_e("favs", "Error getting xml for fav id "+id);
			Utils.log_printStackTrace(e);
		}
	       
		if (r != null) {
			StringBuilder total = new StringBuilder();
			String line;
			try {
				// Lines are joined without separators, which leaves a JSON body intact.
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
			} catch (IOException e) {
				Utils.log_e("favs", "Error in reading xml from fav id "+id);
			} finally {
				try {
					r.close();
				} catch (IOException e) {
					Utils.log_e("favs", "Error in closing r");
				}
			}
			content = total.toString();
		}
		
		return getJSONObject(content);
	}
	
	/**
	 * Returns the first element of the response's "data" array, or null after a JSONException or a
	 * NullPointerException while reading it.
	 */
	public static JSONObject getJSONObject(String fav){
		Utils.log_e("favs", " json "+fav);
		JSONObject object = Utils.parseJSON(fav);
		JSONObject jObject = null;
		try {
			jObject = (JSONObject) object.getJSONArray("data").get(0);
		} catch (JSONException e) {
			Utils.log_e("favs","Error in getting JSON "+fav.toString());
			Utils.log_printStackTrace(e);
		} catch (NullPointerException e){  
			Utils.log_e("favs","Null pointer "+fav.toString());
			Utils.log_printStackTrace(e);
		}
		return jObject;
		
	}

	/**
	 * OK clears the store, shows a toast, then finishes and relaunches the activity with its own
	 * intent. "No" and back dismiss the dialog without changes.
	 */
	public static void clearFavs_showDialogSure(final Activity act){
		new AlertDialog.Builder(act)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(act.getString(R.string.clear_favorites))
        .setCancelable(true)
        .setMessage(act.getString(R.string.sure_confirm))
        .setPositiveButton(R.string.ok_normal, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Favorites.clearFavorites(act);
            	Toast.makeText(act, R.string.favorites_cleared, Toast.LENGTH_SHORT).show();
            	
            	//restart the activity
                act.finish();
                act.startActivity(act.getIntent());
            }
        })
        .setNegativeButton(act.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Nothing happens
            }
        })
        .show();
	}

}
