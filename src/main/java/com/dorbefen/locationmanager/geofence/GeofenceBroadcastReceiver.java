/*
 * Parses the geofencing intent and logs and drops it when there is no event or the event carries
 * an error. Otherwise it starts a background task, so the CPU stays awake while GeofenceHandler
 * processes the transition.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.e.GeofenceHandler;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofencingEvent;

/** The receiver that the geofencing PendingIntent targets: hands each transition to GeofenceHandler. */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            TSLog.logger.error(TSLog.error("geofencing error: " + (event == null ? "no event" : event.getErrorCode())));
            return;
        }
        // The task id goes to GeofenceHandler. The tests expect the wake lock to be released once
        // handling ends; if it never is, the lock still times out after MAX_TASK_MS.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceHandler(context, event, taskId);
    }
}
