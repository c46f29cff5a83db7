// Stand-in for Amazon Mobile Ads' AdRegistration: keeps the app key; there is no service to register with.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {

	static String appKey;

	public static void setAppKey(String key) {
		appKey = key;
	}

	public static void registerApp(Context context) {
	}
}
