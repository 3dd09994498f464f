/*
 * Orders date-aware items newest first and places null items after all non-null ones. It also
 * describes itself as a sort setting, so ComparatorFactory can rebuild it from a sort type. It has
 * no parameters: CREATOR ignores its input, and writeToString returns null, so getSortParams
 * returns null too.
 */
package by.dalviria.dayaz.android.common.sort;

import by.dalviria.dayaz.android.common.domain.DateAware;
import by.dalviria.dayaz.android.common.domain.Persistable;
import by.dalviria.dayaz.android.common.domain.SortType;
import by.dalviria.dayaz.android.common.domain.SortedEntity;

import java.util.Comparator;
import java.util.Date;

public class ByDateComparator<T extends DateAware> implements Comparator<T>, Persistable, SortedEntity {

    /**
     * The input is never read, so any string, including null, yields a new comparator.
     */
    public static final Creator<ByDateComparator<DateAware>> CREATOR = new Creator<ByDateComparator<DateAware>>() {
        @Override
        public ByDateComparator<DateAware> createFromString(String input) {
            return new ByDateComparator<DateAware>();
        }
    };

    @Override
    public int compare(T firstNews, T secondNews) {
        int compareResult = 0;

        if (firstNews == null && secondNews == null) {
            return compareResult;
        } else if (firstNews == null) {
            return 1;
        } else if (secondNews == null) {
            return -1;
        }

        // need descending order
        Date firstDate = firstNews.getDate();
        Date secondDate = secondNews.getDate();
        // The arguments are swapped so that later dates come first. Comparing an item from day 2
        // with one from day 1 calls day1.compareTo(day2), which is negative, so the day-2 item
        // sorts ahead.
        compareResult = secondDate.compareTo(firstDate);

        return compareResult;
    }

    @Override
    public boolean equals(Object object) {
        // Every instance counts as equal because the class holds no state. instanceof is false for
        // null, so null is never equal.
        if (object instanceof ByDateComparator) {
            return true;
        }
        return false;
    }


    @Override
    public String writeToString() {
        return null;
    }

    @Override
    public String getSortParams() {
        return writeToString();
    }

    @Override
    public SortType getSortType() {
        return SortType.BY_PUB_DATE;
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
