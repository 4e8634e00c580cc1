/*
 * Registers five notification channels and posts notifications that reopen MainActivity,
 * optionally carrying the tab to show. createChannels must have run before sendNotification uses
 * one of these channel ids, because on Android 8 and later a notification posted to a channel that
 * does not exist is not shown.
 */
package top.evnono.app.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import top.evnono.app.MainActivity;
import top.evnono.app.R;

public class NotificationHelper {

    /**
     * These ids are stored by the system with each channel. Renaming one creates a separate
     * channel and leaves the old one in the user's settings.
     */
    public static final String CHANNEL_NEWS = "channel_news";
    public static final String CHANNEL_STAFF = "channel_staff";
    public static final String CHANNEL_DUELS = "channel_duels";
    public static final String CHANNEL_ONLINE = "channel_online";
    public static final String CHANNEL_UPDATES = "channel_updates";

    /**
     * Calling this again is harmless. For an existing id the system only updates the name and
     * description, and it keeps the importance the user sees. Changing an importance below
     * therefore has no effect on installs that already have the channel.
     */
    public static void createChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        // High importance lets news alerts show as heads-up notifications. Lights and vibration
        // are switched on only for this channel.
        NotificationChannel newsChannel = new NotificationChannel(
                CHANNEL_NEWS, context.getString(R.string.channel_news_name), NotificationManager.IMPORTANCE_HIGH);
        newsChannel.setDescription(context.getString(R.string.channel_news_desc));
        newsChannel.enableLights(true);
        newsChannel.enableVibration(true);

        NotificationChannel staffChannel = new NotificationChannel(
                CHANNEL_STAFF, context.getString(R.string.channel_staff_name), NotificationManager.IMPORTANCE_DEFAULT);
        staffChannel.setDescription(context.getString(R.string.channel_staff_desc));

        NotificationChannel duelsChannel = new NotificationChannel(
                CHANNEL_DUELS, context.getString(R.string.channel_duels_name), NotificationManager.IMPORTANCE_DEFAULT);
        duelsChannel.setDescription(context.getString(R.string.channel_duels_desc));

        // Low importance keeps online-count alerts silent.
        NotificationChannel onlineChannel = new NotificationChannel(
                CHANNEL_ONLINE, context.getString(R.string.channel_online_name), NotificationManager.IMPORTANCE_LOW);
        onlineChannel.setDescription(context.getString(R.string.channel_online_desc));

        NotificationChannel updatesChannel = new NotificationChannel(
                CHANNEL_UPDATES, context.getString(R.string.channel_updates_name), NotificationManager.IMPORTANCE_HIGH);
        updatesChannel.setDescription(context.getString(R.string.channel_updates_desc));

        manager.createNotificationChannel(newsChannel);
        manager.createNotificationChannel(staffChannel);
        manager.createNotificationChannel(duelsChannel);
        manager.createNotificationChannel(onlineChannel);
        manager.createNotificationChannel(updatesChannel);
    }

    /**
     * Posts one notification that opens MainActivity. notificationId also serves as the
     * notification's identity, so a later call with the same id replaces the one already shown.
     */
    public static void sendNotification(Context context, String channelId, int notificationId, String title, String message, String targetTab) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        Intent intent = new Intent(context, MainActivity.class);
        // If MainActivity is already on top, these flags hand it the intent through onNewIntent
        // instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (targetTab != null) {
            // The tab extra is added only when given. With null, the activity opens without any
            // tab hint.
            intent.putExtra("target_tab", targetTab);
        }

        // The notification id is used as the request code, so each id keeps its own PendingIntent.
        // For example, 201 carrying "news" and 202 carrying "staff" do not overwrite each other's
        // extras, while FLAG_UPDATE_CURRENT refreshes the extras when the same id is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.mipmap.ic_launcher) // Стандартная лаунчер-иконка
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        manager.notify(notificationId, builder.build());
    }
}
