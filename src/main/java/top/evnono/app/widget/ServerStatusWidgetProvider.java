/*
 * Home-screen widget showing the game server's last known status from the "evnono_sync_prefs"
 * preferences, with buttons wired to broadcasts handled by this same class. A refresh broadcast
 * shows a loading label, queries the server on a background thread kept alive with goAsync, stores
 * the outcome and redraws every instance on the main thread. A plain widget update only redraws
 * from stored values. The play broadcast opens a Minecraft link for adding the server, falling
 * back to the main activity. updateAppWidget is the single renderer and reads only the stored
 * keys, so the query code and it must agree on key names and defaults.
 */
package top.evnono.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import top.evnono.app.LocaleManager;
import top.evnono.app.MainActivity;
import top.evnono.app.R;
import top.evnono.app.net.BedrockServerQuery;

public class ServerStatusWidgetProvider extends AppWidgetProvider {

    /**
     * The PendingIntents built in updateAppWidget name this class explicitly, so these actions
     * arrive in onReceive.
     */
    public static final String ACTION_REFRESH_WIDGET = "top.evnono.app.ACTION_REFRESH_WIDGET";
    public static final String ACTION_PLAY_GAME = "top.evnono.app.ACTION_PLAY_GAME";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles standard widget broadcasts, including calling onUpdate for
        // ACTION_APPWIDGET_UPDATE, before the custom branches below run.
        super.onReceive(context, intent);
        
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return;

        if (ACTION_PLAY_GAME.equals(action)) {
            Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("minecraft://?addExternalServer=EVNONO|server.example:19132"));
            // Needed because a receiver's context is not an activity.
            playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no app handles the link, startActivity throws and the catch opens the main
            // activity with a toast instead.
            try {
                context.startActivity(playIntent);
            } catch (Exception e) {
                Intent openApp = new Intent(context, MainActivity.class);
                openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(openApp);
                String lang = LocaleManager.getLanguage(context);
                try {
                    // Any exception from the toast is swallowed, so it cannot abort the receiver
                    // after the app was already opened.
                    Toast.makeText(context, LocaleManager.getMinecraftNotInstalled(lang), Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {}
            }
        } else if (ACTION_REFRESH_WIDGET.equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // Asynchronously refresh the server status and allow an appropriate status text in current language
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, ServerStatusWidgetProvider.class);
            // All placed instances are covered, because the refresh intent carries no widget id
            // and cannot tell which one was tapped.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            final String lang = LocaleManager.getLanguage(context);

            if (ACTION_REFRESH_WIDGET.equals(action)) {
                // Update loading indicator in all widgets
                for (int widgetId : appWidgetIds) {
                    RemoteViews loadingViews = new RemoteViews(context.getPackageName(), R.layout.widget_server_status);
                    loadingViews.setTextViewText(R.id.widget_btn_refresh, LocaleManager.getWidgetRefreshing(lang));
                    // A partial update changes only the button label and keeps the existing values
                    // and click handlers; a full update with this bare RemoteViews would replace
                    // them.
                    appWidgetManager.partiallyUpdateAppWidget(widgetId, loadingViews);
                }
                
                try {
                    Toast.makeText(context, LocaleManager.getWidgetRefreshToast(lang), Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {}

                // goAsync keeps the broadcast active after onReceive returns, until finish is
                // called in the finally block once the query ends.
                final BroadcastReceiver.PendingResult pendingResult = goAsync();
                new Thread(() -> {
                    try {
                        BedrockServerQuery.Status status = BedrockServerQuery.query();
                        SharedPreferences syncPrefs = context.getSharedPreferences("evnono_sync_prefs", Context.MODE_PRIVATE);
                        
                        // Three outcomes: online stores fresh counts, confirmed offline stores
                        // zero, and anything else keeps the stored values.
                        if (status.online) {
                            // A reported maximum of 0 or less is stored as 200, matching the
                            // default in updateAppWidget; the timestamp becomes the shown update
                            // time.
                            syncPrefs.edit()
                                    .putBoolean("server_is_online", true)
                                    .putInt("last_online_val", status.onlinePlayers)
                                    .putInt("max_players_val", status.maxPlayers > 0 ? status.maxPlayers : 200)
                                    .putLong("last_online_ts", System.currentTimeMillis())
                                    .apply();
                            
                            // Widget updates and toasts are posted to the main looper, because
                            // toasts need a thread with a looper.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                updateAllWidgets(context);
                                try {
                                    Toast.makeText(context, LocaleManager.getWidgetRefreshedToast(lang, status.onlinePlayers), Toast.LENGTH_SHORT).show();
                                } catch (Exception ignored) {}
                            });
                        } else if (status.isConfirmedOffline) {
                            // max_players_val is left unchanged, since the offline view does not
                            // display it.
                            syncPrefs.edit()
                                    .putBoolean("server_is_online", false)
                                    .putInt("last_online_val", 0)
                                    .putLong("last_online_ts", System.currentTimeMillis())
                                    .apply();
                                    
                            new Handler(Looper.getMainLooper()).post(() -> {
                                updateAllWidgets(context);
                            });
                        } else {
                            // Neither online nor confirmed offline: keep stored values and report a network error
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // Redrawing without new data still restores the refresh button
                                // label that was replaced by the loading text.
                                updateAllWidgets(context);
                                try {
                                    Toast.makeText(context, LocaleManager.getWidgetNetworkErrorToast(lang), Toast.LENGTH_SHORT).show();
                                } catch (Exception ignored) {}
                            });
                        }
                    } catch (Exception e) {
                        // Nothing is stored after an exception, but widgets are redrawn so the
                        // loading label does not stay on screen.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            updateAllWidgets(context);
                        });
                    } finally {
                        // Called on every path, so the pending broadcast is always completed once.
                        pendingResult.finish();
                    }
                }).start();
            } else {
                // A plain update broadcast redraws from stored values without a network query.
                for (int appWidgetId : appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                }
            }
        }
    }

    /**
     * Static, so it can redraw all instances without a provider instance, as the refresh thread
     * does for each outcome.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, ServerStatusWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences syncPrefs = context.getSharedPreferences("evnono_sync_prefs", Context.MODE_PRIVATE);
        // Before any refresh the defaults show online with 0 players of 200 and the current time
        // as the update time.
        boolean isOnline = syncPrefs.getBoolean("server_is_online", true);
        int onlineVal = syncPrefs.getInt("last_online_val", 0);
        int maxVal = syncPrefs.getInt("max_players_val", 200);
        long lastTs = syncPrefs.getLong("last_online_ts", System.currentTimeMillis());

        final String lang = LocaleManager.getLanguage(context);
        String nickname = LocaleManager.getNickname(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_server_status);

        // 1. Status Badges & Counters
        if (isOnline) {
            views.setTextViewText(R.id.widget_status_badge, LocaleManager.getWidgetOnlineBadge(lang));
            views.setTextColor(R.id.widget_status_badge, Color.parseColor("#A3E635"));
            views.setTextViewText(R.id.widget_online_count, String.valueOf(onlineVal));
            views.setTextViewText(R.id.widget_max_count, LocaleManager.getWidgetOnlineSuffix(lang, maxVal));
            views.setTextColor(R.id.widget_online_count, Color.parseColor("#55FF55"));
        } else {
            views.setTextViewText(R.id.widget_status_badge, LocaleManager.getWidgetOfflineBadge(lang));
            views.setTextColor(R.id.widget_status_badge, Color.parseColor("#FFAAAA"));
            views.setTextViewText(R.id.widget_online_count, "0");
            views.setTextViewText(R.id.widget_max_count, LocaleManager.getWidgetMaintenance(lang));
            views.setTextColor(R.id.widget_online_count, Color.parseColor("#EF4444"));
        }

        // 2. Texts
        views.setTextViewText(R.id.widget_mode_text, LocaleManager.getWidgetMode(lang));
        views.setTextViewText(R.id.widget_player_chip, LocaleManager.getWidgetPlayer(lang, nickname));
        
        // Formats in the device's default locale; a stored time at 14:05 local becomes "14:05" in
        // the updated label.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String timeStr = sdf.format(new Date(lastTs));
        views.setTextViewText(R.id.widget_updated_time, LocaleManager.getWidgetUpdated(lang, timeStr));

        views.setTextViewText(R.id.widget_btn_refresh, LocaleManager.getWidgetRefreshBtn(lang));
        views.setTextViewText(R.id.widget_btn_play, LocaleManager.getWidgetPlayBtn(lang));

        // 3. Actions
        Intent launchIntent = new Intent(context, MainActivity.class);
        // Recent Android requires PendingIntents to declare mutability, and FLAG_UPDATE_CURRENT
        // replaces the extras of a matching existing PendingIntent.
        int baseFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request codes appWidgetId*10 plus 0 to 3 keep the four PendingIntents distinct within
        // and across widgets; widget 7 uses 70, 71, 72 and 73.
        PendingIntent launchPendingIntent = PendingIntent.getActivity(context, appWidgetId * 10, launchIntent, baseFlags);
        views.setOnClickPendingIntent(R.id.widget_root, launchPendingIntent);

        // Refresh button
        Intent refreshIntent = new Intent(context, ServerStatusWidgetProvider.class);
        refreshIntent.setAction(ACTION_REFRESH_WIDGET);
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 10 + 1, refreshIntent, baseFlags);
        views.setOnClickPendingIntent(R.id.widget_btn_refresh, refreshPendingIntent);

        // Play Button
        Intent playIntent = new Intent(context, ServerStatusWidgetProvider.class);
        playIntent.setAction(ACTION_PLAY_GAME);
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 10 + 2, playIntent, baseFlags);
        views.setOnClickPendingIntent(R.id.widget_btn_play, playPendingIntent);

        // Player chip -> Settings
        Intent settingsIntent = new Intent(context, MainActivity.class);
        // This intent differs from the launch intent only by this extra, which PendingIntent
        // matching ignores, so its own request code keeps FLAG_UPDATE_CURRENT from overwriting the
        // launch target.
        settingsIntent.putExtra("target_tab", "settings");
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, appWidgetId * 10 + 3, settingsIntent, baseFlags);
        views.setOnClickPendingIntent(R.id.widget_player_chip, settingsPendingIntent);

        // A full update replaces the widget's whole view set, including every click handler set
        // above.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
