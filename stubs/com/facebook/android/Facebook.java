// Stand-in for the Facebook SDK's Facebook: a local sign-in and Graph GETs to the replacement server.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class Facebook {

	public static final String GRAPH_BASE_URL = "http://graph.facebook.example/";
	// A generated token lasts as long as a long-lived Graph token (60 days).
	private static final long TOKEN_LIFE = 60L * 24 * 3600 * 1000;

	private String mAccessToken = null;
	private long mAccessExpires = 0;

	// The local sign-in needs no app id.
	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		// An expiry of 0 counts as expired here, so setAccessToken alone never gives a valid
		// session, whereas the SDK treats an expiry of 0 as never expiring.
		return mAccessToken != null && System.currentTimeMillis() < mAccessExpires;
	}

	// No real sign-in: a local token is made and reported at once.
	public void authorize(Activity activity, DialogListener listener) {
		mAccessToken = UUID.randomUUID().toString();
		mAccessExpires = System.currentTimeMillis() + TOKEN_LIFE;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	// authorize completes at once, so no sign-in result is ever pending here.
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void logout(Context context) {
		mAccessToken = null;
		mAccessExpires = 0;
	}

	// GET of a Graph path; the body as text. The Graph refuses requests without a valid token.
	public String request(String graphPath) throws MalformedURLException, IOException, FacebookError {
		if (!isSessionValid())
			throw new FacebookError("An active access token must be used");
		InputStream in = new URL(GRAPH_BASE_URL + graphPath + "?access_token=" + mAccessToken).openStream();
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);
	}
}
