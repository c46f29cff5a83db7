/*
 * Saves, restores and clears the Facebook access token and its expiry in the private
 * "facebook-session" preferences. LoginButton saves after a login and clears on logout, and
 * FbChooseAlbum restores them into new session objects.
 */
package com.obvotra.components.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (token and expiry) in preferences.
 */
public class FbSessionStore {

	private static final String KEY = "facebook-session";

	public static void save(Facebook session, Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit()
				.putString("access_token", session.getAccessToken())
				.putLong("expires_in", session.getAccessExpires()).commit();
	}

	public static void restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// With nothing stored, the session gets a null token and an expiry of 0.
		session.setAccessToken(prefs.getString("access_token", null));
		session.setAccessExpires(prefs.getLong("expires_in", 0));
	}

	public static void clear(Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
