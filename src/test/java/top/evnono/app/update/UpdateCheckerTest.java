/*
 * Robolectric tests of the in-app update check: a fake server answers the version request, and the
 * tests read the dialogs, toasts, queued downloads and started activities that follow.
 * launchAndCheckByHand lets the check started at launch settle and then presses the update button,
 * so each caller sees two version requests. When the served version is newer, each of those two
 * checks shows a dialog, and the latest one belongs to the manual check. finishDownload stands in
 * for the system download manager: it sets a request's final status and sends the completion
 * broadcast the app listens for.
 */
package top.evnono.app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import top.evnono.app.FakeServers;
import top.evnono.app.MainActivity;
import top.evnono.app.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    /**
     * Together with the tests below, this shows the installed build is treated as versionCode 3
     * named 1.2.0: code 3 counts as current and code 4 or 5 is offered as an update.
     */
    private static final String LATEST_TOAST = "У вас установлена последняя версия EVNONO v1.2.0";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears served replies and the request log left by the previous test, so request counts
        // start at zero.
        FakeServers.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static long versionRequests() {
        // Counts only hits on the version URL, so requests to any other served address do not
        // disturb the waits on 1 or 2.
        return FakeServers.REQUESTS.stream().filter(UpdateChecker.VERSION_URL::equals).count();
    }

    private static long enqueuedId(DownloadManager downloads) {
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            // Fails unless exactly one download was queued, so a repeated enqueue is caught here.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
    }

    /** The download manager finishes download {@code id} with {@code status} and tells the app. */
    private void finishDownload(long id, int status) {
        // The request's status is what the app reads when it queries the finished download.
        shadowOf(shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(id)).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The receiver runs on the main looper, so idling here makes its toast or install intent
        // visible to the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app, lets its automatic check finish, then presses "check for updates". */
    private void launchAndCheckByHand() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FakeServers.waitUntil(() -> versionRequests() == 1);
        // The request is logged before its reply reaches the main thread; the short pause lets
        // that reply be posted before the looper is drained.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // Drops toasts from the automatic check so later assertions see only the manual check.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_check_update).performClick();
        FakeServers.waitUntil(() -> versionRequests() == 2);
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        FakeServers.serve(UpdateChecker.VERSION_URL, "{\"versionCode\":5,\"versionName\":\"1.3.0\","
                + "\"changelog\":\"Новые дуэли\",\"downloadUrl\":\"https://server.example/evnono-1.3.0.apk\"}");
        launchAndCheckByHand();
        // Two dialogs: one from the launch check and one from the manual check.
        FakeServers.waitUntil(() -> ShadowAlertDialog.getShownDialogs().size() == 2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Доступно обновление v1.3.0", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Новые дуэли"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        long id = enqueuedId(downloads);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        assertEquals("EVNONO v1.3.0", request.getTitle().toString());
        assertEquals("https://server.example/evnono-1.3.0.apk", request.getUri().toString());
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "evnono_update.apk");
        assertEquals(Uri.fromFile(apk), request.getDestination());

        // Nothing is fetched here, so the test writes the finished file itself and expects the
        // installer to read back exactly these bytes.
        byte[] bytes = {'P', 'K', 3, 4, 42};
        Files.write(apk.toPath(), bytes);
        finishDownload(id, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI instead of a file URI, and reading through the content
        // resolver proves it points at the downloaded file.
        assertEquals("content", install.getData().getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void missingDownloadShowsNotFound() throws Exception {
        FakeServers.serve(UpdateChecker.VERSION_URL, "{\"versionCode\":4,\"versionName\":\"1.2.1\"}");
        launchAndCheckByHand();
        FakeServers.waitUntil(() -> ShadowAlertDialog.getShownDialogs().size() == 2);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long id = enqueuedId(activity.getSystemService(DownloadManager.class));
        // A successful status with no file at the destination still yields no install intent, only
        // the not-found toast.
        finishDownload(id, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(ShadowToast.showedToast("Файл обновления не найден"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEarlierUpdateFileIsRemovedAndAFailedDownloadIsNotInstalled() throws Exception {
        FakeServers.serve(UpdateChecker.VERSION_URL, "{\"versionCode\":4,\"versionName\":\"1.2.1\"}");
        launchAndCheckByHand();
        FakeServers.waitUntil(() -> ShadowAlertDialog.getShownDialogs().size() == 2);
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "evnono_update.apk");
        // A stale file at the update path must be deleted once the user accepts, before the new
        // download is queued.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(apk.exists());

        // A partial file exists at the destination, which shows that a failed status alone stops
        // the install.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        finishDownload(enqueuedId(activity.getSystemService(DownloadManager.class)), DownloadManager.STATUS_FAILED);
        assertTrue(ShadowToast.showedToast("Ошибка скачивания обновления"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noDialogWhenTheUserLeftBeforeTheCheckAnswered() throws Exception {
        FakeServers.serve(UpdateChecker.VERSION_URL, "{\"versionCode\":4,\"versionName\":\"1.2.1\"}");
        // Only create() runs, yet the version request is still sent; the activity then finishes
        // before the reply arrives.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.finish();
        FakeServers.waitUntil(() -> versionRequests() == 1);
        // Gives the late reply time to come back, so an empty dialog list means the check dropped
        // it rather than not having answered yet.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void sameVersionOrNotFoundShowLatestOnlyOnAManualCheck() throws Exception {
        FakeServers.serve(UpdateChecker.VERSION_URL, "{\"versionCode\":3,\"versionName\":\"1.2.0\"}");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FakeServers.waitUntil(() -> versionRequests() == 1);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // A check at launch that finds the same version stays silent, with neither toast nor
        // dialog.
        assertFalse(ShadowToast.showedToast(LATEST_TOAST));
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());

        activity.findViewById(R.id.btn_check_update).performClick();
        FakeServers.waitUntil(() -> ShadowToast.showedToast(LATEST_TOAST));

        // After the reset the version URL has no served reply, and a manual check on a fresh
        // launch still reports the latest version without a dialog.
        FakeServers.reset();
        ShadowToast.reset();
        launchAndCheckByHand();
        FakeServers.waitUntil(() -> ShadowToast.showedToast(LATEST_TOAST));
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
    }
}
