/*
 * Wraps a LocationManager and one listener: initializeProvider picks a provider and registers the
 * listener with the stored limits, and stopProvider unregisters it. Both calls go through the same
 * listener object, so stopProvider undoes every registration it made.
 */
package by.dalviria.dayaz.android.common.util;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Starts and stops location updates for one listener. Fixes are delivered on the main thread.
 */
public class LocationProcessor {

    /**
     * Used only for its main looper, which is where the updates are delivered.
     */
    private final Context context;
    private final LocationManager locationManager;
    private final LocationListener listener;
    private final long minTime;
    private final float minDistance;

    /**
     * @param minTime minimum time between updates, in ms
     * @param minDistance minimum distance between updates, in metres
     */
    public LocationProcessor(Context context, LocationManager locationManager, LocationListener listener,
            long minTime, float minDistance) {
        this.context = context;
        this.locationManager = locationManager;
        this.listener = listener;
        this.minTime = minTime;
        this.minDistance = minDistance;
    }

    /**
     * Requests updates from GPS when it is on, else from the best enabled provider. With every
     * provider off it still asks GPS, which delivers once the user turns it on.
     */
    public void initializeProvider() {
        String provider = LocationManager.GPS_PROVIDER;
        if (!locationManager.isProviderEnabled(provider)) {
            // Empty Criteria set no requirements; the second argument restricts the choice to
            // enabled providers and gives null when none is enabled.
            String enabledProvider = locationManager.getBestProvider(new Criteria(), true);
            if (enabledProvider != null) {
                provider = enabledProvider;
            }
        }
        // Calling this twice with the same listener leaves the listener registered, and
        // stopProvider removes it from every provider at once.
        locationManager.requestLocationUpdates(provider, minTime, minDistance, listener, context.getMainLooper());
    }

    /**
     * Stops all updates to the listener.
     */
    public void stopProvider() {
        locationManager.removeUpdates(listener);
    }

}
