/*
 * Orders items that carry a date and a location by their great-circle distance from a fixed
 * reference point. Distances are grouped into bands of delta kilometers, newer items come first
 * within a band, and null items go last. The reference point is the comparator's only state.
 * writeToString encodes it as "lat:long", CREATOR parses that string back, and equals compares it,
 * so ComparatorFactory can rebuild an equal comparator from getSortParams.
 */
package by.dalviria.dayaz.android.common.sort;

import by.dalviria.dayaz.android.common.domain.DateAndLocationAware;
import by.dalviria.dayaz.android.common.domain.Persistable;
import by.dalviria.dayaz.android.common.domain.SortType;
import by.dalviria.dayaz.android.common.domain.SortedEntity;

import java.util.Comparator;

public class ByNearestLocationComparator<T extends DateAndLocationAware> implements Comparator<T>, Persistable, SortedEntity {

    /**
     * Earth radius in kilometers
     */
    private static final int earthRadius = 6371;

    /**
     * distance step in kilometers; news within the same step are ordered by date
     */
    public static float delta = 20f;

    public final static Creator<ByNearestLocationComparator<DateAndLocationAware>> CREATOR = new Creator<ByNearestLocationComparator<DateAndLocationAware>>() {
        @Override
        public ByNearestLocationComparator<DateAndLocationAware> createFromString(String input) {
            ByNearestLocationComparator<DateAndLocationAware> result = null;
            // The input must contain exactly one colon; any other count returns null instead of a
            // comparator. A non-numeric part makes parseFloat throw NumberFormatException.
            String[] splittedString = input.split(":");
            if (splittedString.length != 2) {
                return result;
            }
            float currentLat = Float.parseFloat(splittedString[0]);
            float currentLong = Float.parseFloat(splittedString[1]);

            result = new ByNearestLocationComparator<DateAndLocationAware>(currentLat, currentLong);
            return result;
        }
    };

    private float currentLat;
    private float currentLong;

    public ByNearestLocationComparator(float currentLat, float currentLong) {
        this.currentLat = currentLat;
        this.currentLong = currentLong;
    }

    @Override
    public int compare(T firstNews, T secondNews) {

        int result = 0;

        if (firstNews == null && secondNews == null) {
            result = 0;
        } else if (firstNews == null) {
            result = 1;
        } else if (secondNews == null) {
            result = -1;
        } else {

            float firstDistance = calculateDistance(currentLat, currentLong, firstNews.getLatitude(), firstNews.getLongitude());
            float secondDistance = calculateDistance(currentLat, currentLong, secondNews.getLatitude(), secondNews.getLongitude());

            // Distances are truncated to band indices. With delta 20, distances of 5 km and 19.9
            // km both fall in band 0 and are then ordered by date, while 21 km falls in band 1 and
            // sorts after both.
            int firstCompare = (int) (firstDistance / delta);
            int secondCompare = (int) (secondDistance / delta);

            if (firstCompare == secondCompare) {
                // Within the same band the arguments are swapped, so the later date sorts first,
                // as in ByDateComparator.
                result = secondNews.getDate().compareTo(firstNews.getDate());
            } else if (firstCompare > secondCompare) {
                result = 1;
            } else if (firstCompare < secondCompare) {
                result = -1;
            }

        }

        return result;
    }

    public boolean equals(Object obj) {
        boolean result = false;
        // Coordinates are compared exactly with ==. Two comparators are equal only when built from
        // identical floats, which a writeToString/CREATOR round trip produces.
        if (obj != null && obj instanceof ByNearestLocationComparator) {
            ByNearestLocationComparator<DateAndLocationAware> comp = (ByNearestLocationComparator<DateAndLocationAware>) obj;
            result = (comp.currentLat == currentLat) && (comp.currentLong == currentLong);
        }
        return result;
    }

    /**
     * Haversine distance in kilometers between two points.
     */
    public static float calculateDistance(float lat1, float lng1, float lat2, float lng2) {
        float dLat = (float) Math.toRadians(lat2 - lat1);
        float dLng = (float) Math.toRadians(lng2 - lng1);
        // a is the haversine term, sin²(dLat/2) + cos(lat1)·cos(lat2)·sin²(dLng/2). c =
        // 2·atan2(√a, √(1−a)) is the central angle in radians, and multiplying it by the radius
        // gives kilometers. Each step is computed in double and narrowed to float.
        float a = (float) (Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2));
        float c = (float)(2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)));
        float dist = earthRadius * c;
        return dist;
    }

    @Override
    public String writeToString() {
        StringBuilder builder = new StringBuilder();
        // The Float.toString output, for example 53.9:27.566668, is exactly what CREATOR splits on
        // the colon and parses back.
        builder.append(Float.toString(currentLat)).append(":").append(Float.toString(currentLong));
        return builder.toString();
    }

    @Override
    public String getSortParams() {
        return writeToString();
    }

    @Override
    public SortType getSortType() {
        return SortType.BY_LOCATION;
    }

    @Override
    public void setSortType(SortType sortType) {
        throw new UnsupportedOperationException("Method not supported.");
    }

    @Override
    public void setSortParams(String sortParams) {
        throw new UnsupportedOperationException("Method not supported.");
    }

}
