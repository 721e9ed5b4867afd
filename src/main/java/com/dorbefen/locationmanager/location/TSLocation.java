/*
 * Wraps an Android Location with the detected activity and an optional provider name. Once
 * setGeofence is called, it also holds a geofence identifier and action. All of this is rendered
 * as one JSON record. toString returns that JSON, which is the text LocationDAO stores, and
 * isGeofence is how TSConfig.shouldPersist tells geofence records from plain ones.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;

/** A location with the activity and geofence that go with it; turns into one JSON record. */
public class TSLocation {
    /**
     * Indexed by DetectedActivity's type codes. Index 7 is "walking", so a WALKING result is
     * stored as "walking".
     */
    private static final String[] ACTIVITY_NAMES = {
            "in_vehicle", "on_bicycle", "on_foot", "still", "unknown", "tilting", "unknown", "walking", "running"};

    private final Location location;
    private final DetectedActivity activity;
    private final String provider;
    /**
     * Both stay null until setGeofence is called; a non-null identifier is what marks a geofence
     * record.
     */
    private String geofenceIdentifier;
    private String geofenceAction;

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        this(context, location, activity, null);
    }

    public void setGeofence(String identifier, String action) {
        geofenceIdentifier = identifier;
        geofenceAction = action;
    }

    public boolean isGeofence() {
        return geofenceIdentifier != null;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // The fix time from the Location as an ISO-8601 UTC string; a time of 0 gives
            // 1970-01-01T00:00:00Z.
            json.put("timestamp", Instant.ofEpochMilli(location.getTime()).toString());
            json.put("coords", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy()));
            int type = activity.getType();
            json.put("activity", new JSONObject()
                    .put("type", type >= 0 && type < ACTIVITY_NAMES.length ? ACTIVITY_NAMES[type] : "unknown")
                    .put("confidence", activity.getConfidence()));
            // putOpt leaves the key out when provider is null, which is always the case for the
            // three-argument constructor.
            json.putOpt("provider", provider);
            if (isGeofence()) {
                json.put("geofence", new JSONObject().put("identifier", geofenceIdentifier).put("action", geofenceAction));
            }
            Bundle extras = location.getExtras();
            if (extras != null) {
                JSONObject extrasJson = new JSONObject();
                for (String key : extras.keySet()) {
                    // wrap converts each extra into a JSON-compatible value. A value it cannot
                    // convert comes back null, and put with null leaves that key out.
                    extrasJson.put(key, JSONObject.wrap(extras.get(key)));
                }
                json.put("extras", extrasJson);
            }
            return json;
        } catch (JSONException e) {
            // Rethrown unchecked, so callers of toJson and toString need no try block.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
