/*
 * Pairs a locations row's id with its parsed JSON, so a later delete can target exactly the rows
 * that were read.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/** A stored record: its row id and its JSON. */
public class LocationModel {
    private final long id;
    private final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public long getId() { return id; }

    public JSONObject getJson() { return json; }
}
