/*
 * Runs the background sync: when the job starts, doSync runs on a worker thread. doSync makes five
 * independent checks: news, staff, duels, game-server status and app version. Each check compares
 * fresh data with the last snapshot in the shared preferences file, notifies through
 * NotificationHelper on a change, and saves the new snapshot. Every step has its own try block, so
 * one failing step does not stop the rest. At the end a widget-refresh broadcast is always sent.
 */
package top.evnono.app.sync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import top.evnono.app.net.BedrockServerQuery;
import top.evnono.app.update.UpdateChecker;

public class ServerDataSyncService extends JobService {

    /**
     * This must match the id BootReceiver schedules with, because the scheduler identifies the job
     * by it.
     */
    public static final int JOB_ID = 1001;
    /**
     * A single preferences file holds both the user's notification switches and every last-seen
     * snapshot.
     */
    public static final String PREFS_NAME = "evnono_sync_prefs";

    @Override
    public boolean onStartJob(final JobParameters params) {
        // onStartJob runs on the main thread, so network work goes to a new thread. Returning true
        // keeps the job active until jobFinished is called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doSync(getApplicationContext());
                // Passing false means this run is not retried as a failure. The periodic schedule
                // continues regardless.
                jobFinished(params, false);
            }
        }).start();
        return true; // Работа выполняется в фоновом потоке
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks the system to reschedule. The worker thread is not interrupted and may keep
        // running.
        return true; // Перепланировать, если работа прервана системой
    }

    public static void doSync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Every switch defaults to on. The switches only decide whether a notification is posted;
        // snapshots are saved either way, so turning a switch on later does not trigger alerts for
        // older changes.
        boolean notifyNews = prefs.getBoolean("notify_news", true);
        boolean notifyStaff = prefs.getBoolean("notify_staff", true);
        boolean notifyDuels = prefs.getBoolean("notify_duels", true);
        boolean notifyOnline = prefs.getBoolean("notify_online", true);

        // 1. Проверка новостей
        try {
            String newsJson = fetchUrl("https://game-server.example/news.json");
            // fetchUrl returns null on any non-200 response or error. The step is then skipped and
            // its stored state stays unchanged.
            if (newsJson != null) {
                JSONArray newsArray = new JSONArray(newsJson);
                if (newsArray.length() > 0) {
                    // The first array element is treated as the latest item.
                    JSONObject latestNews = newsArray.getJSONObject(0);
                    // Without an "id", the array length is used instead. For example, five items
                    // give an id of 5.
                    int currentId = latestNews.optInt("id", newsArray.length());
                    String title = latestNews.optString("title_ru", latestNews.optString("title", "Новая новость"));
                    String preview = latestNews.optString("preview_ru", latestNews.optString("preview", "Подробности в приложении"));

                    int lastId = prefs.getInt("last_news_id", -1);
                    // -1 marks the first run: only a baseline is stored. For example, a stored 12
                    // and a current 13 post a notification.
                    if (lastId != -1 && currentId > lastId && notifyNews) {
                        NotificationHelper.sendNotification(context, NotificationHelper.CHANNEL_NEWS, 201, "📰 " + title, preview, "news");
                    }
                    // The id is saved even when it went down. So after 12 → 10, a later 11
                    // notifies again.
                    prefs.edit().putInt("last_news_id", currentId).apply();
                }
            }
        } catch (Exception ignored) {}

        // 2. Проверка персонала
        try {
            String staffJson = fetchUrl("https://game-server.example/staff.json");
            if (staffJson != null) {
                JSONObject staffObj = new JSONObject(staffJson);
                int totalStaff = 0;
                StringBuilder warnsStr = new StringBuilder();

                // Only these five keys are counted. Any other top-level key is ignored.
                String[] categories = {"administration", "senior_moderators", "moderators", "helpers", "trainees"};
                for (String cat : categories) {
                    if (staffObj.has(cat)) {
                        JSONArray array = staffObj.getJSONArray(cat);
                        totalStaff += array.length();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject modObj = array.getJSONObject(i);
                            int warns = modObj.optInt("warns", 0);
                            if (warns > 0) {
                                // The warning string lists each member with warnings in category
                                // order, then array order. Any reordering or change to a count
                                // makes it differ from the stored copy.
                                warnsStr.append(modObj.optString("name"))
                                        .append(" (").append(warns).append(" варн), ");
                            }
                        }
                    }
                }

                int lastTotalStaff = prefs.getInt("last_staff_count", -1);
                String lastWarns = prefs.getString("last_staff_warns", "");
                String currentWarns = warnsStr.toString();

                // A notification needs a stored baseline plus a change in either the head count or
                // the warning string.
                if (lastTotalStaff != -1 && (totalStaff != lastTotalStaff || !currentWarns.equals(lastWarns))) {
                    if (notifyStaff) {
                        // Only a higher count picks the new-member text. A drop, such as 10 → 9,
                        // or a warnings-only change picks the second text.
                        String staffMsg = totalStaff > lastTotalStaff ? 
                                "В состав персонала принят новый сотрудник!" : 
                                "Обновлены предупреждения и статусы стаффа.";
                        NotificationHelper.sendNotification(context, NotificationHelper.CHANNEL_STAFF, 202, 
                                "🛡️ Изменение в стаффе EVNONO", staffMsg, "staff");
                    }
                }
                prefs.edit().putInt("last_staff_count", totalStaff)
                        .putString("last_staff_warns", currentWarns)
                        .apply();
            }
        } catch (Exception ignored) {}

        // 3. Проверка дуэлей
        try {
            String duelJson = fetchUrl("https://game-server.example/duels.json");
            if (duelJson != null) {
                JSONObject duelObj = new JSONObject(duelJson);
                int season = duelObj.optInt("season", 1);
                String topName = "";
                if (duelObj.has("leaderboard")) {
                    JSONArray board = duelObj.getJSONArray("leaderboard");
                    if (board.length() > 0) {
                        topName = board.getJSONObject(0).optString("name", "");
                    }
                }

                int lastSeason = prefs.getInt("last_duels_season", -1);
                String lastTopName = prefs.getString("last_duels_top", "");

                // A season increase takes priority. For example, season 3 → 4 together with a new
                // leader posts only notification 203. A leader change alone posts 204, and only
                // when both names are non-empty.
                if (lastSeason != -1 && season > lastSeason && notifyDuels) {
                    NotificationHelper.sendNotification(context, NotificationHelper.CHANNEL_DUELS, 203, 
                            "⚔️ Новый сезон дуэлей!", "Начался сезон " + season + "! Заходи сражаться за призы.", "duels");
                } else if (!lastTopName.isEmpty() && !topName.isEmpty() && !lastTopName.equals(topName) && notifyDuels) {
                    NotificationHelper.sendNotification(context, NotificationHelper.CHANNEL_DUELS, 204, 
                            "🏆 Новый топ-1 дуэлей!", "Игрок " + topName + " возглавил лидерборд арены!", "duels");
                }
                // The season and leader are stored even when the duels switch is off.
                prefs.edit().putInt("last_duels_season", season).putString("last_duels_top", topName).apply();
            }
        } catch (Exception ignored) {}

        // 4. Проверка сервера (Bedrock Query)
        try {
            BedrockServerQuery.Status status = BedrockServerQuery.query();
            if (status.online) {
                int currentOnline = status.onlinePlayers;
                // A non-positive maximum is replaced by 200 before it is stored.
                int currentMax = status.maxPlayers > 0 ? status.maxPlayers : 200;
                int lastOnline = prefs.getInt("last_online_val", 0);

                // This fires only when the count crosses 100 going up. For example, 95 → 120
                // notifies, 120 → 130 does not, and a drop to 80 followed by 101 notifies again.
                if (currentOnline >= 100 && lastOnline < 100 && notifyOnline) {
                    NotificationHelper.sendNotification(context, NotificationHelper.CHANNEL_ONLINE, 205, 
                            "🔥 Пиковый онлайн на EVNONO!", "На сервере сейчас играют " + currentOnline + " человек! Подключайся: game-server.example:19132", "server");
                }
                prefs.edit().putBoolean("server_is_online", true)
                        .putInt("last_online_val", currentOnline)
                        .putInt("max_players_val", currentMax)
                        .putLong("last_online_ts", System.currentTimeMillis())
                        .apply();
            } else if (status.isConfirmedOffline) {
                prefs.edit().putBoolean("server_is_online", false)
                        .putInt("last_online_val", 0)
                        .putLong("last_online_ts", System.currentTimeMillis())
                        .apply();
            }
        } catch (Exception ignored) {}

        // 5. Проверка версии приложения
        try {
            String versionJson = fetchUrl("https://game-server.example/version.json");
            if (versionJson != null) {
                JSONObject versionObj = new JSONObject(versionJson);
                int remoteVersionCode = versionObj.optInt("versionCode", 1);
                String remoteVersionName = versionObj.optString("versionName", "1.2.0");

                // Nothing is remembered between runs. While the remote code stays higher, each run
                // reposts notification 206, which replaces the previous one. No preference switch
                // gates this step.
                if (remoteVersionCode > UpdateChecker.CURRENT_VERSION_CODE) {
                    NotificationHelper.sendNotification(context, NotificationHelper.CHANNEL_UPDATES, 206, 
                            "🚀 Доступно обновление EVNONO v" + remoteVersionName, "Нажмите, чтобы обновиться поверх старой версии без потери данных", "settings");
                }
            }
        } catch (Exception ignored) {}

        // Заставляем обновить UI виджетов на домашнем экране
        Intent widgetIntent = new Intent("top.evnono.app.ACTION_REFRESH_WIDGET").setPackage(context.getPackageName());
        // setPackage limits delivery to this app's own receivers. The broadcast is sent even if
        // every step failed.
        context.sendBroadcast(widgetIntent);
    }

    /**
     * Returns the full response body with each line ending in '\n', or null for any non-200 status
     * or exception. Connect and read each time out after 6 s.
     */
    public static String fetchUrl(String urlString) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("User-Agent", "EVNONO-Android-App/1.0.0");
            int code = conn.getResponseCode();
            if (code == 200) {
                // No charset is given, so the platform default is used, which is UTF-8 on Android.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    response.append(line).append('\n');
                }
                br.close();
                return response.toString();
            }
        } catch (Exception e) {
            // Ошибки сети игнорируются
        } finally {
            // The connection is released on every path, including after the early return.
            if (conn != null) conn.disconnect();
        }
        return null;
    }
}
