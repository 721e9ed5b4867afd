/*
 * Stores, reads and deletes location records in the locations table, where each row holds its
 * insert time and the record's JSON text. persist inserts a row and then trims the table by age
 * and by count. all returns rows in id order. destroy removes a given set of rows inside one
 * transaction.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LocationDAO {
    private final Context context;
    private final TSDatabaseHelper db;

    private LocationDAO(Context context) {
        this.context = context;
        this.db = TSDatabaseHelper.getInstance(context);
    }

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(context);
    }

    /** Stores the record, then keeps the table within maxDaysToPersist and maxRecordsToPersist. */
    public boolean persist(TSLocation location) {
        SQLiteDatabase w = db.getWritableDatabase();
        // The age limit compares against the insert time, not against the location's own fix time.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("timestamp", now);
        values.put("json", location.toString());
        long id = w.insert("locations", null, values);
        TSConfig config = TSConfig.getInstance(context);
        long days = config.getMaxDaysToPersist();
        if (days > 0) {
            // days is a long, so the product is computed in long arithmetic. Example: with 1 day
            // and now = 100000000, rows with a timestamp below 13600000 are deleted.
            w.delete("locations", "timestamp < ?", new String[] {String.valueOf(now - days * 86400000)});
        }
        int max = config.getMaxRecordsToPersist();
        if (max > 0) {
            // Keeps the max rows with the highest ids. The row just inserted always has the
            // highest id, so with max 1 only that row remains.
            w.delete("locations", "id NOT IN (SELECT id FROM locations ORDER BY id DESC LIMIT ?)",
                    new String[] {String.valueOf(max)});
        }
        // The result reflects only the insert; -1 is the failure value of SQLiteDatabase.insert.
        return id != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> result = new ArrayList<>();
        // Ordering by id returns records oldest first, and sync uploads them in that order.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT id, json FROM locations ORDER BY id", null)) {
            while (c.moveToNext()) {
                result.add(new LocationModel(c.getLong(0), new JSONObject(c.getString(1))));
            }
        } catch (JSONException e) {
            // A row whose text is not JSON stops the whole read instead of being skipped.
            throw new IllegalStateException(e);
        }
        return result;
    }

    public void destroy(List<LocationModel> records) {
        SQLiteDatabase w = db.getWritableDatabase();
        // The transaction makes all deletes take effect together. An exception before
        // setTransactionSuccessful rolls all of them back.
        w.beginTransaction();
        try {
            for (LocationModel record : records) {
                w.delete("locations", "id = ?", new String[] {String.valueOf(record.getId())});
            }
            w.setTransactionSuccessful();
        } finally {
            w.endTransaction();
        }
    }
}
