// Stand-in for the Facebook SDK's Util: JSON parsing and a plain alert.
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	// A Graph answer holding "error" throws a FacebookError with its message.
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		return json;
	}

	// An object answer is checked for an error as in parseJson; otherwise it must be an array.
	public static JSONArray parseJsonArray(String response) throws JSONException, FacebookError {
		if (response.startsWith("{"))
			parseJson(response);
		return new JSONArray(response);
	}

	public static void showAlert(Context context, String title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text).create().show();
	}
}
