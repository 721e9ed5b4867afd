/*
 * Each getter reads the preferences again, so a value committed elsewhere is seen on the next
 * call. shouldPersist combines persistMode with whether a record carries a geofence.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

/** The library's settings, read from the app's SharedPreferences file PREFS, one key per getter. */
public class TSConfig {
    public static final String PREFS = "TSLocationManager";
    /**
     * In shouldPersist, ALL accepts every record, LOCATION accepts only records without a
     * geofence, and GEOFENCE accepts only geofence records. NONE matches neither comparison, so it
     * accepts nothing.
     */
    public static final int PERSIST_MODE_ALL = 2;
    public static final int PERSIST_MODE_LOCATION = 1;
    public static final int PERSIST_MODE_GEOFENCE = -1;
    public static final int PERSIST_MODE_NONE = 0;

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context);
    }

    public float getOdometer() { return prefs.getFloat("odometer", 0f); }

    public boolean getIsMoving() { return prefs.getBoolean("isMoving", false); }

    public boolean getPersist() { return prefs.getBoolean("persist", true); }

    /**
     * Defaults to one day. LocationDAO trims by age only when the value is positive, and
     * PersistenceGuard refuses to store anything when it is 0.
     */
    public int getMaxDaysToPersist() { return prefs.getInt("maxDaysToPersist", 1); }

    /**
     * Defaults to -1, which means no count limit, because LocationDAO trims by count only when the
     * value is positive.
     */
    public int getMaxRecordsToPersist() { return prefs.getInt("maxRecordsToPersist", -1); }

    public boolean getAutoSync() { return prefs.getBoolean("autoSync", false); }

    public String getUrl() { return prefs.getString("url", ""); }

    public int getPersistMode() { return prefs.getInt("persistMode", PERSIST_MODE_ALL); }

    public JSONObject getParams() {
        try {
            return new JSONObject(prefs.getString("params", "{}"));
        } catch (JSONException e) {
            // A params string that is not a JSON object throws here, so callers never get a
            // partial object.
            throw new IllegalStateException("params is not a JSON object", e);
        }
    }

    public boolean shouldPersist(TSLocation location) {
        int mode = getPersistMode();
        // Example: with mode LOCATION (1), a geofence record compares 1 with -1 and is rejected,
        // while a plain record compares 1 with 1 and is kept.
        return mode == PERSIST_MODE_ALL
                || mode == (location.isGeofence() ? PERSIST_MODE_GEOFENCE : PERSIST_MODE_LOCATION);
    }
}
