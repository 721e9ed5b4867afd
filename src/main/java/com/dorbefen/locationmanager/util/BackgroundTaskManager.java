/*
 * Hands out numbered background tasks, each backed by its own partial wake lock with a timeout,
 * and releases a task's lock when that task is stopped by its id.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/** Keeps the CPU awake while a background task runs; a task that nobody stops ends after MAX_TASK_MS. */
public class BackgroundTaskManager {
    static final long MAX_TASK_MS = 60000;
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    /**
     * Ids start at 1 and grow by one per task. Stopping a task removes its entry, so stopping the
     * same id twice, or an unknown id, does nothing.
     */
    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSLocationManager:task");
        // Without reference counting, the single release in stopBackgroundTask drops the lock even
        // though it was acquired with a timeout.
        lock.setReferenceCounted(false);
        lock.acquire(MAX_TASK_MS);
        tasks.put(++lastId, lock);
        return lastId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock lock = tasks.remove(taskId);
        if (lock != null) {
            lock.release();
        }
    }
}
