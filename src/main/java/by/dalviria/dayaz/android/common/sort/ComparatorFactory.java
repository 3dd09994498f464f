/*
 * Turns a stored sort setting into a comparator. It looks up the comparator class name for the
 * sort type, then calls that class's static CREATOR with the stored params. Because the lookup is
 * reflective, each registered class must expose a public static field named CREATOR that holds a
 * Persistable.Creator whose product is a Comparator. One shared by-date comparator is returned
 * when the sort type is null or when any step throws.
 */
package by.dalviria.dayaz.android.common.sort;

import android.util.Log;

import by.dalviria.dayaz.android.common.domain.DateAndLocationAware;
import by.dalviria.dayaz.android.common.domain.DateAware;
import by.dalviria.dayaz.android.common.domain.Persistable;
import by.dalviria.dayaz.android.common.domain.SortType;
import by.dalviria.dayaz.android.common.domain.SortedEntity;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class ComparatorFactory {

    public static final String TAG = ComparatorFactory.class.getSimpleName();

    /**
     * One instance is shared because ByDateComparator holds no state.
     */
    private static final Comparator BY_DATE_COMPARATOR = new ByDateComparator();

    /**
     * comparator class names by sort type
     *
     * @see by.dalviria.dayaz.android.common.sort.ByDateComparator
     * @see by.dalviria.dayaz.android.common.sort.ByNearestLocationComparator
     */
    private static final Map<SortType, String> comparatorsClasses = new HashMap<SortType, String>();

    static {
        comparatorsClasses.put(SortType.BY_PUB_DATE, ByDateComparator.class.getName());
        comparatorsClasses.put(SortType.BY_LOCATION, ByNearestLocationComparator.class.getName());
    }


    private ComparatorFactory() {

    }

    /**
     * accepts {@link SortedEntity} and instantiate proper comparator instance.
     * Falls back to the by-date comparator if the comparator can't be created.
     *
     * @see SortedEntity
     */
    public static Comparator getComparatorForEntity(SortedEntity entity) {
        Comparator result = null;

        if (entity.getSortType() == null) {
            result = BY_DATE_COMPARATOR;
        } else {
            // A sort type missing from the map gives a null class name. Class.forName then throws,
            // and the catch block returns the by-date fallback.
            String className = comparatorsClasses.get(entity.getSortType());
            // The factory's own loader is used when there is one. A null loader stands for the
            // bootstrap loader, so the one-argument forName is used instead.
            ClassLoader cl = ComparatorFactory.class.getClassLoader();
            try {
                Class<?> cls = (cl == null) ? Class.forName(className) : Class.forName(className, true, cl);
                Field field = cls.getField("CREATOR");
                // Passing null to field.get reads the static field, so no instance is needed.
                Persistable.Creator creator = (Persistable.Creator) field.get(null);
                // A null product is returned as it is, not replaced by the fallback. For example,
                // ByNearestLocationComparator's CREATOR returns null for params without exactly
                // one colon.
                result = (Comparator) creator.createFromString(entity.getSortParams());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                Log.w(TAG, "Unable to get comparator for sortType=" + entity.getSortType() + ", sortParams=" + entity.getSortParams() + ". Falling back to default comparator.");
                result = BY_DATE_COMPARATOR;
            }
        }

        return result;
    }


    public static <T extends DateAware> Comparator getByDateComparator() {
        return BY_DATE_COMPARATOR;
    }

    /**
     * A new comparator is built on each call because each one carries its own reference point.
     */
    public static <T extends DateAndLocationAware> Comparator<T> getByLocationComparator(float currentLat, float currentLong) {
        Comparator<T> result = new ByNearestLocationComparator<T>(currentLat, currentLong);
        return result;
    }

}
