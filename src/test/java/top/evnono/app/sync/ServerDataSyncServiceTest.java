/*
 * Tests one sync pass of ServerDataSyncService against feeds served by FakeServers under SITE and
 * a ping answered by the RakNet responder. Each section (news, staff, duels, online count,
 * version) compares the fresh data with values stored in PREFS_NAME. It posts a notification with
 * a fixed id and channel only when the stored value moves on in the direction the test expects,
 * and its notify toggle is not false. Most tests call doSync directly on the test thread; one runs
 * the real job and waits for it to finish.
 */
package top.evnono.app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import top.evnono.app.FakeServers;
import top.evnono.app.widget.ServerStatusWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class ServerDataSyncServiceTest {

    /**
     * All feed URLs are SITE plus a file name, matching what the sync requests.
     */
    private static final String SITE = "https://game-server.example/";

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        FakeServers.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(ServerDataSyncService.PREFS_NAME, 0);
    }

    private void sync() {
        ServerDataSyncService.doSync(app);
    }

    /**
     * Each kind of event has its own id: 201 news, 202 staff, 203 new season, 204 new leader, 205
     * online peak, 206 update.
     */
    private Notification posted(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private static void assertPosted(Notification n, String channel, String title, String text, String tab) {
        assertNotNull(n);
        assertEquals(channel, n.getChannelId());
        if (title != null) assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's tap intent must carry the tab that MainActivity opens from
        // target_tab.
        assertEquals(tab, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("target_tab"));
    }

    /**
     * The newest item comes first; news(5) stores 5, and news(6) then counts as newer.
     */
    private static String news(int id) {
        return "[{\"id\":" + id + ",\"title_ru\":\"Ивент\",\"preview_ru\":\"Сегодня в 18:00\"},{\"id\":1}]";
    }

    private static String duels(int season, String leader) {
        return "{\"season\":" + season + ",\"leaderboard\":[{\"name\":\"" + leader + "\"},{\"name\":\"Zed\"}]}";
    }

    @Test
    public void jobStoresABaselineThenPostsNewerNews() throws Exception {
        FakeServers.serve(SITE + "news.json", news(5));
        // The first run only stores a baseline; nothing is posted, because there was no earlier id
        // to compare with.
        runJob();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(5, prefs().getInt("last_news_id", -1));

        FakeServers.serve(SITE + "news.json", news(6));
        runJob();
        assertEquals(1, shadowOf(notifications).size());
        assertPosted(posted(201), NotificationHelper.CHANNEL_NEWS, "📰 Ивент", "Сегодня в 18:00", "news");
    }

    /**
     * onStartJob must return true, meaning the work goes on in the background, and the test waits
     * until the job reports that it has finished.
     */
    private void runJob() throws Exception {
        ServerDataSyncService service = Robolectric.setupService(ServerDataSyncService.class);
        assertTrue(service.onStartJob(null));
        FakeServers.waitUntil(() -> shadowOf(service).getIsJobFinished());
    }

    @Test
    public void staffNewMemberAndChangedWarningEachPost() {
        FakeServers.serve(SITE + "staff.json", "{\"moderators\":[{\"name\":\"Ann\",\"warns\":0}]}");
        sync();
        FakeServers.serve(SITE + "staff.json", "{\"moderators\":[{\"name\":\"Ann\",\"warns\":0}],\"helpers\":[{\"name\":\"Bob\"}]}");
        // The staff list grows from one to two members, which posts the new-member text.
        sync();
        assertPosted(posted(202), NotificationHelper.CHANNEL_STAFF, "🛡️ Изменение в стаффе EVNONO",
                "В состав персонала принят новый сотрудник!", "staff");

        notifications.cancelAll();
        FakeServers.serve(SITE + "staff.json", "{\"moderators\":[{\"name\":\"Ann\",\"warns\":1}],\"helpers\":[{\"name\":\"Bob\"}]}");
        sync();
        // A changed warn count with the same members posts the warnings text instead; the title is
        // not checked.
        assertPosted(posted(202), NotificationHelper.CHANNEL_STAFF, null, "Обновлены предупреждения и статусы стаффа.", "staff");
        // Warnings are stored as "name (n варн), " for each member who has any, so the single
        // entry keeps its trailing separator.
        assertEquals("Ann (1 варн), ", prefs().getString("last_staff_warns", null));

        notifications.cancelAll();
        // The data has not changed, so a further run posts nothing.
        sync();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void duelsPostANewSeasonOrANewLeader() {
        FakeServers.serve(SITE + "duels.json", duels(2, "Alex"));
        sync();
        FakeServers.serve(SITE + "duels.json", duels(2, "Bob"));
        sync();
        assertPosted(posted(204), NotificationHelper.CHANNEL_DUELS, "🏆 Новый топ-1 дуэлей!",
                "Игрок Bob возглавил лидерборд арены!", "duels");

        notifications.cancelAll();
        // When the season number changes, the season notice 203 is posted and the leader notice
        // 204 is not, even though the leader changed; the new leader is still stored.
        FakeServers.serve(SITE + "duels.json", duels(3, "Carl"));
        sync();
        assertPosted(posted(203), NotificationHelper.CHANNEL_DUELS, "⚔️ Новый сезон дуэлей!",
                "Начался сезон 3! Заходи сражаться за призы.", "duels");
        assertNull(posted(204));
        assertEquals("Carl", prefs().getString("last_duels_top", null));
    }

    @Test
    public void onlinePeakPostsOnceWhenCrossingHundredUpward() {
        // 95 is under 100, so nothing is posted.
        FakeServers.pingReply = FakeServers.pong("EVNONO", "1.21.0", 95, 300);
        sync();
        assertEquals(0, shadowOf(notifications).size());

        // The count goes from 95 to 120, crossing 100 upward, so the peak notice is posted with
        // the count and the server address.
        FakeServers.pingReply = FakeServers.pong("EVNONO", "1.21.0", 120, 300);
        sync();
        assertPosted(posted(205), NotificationHelper.CHANNEL_ONLINE, "🔥 Пиковый онлайн на EVNONO!",
                "На сервере сейчас играют 120 человек! Подключайся: game-server.example:19132", "server");

        notifications.cancelAll();
        // 130 is still above 100 with no new crossing, so nothing is posted, but the count, the
        // maximum and the online flag are still stored.
        FakeServers.pingReply = FakeServers.pong("EVNONO", "1.21.0", 130, 300);
        sync();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(130, prefs().getInt("last_online_val", 0));
        assertEquals(300, prefs().getInt("max_players_val", 0));
        assertTrue(prefs().getBoolean("server_is_online", false));
    }

    @Test
    public void newerVersionPostsOnTheUpdatesChannel() {
        // versionCode 3 matches the app's build 3, so no update is announced; 4 is newer and posts
        // on the updates channel.
        FakeServers.serve(SITE + "version.json", "{\"versionCode\":3,\"versionName\":\"1.2.0\"}");
        sync();
        assertEquals(0, shadowOf(notifications).size());

        FakeServers.serve(SITE + "version.json", "{\"versionCode\":4,\"versionName\":\"1.3.0\"}");
        sync();
        assertPosted(posted(206), NotificationHelper.CHANNEL_UPDATES, "🚀 Доступно обновление EVNONO v1.3.0",
                "Нажмите, чтобы обновиться поверх старой версии без потери данных", "settings");
    }

    @Test
    public void togglesSilenceTheirKindWhileStoredValuesMoveOn() {
        FakeServers.serve(SITE + "news.json", news(5));
        FakeServers.serve(SITE + "staff.json", "{\"moderators\":[{\"name\":\"Ann\"}]}");
        FakeServers.serve(SITE + "duels.json", duels(2, "Alex"));
        FakeServers.pingReply = FakeServers.pong("EVNONO", "1.21.0", 50, 200);
        sync();
        // With every toggle false, the next run must post nothing, while still moving each stored
        // value to the new data.
        prefs().edit().putBoolean("notify_news", false).putBoolean("notify_staff", false)
                .putBoolean("notify_duels", false).putBoolean("notify_online", false).apply();

        FakeServers.serve(SITE + "news.json", news(6));
        FakeServers.serve(SITE + "staff.json", "{\"moderators\":[{\"name\":\"Ann\"},{\"name\":\"Bob\"}]}");
        FakeServers.serve(SITE + "duels.json", duels(3, "Bob"));
        FakeServers.pingReply = FakeServers.pong("EVNONO", "1.21.0", 150, 200);
        sync();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(6, prefs().getInt("last_news_id", 0));
        assertEquals(2, prefs().getInt("last_staff_count", 0));
        assertEquals(3, prefs().getInt("last_duels_season", 0));
        assertEquals(150, prefs().getInt("last_online_val", 0));

        // Removing the toggles restores their default, but the data did not change since the last
        // run, so nothing is posted.
        prefs().edit().remove("notify_news").remove("notify_staff").remove("notify_duels").remove("notify_online").apply();
        sync();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aFailingOrBrokenFeedLeavesTheOtherSectionsWorking() {
        FakeServers.serve(SITE + "news.json", news(5));
        FakeServers.serve(SITE + "duels.json", duels(2, "Alex"));
        sync();

        // A truncated news body fails to parse, so last_news_id stays 5, while the duels section
        // still posts its notice.
        FakeServers.serve(SITE + "news.json", "[{\"id\":9,");
        FakeServers.serve(SITE + "duels.json", duels(2, "Bob"));
        sync();
        assertEquals(5, prefs().getInt("last_news_id", 0));
        assertPosted(posted(204), NotificationHelper.CHANNEL_DUELS, null, "Игрок Bob возглавил лидерборд арены!", "duels");
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void runEndsWithAWidgetRefreshThatReachesTheProvider() {
        sync();
        // The last broadcast sent must be the widget refresh, limited to this app's package.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(ServerStatusWidgetProvider.ACTION_REFRESH_WIDGET, sent.getAction());
        assertEquals(app.getPackageName(), sent.getPackage());

        // Delivering the broadcast on the main looper makes the widget provider show its toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Обновление статуса сервера EVNONO..."));
    }

    @Test
    public void bootSchedulesThePeriodicSyncAgain() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        scheduler.cancelAll();
        // A boot broadcast after all jobs are cancelled must schedule the periodic fifteen-minute
        // job again, allowing any network.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        JobInfo job = scheduler.getPendingJob(ServerDataSyncService.JOB_ID);
        assertNotNull(job);
        assertTrue(job.isPeriodic());
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }
}
