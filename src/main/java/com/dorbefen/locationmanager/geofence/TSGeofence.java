/*
 * Holds only a geofence's identifier, the one column that GeofenceDAO reads.
 */
package com.dorbefen.locationmanager.geofence;

/** A geofence that the geofences table holds. */
public class TSGeofence {
    public final String identifier;

    public TSGeofence(String identifier) {
        this.identifier = identifier;
    }
}
