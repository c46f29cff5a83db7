// Stand-in for the support library's NotificationCompat: hands on to the platform Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

@SuppressWarnings("deprecation")
public class NotificationCompat {

	static final String DEFAULT_CHANNEL = "default";

	public static class Builder {
		private final Notification.Builder b;

		public Builder(Context context) {
			// From API 26 a notification needs a channel: a default one is made here.
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Every construction registers the channel again, named with the app's label; the
				// support library's Builder(Context) creates no channel.
				nm.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL,
						context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
				b = new Notification.Builder(context, DEFAULT_CHANNEL);
			} else
				b = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
		public Builder setAutoCancel(boolean autoCancel) { b.setAutoCancel(autoCancel); return this; }
		public Builder setOnlyAlertOnce(boolean onlyAlertOnce) { b.setOnlyAlertOnce(onlyAlertOnce); return this; }
		public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
		public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
		public Builder setSound(Uri sound) { b.setSound(sound); return this; }
		public Builder setStyle(BigTextStyle style) { b.setStyle(style.style); return this; }
		public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }

		public Notification build() { return b.build(); }
	}

	public static class BigTextStyle {
		final Notification.BigTextStyle style = new Notification.BigTextStyle();

		public BigTextStyle bigText(CharSequence cs) { style.bigText(cs); return this; }
	}
}
