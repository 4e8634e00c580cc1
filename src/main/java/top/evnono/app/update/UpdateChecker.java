/*
 * Checks a remote JSON version descriptor on a background thread and compares its version code
 * with the built-in one. On the UI thread it reports the result to an optional callback and, when
 * the remote code is newer, offers a dialog. Choosing download there hands the file to the system
 * DownloadManager at a fixed destination. An application-level receiver then waits for that one
 * download id, checks its status and opens the package installer through the file provider.
 * Up-to-date and check-failure toasts appear only for manual checks, while download and install
 * failures always toast.
 */
package top.evnono.app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import top.evnono.app.GenericFileProvider;
import top.evnono.app.LocaleManager;

public class UpdateChecker {

    /**
     * Only a strictly greater remote versionCode counts as an update.
     */
    public static final int CURRENT_VERSION_CODE = 3;
    public static final String CURRENT_VERSION_NAME = "1.2.0";
    public static final String VERSION_URL = "https://server.example/version.json";

    /**
     * Both methods run on the UI thread. A check calls onResult for status 200 or 404 and onError
     * for any other status or exception.
     */
    public interface UpdateCallback {
        void onResult(boolean hasUpdate, String latestVersion, String changelog, String downloadUrl);
        void onError(String error);
    }

    /**
     * Main entry to check for updates. 
     * If manualClick is true, toasts will appear when clicked manually and network fails (or up-to-date).
     */
    public static void check(Activity activity, boolean manualClick, UpdateCallback callback) {
        // Network I/O runs off the main thread, so every piece of UI work inside is posted back
        // with runOnUiThread.
        new Thread(() -> {
            // Read once, so the dialog and the toasts of this check use the same language.
            final String lang = LocaleManager.getLanguage(activity);
            HttpURLConnection conn = null;
            try {
                // The changing timestamp parameter gives each request a unique URL, so caches
                // along the way cannot return an older descriptor.
                URL url = new URL(VERSION_URL + "?t=" + System.currentTimeMillis());
                conn = (HttpURLConnection) url.openConnection();
                // Each phase gives up after 6000 ms, and the resulting exception ends in the catch
                // block as an error.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setRequestProperty("User-Agent", "EvnonoPocketApp/1.0");

                int code = conn.getResponseCode();
                if (code == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine drops line breaks, which leaves the JSON valid because breaks
                    // between tokens carry no meaning.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();

                    JSONObject json = new JSONObject(builder.toString());
                    // Missing fields fall back to defaults; a missing versionCode becomes 1, below
                    // CURRENT_VERSION_CODE 3, so it reads as no update.
                    final int latestVersionCode = json.optInt("versionCode", 1);
                    final String latestVersionName = json.optString("versionName", "1.0.0");
                    final String changelog = json.optString("changelog", "Улучшена стабильность и оптимизация.");
                    final String downloadUrl = json.optString("downloadUrl", "https://server.example/app.apk");

                    // Example: remote 4 > 3 gives an update, while remote 3 equals the current
                    // code and gives none.
                    boolean hasUpdate = latestVersionCode > CURRENT_VERSION_CODE;

                    // The callback runs before the dialog is shown.
                    activity.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onResult(hasUpdate, latestVersionName, changelog, downloadUrl);
                        }

                        if (hasUpdate) {
                            showUpdateDialog(activity, latestVersionName, changelog, downloadUrl, lang);
                        } else if (manualClick) {
                            Toast.makeText(activity, LocaleManager.getLatestVersionToast(lang, CURRENT_VERSION_NAME), Toast.LENGTH_SHORT).show();
                        }
                    });

                } else if (code == 404) {
                    // A missing descriptor counts as "no update", not an error, reporting the
                    // current version name with empty changelog and URL.
                    activity.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onResult(false, CURRENT_VERSION_NAME, "", "");
                        }
                        if (manualClick) {
                            Toast.makeText(activity, LocaleManager.getLatestVersionToast(lang, CURRENT_VERSION_NAME), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // For example, status 500 becomes the message "HTTP 500" for onError and the
                    // manual-check toast.
                    throw new Exception("HTTP " + code);
                }

            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (callback != null) {
                        callback.onError(e.getMessage());
                    }
                    if (manualClick) {
                        Toast.makeText(activity, "Ошибка проверки обновлений: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                // Runs on every path, after the UI work has only been posted, not necessarily run.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Public so callers can show it directly. It returns silently when the activity is finishing
     * or destroyed, since a dialog needs a live activity window.
     */
    public static void showUpdateDialog(Activity activity, String latestVersion, String changelog, String downloadUrl, String lang) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(LocaleManager.getUpdateDialogTitle(lang, latestVersion));
        builder.setMessage(changelog + "\n\n" + LocaleManager.getUpdateStatusDesc(lang));
        
        builder.setPositiveButton(LocaleManager.getUpdateDialogBtnDownload(lang), (dialog, which) -> {
            downloadAndInstall(activity, downloadUrl, latestVersion);
        });
        
        // A null listener makes "later" just dismiss the dialog.
        builder.setNegativeButton(LocaleManager.getUpdateDialogBtnLater(lang), null);
        builder.show();
    }

    private static void downloadAndInstall(Activity activity, String downloadUrl, String version) {
        try {
            Toast.makeText(activity, "Загрузка обновления...", Toast.LENGTH_SHORT).show();

            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle("EVNONO v" + version);
            request.setDescription("Скачивание обновления приложения");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // installDownloadedApk later looks for this same name in the same app-specific
            // directory.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "evnono_update.apk");
            // An earlier update file would make the download manager save this one under another name
            new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "evnono_update.apk").delete();

            // The returned id lets the receiver ignore completion broadcasts for other downloads.
            long downloadId = dm.enqueue(request);

            // Register receiver to notify on completion and install; on the application, so that it outlives the activity
            Context app = activity.getApplicationContext();
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    // The -1 fallback never matches a real download id.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id == downloadId) {
                        try {
                            // Unregistering first makes the receiver fire once; an exception, such
                            // as it being already removed, is ignored.
                            app.unregisterReceiver(this);
                        } catch (Exception ignored) {}
                        try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId))) {
                            // A missing row or any status other than successful is treated as a
                            // failed download, and no install is attempted.
                            if (!cursor.moveToFirst() || cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                                Toast.makeText(app, "Ошибка скачивания обновления", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        installDownloadedApk(app);
                    }
                }
            };
            app.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        } catch (Exception e) {
            // Catches failures such as a download URL the request constructor rejects as not HTTP
            // or HTTPS.
            Toast.makeText(activity, "Ошибка скачивания: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * It receives the application context, so the intent needs FLAG_ACTIVITY_NEW_TASK to start an
     * activity from outside an activity.
     */
    private static void installDownloadedApk(Context context) {
        try {
            File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(directory, "evnono_update.apk");
            
            if (!file.exists()) {
                Toast.makeText(context, "Файл обновления не найден", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The installer reads the APK through the provider's content URI, so it needs this
            // read grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(GenericFileProvider.getUriForFile(context, file), "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Ошибка запуска установки: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
