package de.caldetor.tritonus;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/** Builds the foreground service's notification through androidx NotificationCompat. */
public final class NotificationHelper {

	public static class Builder {

		private final NotificationCompat.Builder builder;

		public Builder(Context context, String channelId) {
			builder = new NotificationCompat.Builder(context, channelId);
		}

		public Builder setTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setColor(int color) {
			builder.setColor(color);
			return this;
		}

		public Builder setIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
