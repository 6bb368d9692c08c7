package com.symevia.nnpredict.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, for requests that name no coordinates. Trio.Builder sets
 * the context.
 */
public class LocationUtil {
    /**
     * This must be set before getLocation, which dereferences it.
     */
    public static Context context;

    /**
     * The first last known location of the enabled providers, or null when there is none or the
     * location permission is missing.
     */
    public static Location getLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers are asked, in the order the manager gives them. The first
            // non-null fix wins, whatever its age or accuracy.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }
}
