// Stand-in for Google Cloud Messaging: a registration id fixed per sender, package and install.
package com.google.android.gms.gcm;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
	}

	public String register(String... senderIds) throws IOException {
		SharedPreferences p = prefs();
		String install = p.getString("install", null);
		if (install == null) {
			install = UUID.randomUUID().toString();
			p.edit().putString("install", install).commit();
		}
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(
					(Arrays.toString(senderIds) + context.getPackageName() + install).getBytes("UTF-8"));
			return "APA91" + String.format("%040x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// A later register gives a new id.
	public void unregister() throws IOException {
		prefs().edit().remove("install").commit();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
