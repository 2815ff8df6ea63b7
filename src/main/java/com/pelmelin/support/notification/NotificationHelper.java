/*
 * Builds and posts one notification from fields set beforehand: title, text, channel id and name,
 * small icon, and an optional Intent started on tap. On Android O and later, show creates the
 * channel first. It then builds the notification with NotificationCompat and posts it under the
 * given id. Each show reads the current fields, so the helper can be reused.
 */
package com.pelmelin.support.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Shows one status-bar notification: set title, text, channel, small icon and the Intent started
 * when it is tapped, then show(id). On Android O and later the channel is created first.
 */
public class NotificationHelper {
    private final Context context;
    private String title = "";
    private String text = "";
    private String channelId = "default";
    private String channelName = "default";
    private Intent intent;
    private int smallIcon;

    public NotificationHelper(Context context) {
        // Keeps the application context when there is one, so the helper does not hold the passed
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setContentTitle2(String title) {
        this.title = title;
    }

    public void setContentText2(String text) {
        this.text = text;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setSmallIcon2(int resId) {
        this.smallIcon = resId;
    }

    public void show(int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Runs on every show; creating a channel that already exists only updates its name.
            manager.createNotificationChannel(
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(smallIcon)
                .setAutoCancel(true);
        if (intent != null) {
            // The id doubles as the request code, so each id gets its own PendingIntent, and a
            // later show with the same id updates that intent's extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE exists from Android M, so it is added only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, flags));
        }
        // Posting again with the same id replaces the earlier notification.
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }
}
