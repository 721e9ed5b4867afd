/*
 * Looks up geofences by identifier in the geofences table, using the shared TSDatabaseHelper.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.Cursor;

import com.dorbefen.locationmanager.geofence.TSGeofence;

public class GeofenceDAO {
    private final TSDatabaseHelper db;

    private GeofenceDAO(TSDatabaseHelper db) {
        this.db = db;
    }

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(TSDatabaseHelper.getInstance(context));
    }

    /** The stored geofence with this identifier, or null. */
    public TSGeofence find(String identifier) {
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT identifier FROM geofences WHERE identifier = ?",
                new String[] {identifier})) {
            // Only the identifier column is read, so the returned TSGeofence has no coordinates.
            // The identifier is a bound argument, so its text is matched literally. The cursor is
            // closed by try-with-resources.
            return c.moveToFirst() ? new TSGeofence(c.getString(0)) : null;
        }
    }
}
