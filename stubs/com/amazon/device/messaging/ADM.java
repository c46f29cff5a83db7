// Stand-in for Amazon Device Messaging: registration gives a made-up id kept in the app's preferences.
package com.amazon.device.messaging;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class ADM {

	private final SharedPreferences prefs;

	public ADM(Context context) {
		prefs = context.getSharedPreferences("adm", 0);
	}

	public boolean isSupported() {
		return "Amazon".equals(Build.MANUFACTURER);
	}

	public String getRegistrationId() {
		return prefs.getString("registration_id", null);
	}

	public void startRegister() {
		// Unlike ADM, no onRegistered callback follows; the made-up id is readable at once.
		prefs.edit().putString("registration_id", "adm-" + UUID.randomUUID()).commit();
	}
}
