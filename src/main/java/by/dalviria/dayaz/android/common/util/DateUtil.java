/*
 * Formats dates for display. It builds relative "time ago" labels from fixed suffix strings,
 * formats dates by pattern with cached SimpleDateFormat instances, and fills a format resource
 * with a month name taken from string resources. The relative methods accept an explicit reference
 * date; their one-argument forms use the current time.
 */
package by.dalviria.dayaz.android.common.util;

import android.content.Context;
import android.content.res.Resources;

import by.dalviria.dayaz.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtil {

    /**
     * These are durations in milliseconds; for example, ONE_DAY is 24·60·60·1000.
     */
    public static final long ONE_DAY = 86400000;

    public static final long ONE_HOUR = 3600000;

    public static final long ONE_MINUTE = 60000;

    public static final long ONE_SECOND = 1000;

    public static final Date ZERO_DATE = new Date(0);

    public static final String SECONDS = "с назад";

    public static final String MINUTES = "мин назад";

    public static final String HOURS = "ч назад";

    public static final String DAYS = "д назад";

    public static final String AGO_APPENDIX = " назад";

    private static final String JUST = "только что";

    private static final String UPDATED = "Обновлено";

    public static Map<String, SimpleDateFormat> formatterMap = new HashMap<String, java.text.SimpleDateFormat>();


    public static String getTimeAgo(Date date) {
        return getTimeAgo(date, new Date());
    }

    /**
     * Picks the largest unit with a whole count and truncates the rest. A difference of 90,061,000
     * ms gives 1 day, and 7,200,000 ms gives 2 hours. A difference under one second gives JUST,
     * and so does any negative difference, which comes from a date after dateFrom.
     */
    public static String getTimeAgo(Date date, Date dateFrom) {
        String result = "";
        long temp = (dateFrom.getTime() - date.getTime());
        if ((temp / ONE_DAY) > 0) {
            result = temp / ONE_DAY + " " + DAYS;
        } else if ((temp / ONE_HOUR) > 0) {
            result = temp / ONE_HOUR + " " + HOURS;
        } else if ((temp / ONE_MINUTE) > 0) {
            result = temp / ONE_MINUTE + " " + MINUTES;
        } else if ((temp / ONE_SECOND) > 0) {
            result = temp / ONE_SECOND + " " + SECONDS;
        } else {
            result = JUST;
        }
        return result;
    }

    public static String getTimeAgoForCategory(Date date) {
        return getTimeAgoForCategory(date, new Date());
    }

    public static String getTimeAgoForCategory(Date date, Date dateFrom) {
        String result = "";
        long temp = (dateFrom.getTime() - date.getTime());
        // Shows hours plus the leftover minutes. 5,400,000 ms gives "1 ч " followed by 30 minutes,
        // and exactly 3,600,000 ms gives the hour followed by "назад". Days are not split out, so
        // two days show as 48 hours, and anything under a minute gives JUST.
        if ((temp / ONE_HOUR) > 0) {
            result += temp / ONE_HOUR + " ч ";
            temp -= (temp / ONE_HOUR) * ONE_HOUR;
            if ((temp / ONE_MINUTE) > 0) {
                result += temp / ONE_MINUTE + " " + MINUTES;
            } else {
                result += "назад";
            }
        } else if ((temp / ONE_MINUTE) > 0) {
            result += temp / ONE_MINUTE + " " + MINUTES;
        } else {
            result = JUST;
        }
        return result;
    }


    public static String getFormattedDate(Date date, String pattern) {
        java.text.SimpleDateFormat formatter;

        // One formatter per pattern is created on first use and reused on later calls with the
        // same pattern.
        if (formatterMap.containsKey(pattern)) {
            formatter = formatterMap.get(pattern);
        } else {
            formatter = new java.text.SimpleDateFormat(pattern);
            formatterMap.put(pattern, formatter);
        }

        return formatter.format(date);
    }

    /**
     * returns the format string resource filled with the localized month name of the date
     */
    public static String getLocalizedDate(Context ctx, Date pubDate, int formatStringId) {

        // Date.getMonth is zero-based (0 is January), and the value indexes the month array
        // directly. The month name is passed as the only format argument.
        int month = pubDate.getMonth();
        Resources res = ctx.getResources();

        String locPubDate = res.getString(formatStringId, (res.getStringArray(R.array.date_monthes)[month]));

        return locPubDate;
    }

}
