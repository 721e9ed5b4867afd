/*
 * Turns a Play Services geofencing event into a transition name and stamps that name, with the
 * geofence identifier, onto the given location. The location is changed in place, so every other
 * holder of the same TSLocation sees the geofence, and its JSON gains a geofence object.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/** One geofence's transition; it claims its location for that geofence. */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.location = location;
        String action;
        // ENTER, EXIT and DWELL codes map to their names; any other code becomes UNKNOWN rather
        // than failing.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER: action = "ENTER"; break;
            case Geofence.GEOFENCE_TRANSITION_EXIT: action = "EXIT"; break;
            case Geofence.GEOFENCE_TRANSITION_DWELL: action = "DWELL"; break;
            default: action = "UNKNOWN";
        }
        location.setGeofence(geofence.identifier, action);
    }

    public TSLocation getLocation() {
        return location;
    }
}
