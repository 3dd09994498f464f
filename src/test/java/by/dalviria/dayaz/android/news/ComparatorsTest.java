/*
 * Checks the comparators that news sorting uses and how a category's saved sort is turned back
 * into a comparator. The date order puts the newest items first and null items last. The location
 * order groups items into 20 km bands around a point, nearest band first, and sorts by date within
 * a band. A category without a sort type, or with sort parameters that cannot be read, falls back
 * to the shared date comparator instance.
 */
package by.dalviria.dayaz.android.news;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.common.domain.SortType;
import by.dalviria.dayaz.android.common.sort.ByNearestLocationComparator;
import by.dalviria.dayaz.android.common.sort.ComparatorFactory;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/** The orders that sorting and every sync apply, and the saved sort they come back from. */
public class ComparatorsTest extends AppTestBase {

    /**
     * Builds an item with only the fields the comparators read: id, publication date in
     * milliseconds, and coordinates.
     */
    private static NewsMeta meta(String id, long date, float latitude, float longitude) {
        NewsMeta meta = new NewsMeta();
        meta.setNewsId(id);
        meta.setPubDate(new Date(date));
        meta.setLatitude(latitude);
        meta.setLongitude(longitude);
        return meta;
    }

    @SuppressWarnings("unchecked")
    private static List<String> sorted(Comparator comparator, NewsMeta... metas) {
        List<NewsMeta> list = new ArrayList<NewsMeta>(asList(metas));
        list.sort(comparator);
        List<String> ids = new ArrayList<String>();
        for (NewsMeta meta : list) {
            ids.add(meta == null ? null : meta.getNewsId());
        }
        return ids;
    }

    @Test
    public void byDateIsNewestFirstWithMissingItemsLast() {
        assertEquals(asList("new", "old", null), sorted(ComparatorFactory.getByDateComparator(),
                meta("old", 1000, 0, 0), null, meta("new", 2000, 0, 0)));
    }

    @Test
    public void byLocationIsNearestTwentyKilometreBandFirstThenNewestFirst() {
        // From Minsk: 10 km away (old), 15 km away (new), 30 km away (newest).
        Comparator minsk = ComparatorFactory.getByLocationComparator(53.9f, 27.566668f);
        // One degree of latitude is about 111 km, so offsets of 0.09°, 0.135° and 0.27° give about
        // 10, 15 and 30 km. The 10 km and 15 km items share the band under 20 km, where the newer
        // one, at date 2000, comes first. The 30 km item is in a farther band, so it comes last
        // even though it is the newest.
        assertEquals(asList("15km", "10km", "30km"), sorted(minsk,
                meta("10km", 1000, 53.99f, 27.566668f), meta("30km", 3000, 54.17f, 27.566668f),
                meta("15km", 2000, 54.035f, 27.566668f)));
    }

    @Test
    public void savedSortComesBackFromTheCategoryAndFallsBackToDate() {
        Category category = new Category();
        // assertSame shows the factory hands back one shared date comparator, not a new one each
        // time.
        assertSame(ComparatorFactory.getByDateComparator(), ComparatorFactory.getComparatorForEntity(category));

        category.setSortType(SortType.BY_LOCATION);
        category.setSortParams(new ByNearestLocationComparator<NewsMeta>(53.9f, 27.566668f).getSortParams());
        // The saved parameters read back to a comparator that is equal to the one they came from,
        // so the location comparator defines equality by its coordinates.
        assertEquals(new ByNearestLocationComparator<NewsMeta>(53.9f, 27.566668f),
                ComparatorFactory.getComparatorForEntity(category));

        // Parameters that cannot be read do not cause an error: the factory falls back to the date
        // comparator.
        category.setSortParams("53.9:north");
        assertSame(ComparatorFactory.getByDateComparator(), ComparatorFactory.getComparatorForEntity(category));
    }
}
