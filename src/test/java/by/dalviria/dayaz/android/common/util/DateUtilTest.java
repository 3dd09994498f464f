/*
 * Checks the Russian date formats. An article date is formatted with a pattern taken from a
 * localized string resource, and it must come out with the month name in the genitive and a
 * zero-padded time. Elapsed time is given in two ways: getTimeAgo shows one whole unit, and
 * getTimeAgoForCategory shows hours together with leftover minutes.
 */
package by.dalviria.dayaz.android.common.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtilTest extends AppTestBase {

    @Test
    public void articleDateNamesTheMonthInRussian() {
        Context context = RuntimeEnvironment.getApplication();
        // GregorianCalendar months start at 0, so this is 7 January 2025 at 09:05. Both the
        // single-digit hour and the single-digit minute must come out padded to 09:05.
        Date date = new GregorianCalendar(2025, 0, 7, 9, 5).getTime();
        String pattern = DateUtil.getLocalizedDate(context, date, R.string.label_news_date_kz);
        assertEquals("7 января 2025, 09:05", DateUtil.getFormattedDate(date, pattern));
        // Month 11 is December, and 23:59 on the last day of the year checks the other end of the
        // month and hour ranges.
        date = new GregorianCalendar(2024, 11, 31, 23, 59).getTime();
        pattern = DateUtil.getLocalizedDate(context, date, R.string.label_news_date_kz);
        assertEquals("31 декабря 2024, 23:59", DateUtil.getFormattedDate(date, pattern));
    }

    @Test
    public void timeAgoTakesTheLargestWholeUnit() {
        // Setting now ten days after the epoch keeps every time subtracted below positive.
        Date now = new Date(10 * DateUtil.ONE_DAY);
        // Two days and five hours shows only the largest whole unit, "2 д", and the five hours are
        // dropped.
        assertEquals("2 д назад", DateUtil.getTimeAgo(new Date(now.getTime() - 2 * DateUtil.ONE_DAY - 5 * DateUtil.ONE_HOUR), now));
        // 90 minutes rounds down to one whole hour, not up to two.
        assertEquals("1 ч назад", DateUtil.getTimeAgo(new Date(now.getTime() - 90 * DateUtil.ONE_MINUTE), now));
        assertEquals("5 мин назад", DateUtil.getTimeAgo(new Date(now.getTime() - 5 * DateUtil.ONE_MINUTE), now));
        assertEquals("30 с назад", DateUtil.getTimeAgo(new Date(now.getTime() - 30 * DateUtil.ONE_SECOND), now));
        // A time an hour in the future gives the same text as a very recent one, instead of a
        // negative count.
        assertEquals("только что", DateUtil.getTimeAgo(new Date(now.getTime() + DateUtil.ONE_HOUR), now));

        // 125 minutes is 2 hours and 5 minutes, and the category form keeps both parts.
        assertEquals("2 ч 5 мин назад", DateUtil.getTimeAgoForCategory(new Date(now.getTime() - 125 * DateUtil.ONE_MINUTE), now));
        // With no minutes left over, the category form leaves the minutes part out.
        assertEquals("2 ч назад", DateUtil.getTimeAgoForCategory(new Date(now.getTime() - 2 * DateUtil.ONE_HOUR), now));
        // Anything under a minute gives "только что" here, while getTimeAgo shows seconds, as in
        // the "30 с" case above.
        assertEquals("только что", DateUtil.getTimeAgoForCategory(new Date(now.getTime() - 59 * DateUtil.ONE_SECOND), now));
    }
}
