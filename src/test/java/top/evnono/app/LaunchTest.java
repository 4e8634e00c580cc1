/*
 * Checks what a single cold start leaves behind. The Application named in the manifest must
 * already have created five notification channels and scheduled the periodic sync job. The
 * launcher activity must show Russian nav labels, load SITE_URL, add its own user-agent suffix and
 * expose the AndroidBridge interface. The update check and one sync started in the background must
 * reach the https addresses that FakeServers records. FakeServers.reset runs before each test, so
 * the wait below only sees this test's requests.
 */
package top.evnono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.evnono.app.sync.NotificationHelper;
import top.evnono.app.sync.ServerDataSyncService;
import top.evnono.app.update.UpdateChecker;

/** The app as its host starts it: the Application from the manifest, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        // Clears the request log and served bodies; otherwise requests made by an earlier test's
        // background sync could satisfy the wait at the end of the test.
        FakeServers.reset();
    }

    @Test
    public void startCreatesChannelsSchedulesSyncAndShowsTheSite() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ServerPocketApplication);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Counts every channel the Application created; adding or removing a channel changes this
        // number.
        assertEquals(5, nm.getNotificationChannels().size());
        assertEquals(app.getString(R.string.channel_news_name), nm.getNotificationChannel(NotificationHelper.CHANNEL_NEWS).getName());
        assertEquals(app.getString(R.string.channel_updates_desc), nm.getNotificationChannel(NotificationHelper.CHANNEL_UPDATES).getDescription());

        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(ServerDataSyncService.JOB_ID);
        assertNotNull(job);
        // 15 * 60 * 1000 = 900000 ms, the fifteen-minute period of the sync job.
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Сервер", ((TextView) activity.findViewById(R.id.nav_label_server)).getText().toString());
        assertEquals("Настройки", ((TextView) activity.findViewById(R.id.nav_label_settings)).getText().toString());
        WebView webView = activity.findViewById(R.id.main_webview);
        assertEquals(MainActivity.SITE_URL, org.robolectric.Shadows.shadowOf(webView).getLastLoadedUrl());
        // Only the suffix is compared, because the WebView's own default agent string comes before
        // the app's token.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" EvnonoAndroidApp/1.0.0"));
        assertNotNull(org.robolectric.Shadows.shadowOf(webView).getJavascriptInterface("AndroidBridge"));

        // The update check and one sync run in the background.
        FakeServers.waitUntil(() -> FakeServers.REQUESTS.contains(UpdateChecker.VERSION_URL)
                && FakeServers.REQUESTS.contains("https://game-server.example/version.json"));
        // Checked only after the wait, so this passes only if news.json had already been requested
        // by the time both waited-for addresses appeared.
        assertTrue(FakeServers.REQUESTS.contains("https://game-server.example/news.json"));
        assertTrue(FakeServers.REQUESTS.contains("https://game-server.example/version.json"));
    }
}
