package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the notification compat builder under its shrunk library name: it builds a real
 * android.app.Notification.
 */
public class e {

    /** Big text style. */
    public static class c {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public c a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    /** Notification builder. */
    public static class d {
        private final Notification.Builder builder;

        public d(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public d e(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public d b(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public d a(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public d a(c style) {
            builder.setStyle(style.style);
            return this;
        }

        public d a(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        public d a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public d c(int number) {
            builder.setNumber(number);
            return this;
        }

        public d d(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public d a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public d c(boolean showWhen) {
            builder.setShowWhen(showWhen);
            return this;
        }

        public d d(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
