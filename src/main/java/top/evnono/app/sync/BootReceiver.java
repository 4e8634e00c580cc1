/*
 * Schedules the periodic job that runs ServerDataSyncService. The receiver does this for any
 * broadcast it gets, and other code can call the static method directly.
 */
package top.evnono.app.sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleSyncJob(context);
    }

    public static void scheduleSyncJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With no JobScheduler service available, nothing is scheduled and no error is raised.
        if (scheduler == null) return;

        ComponentName serviceComponent = new ComponentName(context, ServerDataSyncService.class);
        // The job id is shared with the service, so scheduling again replaces the earlier job
        // rather than adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(ServerDataSyncService.JOB_ID, serviceComponent);
        
        // Расписываем фоновую задачу проверки каждые 15 минут системными очередями JobScheduler
        builder.setPeriodic(15 * 60 * 1000L); 
        // The job waits until any network connection is available, since every sync step but the
        // final broadcast needs network access.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setPersisted(true); // Сохраняем задачу в системной базе, чтобы она не слетала при перезагрузках

        // A persisted job needs the boot-completed permission. If the schedule call throws, the
        // job is retried without persistence, so it still runs until the next reboot. A second
        // failure leaves no job scheduled.
        try {
            scheduler.schedule(builder.build());
        } catch (Exception e) {
            builder.setPersisted(false);
            try {
                scheduler.schedule(builder.build());
            } catch (Exception e2) {
                // Ignore
            }
        }
    }
}
