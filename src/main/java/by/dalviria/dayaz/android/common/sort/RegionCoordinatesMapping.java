/*
 * Maps six numeric region ids, 1 to 6, to preset latitude/longitude points through one instance
 * created when the class loads. The table is filled once in a static initializer and only read
 * afterwards. getCoordinatesByRegion returns null for any id not in the table.
 */
package by.dalviria.dayaz.android.common.sort;

import android.content.Context;
import android.util.Log;

import by.dalviria.dayaz.android.common.domain.LocationAware;

import java.util.HashMap;
import java.util.Map;

public final class RegionCoordinatesMapping {

    public static final String TAG = RegionCoordinatesMapping.class.getSimpleName();

    private static final RegionCoordinatesMapping INSTANCE = new RegionCoordinatesMapping();

    /**
     * The map is filled only in the static block below; the instance methods only read it.
     */
    private static final Map<Integer, LocationAware> regionCoordinates = new HashMap<Integer, LocationAware>();

    static {
        regionCoordinates.put(1, new LocationAwareImpl(52.1F, 23.7F));
        regionCoordinates.put(2, new LocationAwareImpl(55.1925F, 30.194445F));
        regionCoordinates.put(3, new LocationAwareImpl(52.445278F, 30.984167F));
        regionCoordinates.put(4, new LocationAwareImpl(53.681390F, 23.814722F));
        regionCoordinates.put(5, new LocationAwareImpl(53.9F, 27.566668F));
        regionCoordinates.put(6, new LocationAwareImpl(53.913887F, 30.336390F));
    }

    private RegionCoordinatesMapping() {
    }

    /**
     * The body is empty. INSTANCE is already built when the class loads, so getInstance works
     * whether or not this is called.
     */
    public static void initInstance(Context context) {
    }

    public static RegionCoordinatesMapping getInstance() {
        if (INSTANCE == null) {
            Log.e(TAG, "Instance of class was not set up correctly. Forgot to call initInstance ?");
        }
        return INSTANCE;
    }

    public LocationAware getCoordinatesByRegion(int regionId) {
        // The int id is boxed to match the Integer keys. An id outside 1 to 6 returns null.
        return regionCoordinates.get(Integer.valueOf(regionId));
    }

    public int getRegionByCoordinates(LocationAware coords) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Callers can only read the point: the fields are set only in the constructor and exposed only
     * through getters.
     */
    private static final class LocationAwareImpl implements LocationAware {
        private float latitude, longitude;

        private LocationAwareImpl(float latitude, float longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public float getLatitude() {
            return latitude;
        }

        @Override
        public float getLongitude() {
            return longitude;
        }
    }
}
