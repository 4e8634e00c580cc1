package top.evnono.app;

import android.app.Application;

import top.evnono.app.sync.BootReceiver;
import top.evnono.app.sync.NotificationHelper;

/**
 * Entry point приложения. Регистрирует каналы уведомлений и планирует
 * фоновую синхронизацию.
 */
public class ServerPocketApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels are created before the sync job is scheduled, on every process
        // start.
        NotificationHelper.createChannels(this);
        BootReceiver.scheduleSyncJob(this);
    }
}
