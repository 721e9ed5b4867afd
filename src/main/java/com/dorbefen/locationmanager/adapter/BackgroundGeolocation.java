/*
 * Uploads the stored location records to the configured URL on a background thread, and deletes
 * them from the database once the server accepts them. sync reads every row through LocationDAO,
 * passes them to upload, and then deletes only the rows it sent, so rows added while the request
 * is in flight stay for the next sync. upload builds the request body from TSConfig's params plus
 * a "location" array. It turns every failure into a message string instead of throwing.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class BackgroundGeolocation {
    private final Context context;

    private BackgroundGeolocation(Context context) {
        // Only the application context is kept, so the background thread never holds on to the
        // caller's context.
        this.context = context.getApplicationContext();
    }

    public static BackgroundGeolocation getInstance(Context context) {
        // Each call builds a new instance with no shared state, so there is nothing to reset
        // between callers.
        return new BackgroundGeolocation(context);
    }

    /** POSTs the stored records with the config's params; a 2xx answer removes them. Callbacks run on the main thread. */
    public void sync(TSSyncCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<LocationModel> records;
            String error = null;
            // One sync at a time, so that two syncs never upload the same records.
            synchronized (BackgroundGeolocation.class) {
                LocationDAO dao = LocationDAO.getInstance(context);
                records = dao.all();
                // An empty table skips the request, so records stays empty and onSuccess gets an
                // empty list. The assignment inside the condition leaves error null in that case.
                if (!records.isEmpty() && (error = upload(records)) == null) {
                    dao.destroy(records);
                }
            }
            // This copy is needed because error is assigned more than once and so cannot be
            // captured by the lambda below.
            String failure = error;
            main.post(() -> {
                if (failure == null) {
                    callback.onSuccess(records);
                } else {
                    TSLog.logger.warn(TSLog.warn("sync failed: " + failure));
                    callback.onFailure(failure);
                }
            });
        }).start();
    }

    /** Returns null on a 2xx answer, else the reason. */
    private String upload(List<LocationModel> records) {
        TSConfig config = TSConfig.getInstance(context);
        // The getter's default is an empty url, so an unconfigured sync fails and keeps every
        // record.
        if (config.getUrl().isEmpty()) {
            return "no url configured";
        }
        try {
            JSONArray locations = new JSONArray();
            for (LocationModel record : records) {
                locations.put(record.getJson());
            }
            // getParams parses a new object on each call, so adding "location" never changes the
            // stored params, and a params key named location is replaced. Example: params
            // {"device":"d1"} is sent as {"device":"d1","location":[...]}.
            JSONObject body = config.getParams().put("location", locations);
            HttpURLConnection conn = (HttpURLConnection) new URL(config.getUrl()).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            conn.disconnect();
            // Any 2xx answer counts as success: 204 / 100 is 2. An answer of 500 returns "HTTP
            // 500".
            return status / 100 == 2 ? null : "HTTP " + status;
        } catch (Exception e) {
            // Network and JSON errors become the exception's text, so sync always reaches a
            // callback.
            return e.toString();
        }
    }
}
