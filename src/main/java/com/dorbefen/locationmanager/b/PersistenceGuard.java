/*
 * Reads two settings from TSConfig. persist must be true and maxDaysToPersist must be nonzero, so
 * the defaults (true and 1) allow storing.
 */
package com.dorbefen.locationmanager.b;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.TSConfig;

/** Whether the config lets records be persisted at all. */
public class PersistenceGuard {
    private static final PersistenceGuard instance = new PersistenceGuard();

    public static PersistenceGuard getInstance() {
        return instance;
    }

    public boolean canPersist(Context context) {
        TSConfig config = TSConfig.getInstance(context);
        return config.getPersist() && config.getMaxDaysToPersist() != 0;
    }
}
