/*
 * Reports which system location provider is enabled at the moment of the call by asking
 * LocationManager about GPS and then network. getInstance builds a new instance on every call.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

public class TSLocationManager {
    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context);
    }

    /** The provider that is enabled now, GPS first; null when none is. */
    public String getCurrentLocationProvider() {
        // GPS is checked first, so when both providers are on the result is gps. No other provider
        // is ever returned.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                return provider;
            }
        }
        return null;
    }
}
