/*
 * Opens the SQLite database locationmanager.db at version 1 and creates the geofences and
 * locations tables when the file is first created. Every DAO gets its connection through the one
 * helper held in instance.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The library's database: the geofences it knows and the records it stores. */
public class TSDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Replaced whenever a different application context asks for it, so it never stays tied to an
     * application that is gone.
     */
    private static TSDatabaseHelper instance;
    private final Context context;

    private TSDatabaseHelper(Context context) {
        super(context, "locationmanager.db", null, 1);
        this.context = context;
    }

    // One helper per application; a new application (as in each test) gets its own.
    public static synchronized TSDatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSDatabaseHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE geofences (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL)");
        // AUTOINCREMENT stops ids from being reused after deletes, so id order stays insert order.
        // LocationDAO's count trim and its ordered reads depend on this.
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, json TEXT)");
    }

    /**
     * Runs only when the version passed to the constructor is above the stored one; at version 1
     * it never runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
