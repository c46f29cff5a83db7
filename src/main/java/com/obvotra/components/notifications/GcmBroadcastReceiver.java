/*
 * Bridges push broadcasts to a service: subclasses set serviceClass, and each intent is redirected
 * to it with its extras and started while a wake lock keeps the device awake.
 */
package com.obvotra.components.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each push message, with its extras, to serviceClass under a wake lock; the service
 * releases it with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	protected Class<?> serviceClass;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The component is built from this app's package name, so the service must be declared in
		// the same app.
		ComponentName comp = new ComponentName(context.getPackageName(), serviceClass.getName());
		startWakefulService(context, intent.setComponent(comp));
		// Reports success to the ordered broadcast.
		setResultCode(Activity.RESULT_OK);
	}
}
