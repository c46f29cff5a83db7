/*
 * Runs Amazon Device Messaging registration on a new thread, because the registry requests go
 * through XmlLoader, which works on the caller's thread. It sends the id with a device token to
 * the registry, then asks whether the registry found it. The id, versionCode and result go into
 * the preferences named after the package, so Notifications reads them as its own registration.
 */
package com.obvotra.components.notificationsAmazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.amazon.device.messaging.ADM;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.license.Security;
import com.obvotra.components.notifications.Notifications;
import com.obvotra.components.utils.Utils;

import org.json.JSONObject;

/**
 * Registration for notifications through Amazon Device Messaging, sent to the same device
 * registry as Notifications and kept in the same preferences, so Notifications.deleteRegistration
 * removes it too.
 */
public class ADMNotifications {

	static final String TAG = "ADMNotifications";

	public static void registerDevice(final Activity act) {
		final ADM adm = new ADM(act);
		// Devices without ADM get no registration at all, not even a stored id.
		if (!adm.isSupported()) {
			Utils.log_e(TAG, "ADM not supported");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				// Registers only when no id exists yet; the id is read again afterwards, and
				// nothing is stored while it is still null.
				if (adm.getRegistrationId() == null)
					adm.startRegister();
				String regid = adm.getRegistrationId();
				if (regid != null)
					store(act, regid, sendRegistrationIdToBackend(act, regid));
			}
		}).start();
	}

	private static boolean sendRegistrationIdToBackend(Context c, String regid) {
		try {
			String pkg = c.getPackageName();
			int version = c.getPackageManager().getPackageInfo(pkg, 0).versionCode;
			String android_id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Two-digit SDK level plus the SHA-1 of ANDROID_ID and SERIAL, e.g. "09_" followed by
			// 40 hex digits on SDK 9, so the token is the same on every install for that device.
			String device_token = String.format("%02d", Build.VERSION.SDK_INT) + "_" + Security.sha1Hash(android_id + Build.SERIAL);
			// Spaces become dashes because the value is put into the query string as it is.
			String device = (Build.MANUFACTURER + "-" + Build.MODEL).replaceAll(" ", "-");
			XmlLoader loader = new XmlLoader(c);
			// The response is ignored; only the follow-up check decides the result.
			loader.getXml("https://assets.backend.example/devices/create_mobile/1?device_token=" + device_token
					+ "&device=" + device + "&platform=amazon&app_id=" + Notifications.getAppId(pkg)
					+ "&version=" + version + "&lang=" + Utils.getLocale(c) + "&reg_id=" + regid);
			String check = loader.getXml("https://assets.backend.example/devices/is_registered/" + regid + "/" + device_token);
			// A failed fetch gives the kept copy or "", and "" fails to parse, so any error
			// returns false.
			return new JSONObject(check).getBoolean("found");
		} catch (Exception e) {
			Utils.log_printStackTrace(e);
			return false;
		}
	}

	// The keys Notifications reads: its id is valid only for the stored versionCode.
	private static void store(Context c, String regid, boolean confirmed) {
		try {
			SharedPreferences.Editor editor = c.getSharedPreferences(c.getPackageName(), 0).edit();
			editor.putString(Notifications.PROPERTY_REG_ID, regid);
			editor.putInt("appVersion", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode);
			editor.putString("IS_REGISTERED_CONFIRMATED", confirmed ? "yes" : "no");
			// commit writes synchronously, which is acceptable here because this runs on the
			// background thread.
			editor.commit();
		} catch (Exception e) {
			Utils.log_printStackTrace(e);
		}
	}
}
