/*
 * Stores the most probable activity from each incoming result in a static field for location
 * records to read later. It stops itself after every command.
 */
package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/** Receives Play Services' activity results and keeps the most probable activity. */
public class ActivityRecognitionService extends Service {
    /**
     * volatile, so another thread building a record sees the latest write. Before any result
     * arrives, it reports UNKNOWN with confidence 100.
     */
    private static volatile DetectedActivity latest = new DetectedActivity(DetectedActivity.UNKNOWN, 100);

    public static DetectedActivity getLatestActivity() {
        return latest;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ActivityRecognitionResult.hasResult(intent)) {
            latest = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
        }
        stopSelf(startId);
        // Together with stopSelf(startId), this means the service is not restarted with a null
        // intent after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
