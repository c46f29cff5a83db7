/*
 * Handles cloud-messaging intents that a wakeful broadcast receiver passes to the IntentService
 * worker thread. Send errors, deleted-message events and ordinary messages each become a
 * status-bar notification; other message types are ignored. For an ordinary message, it first
 * saves the registration id carried in the intent if none is stored yet. onHandleIntent ends by
 * releasing the receiver's wake lock. A notification is posted only while the app's notification
 * setting is on, and each new one replaces the previous one under a single id.
 */
package com.obvotra.components.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obvotra.components.R;
import com.obvotra.components.activities.Settings;
import com.obvotra.components.utils.Utils;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GCMIntentService";
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    /**
     * The activity opened when a notification is tapped; it stays null with the no-argument
     * constructor, and then notifications carry no content intent.
     */
    public Class<?> activity = null;

    /**
     * A notification opens the given activity.
     */
    public GcmIntentService(Class<?> activity) {
        super("GcmIntentService");
        this.activity = activity;
    }

    /**
     * The no-argument constructor lets the system create the service; it leaves activity null.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Any message types
			 * not handled here are ignored.
			 */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // Both error kinds post the whole extras bundle as the notification text.
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                try {
                    // The id is only filled in when none is saved, so an existing id is never
                    // overwritten here. Any failure is logged, and the message is still posted
                    // below.
                    SharedPreferences prefs = Notifications.getGCMPreferences(getApplicationContext());
                    String saved_regid = prefs.getString(Notifications.PROPERTY_REG_ID, "");
                    Utils.log_d(TAG, "saved regid " + (saved_regid.equals("") ? "none" : "present"));
                    if(saved_regid.equals("")) {
                        String regid = intent.getStringExtra("registration_id");
                        Utils.log_d(TAG, "intent regid " + ((regid == null || regid.equals("")) ? "none" : "present"));
                        if(regid != null && !regid.equals("")) {
                            // storeRegistrationId also records the current app version and marks
                            // the backend registration as unconfirmed.
                            Notifications.storeRegistrationId(getApplicationContext(), regid);
                        }
                    }
                } catch (Exception e) {
                    Utils.log_e(TAG, "Failed to load reg id from id");
                }

                // Post notification of received message.
                Utils.log_i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // Uses the 'message' extra as the text; it is null if the payload has no such key.
                sendNotification(extras.getString("message"));
                Utils.log_i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
		// While notifications are disabled in settings, the message is dropped without any log.
		if(Settings.areNotificationsEnabled(this)) {
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

			Uri soundNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			// Big-text style lets long messages expand, auto-cancel dismisses the notification on
			// tap, and only-alert-once keeps an update to a notification still on screen silent.
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.icon)
							.setAutoCancel(true)
							.setOnlyAlertOnce(true)
							.setContentTitle(getString(R.string.app_name))
							.setSound(soundNotification)
							.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(msg))
							.setContentText(msg);

			if(activity != null) {

				// Request code 0 with the same activity class yields one matching PendingIntent
				// for every notification.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						new Intent(this, activity), PendingIntent.FLAG_IMMUTABLE);
				mBuilder.setContentIntent(contentIntent);
			}

			// NOTIFICATION_ID is fixed at 1, so a new message replaces the one still shown instead
			// of stacking.
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
    }
}
