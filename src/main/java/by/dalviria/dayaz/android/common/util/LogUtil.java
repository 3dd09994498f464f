/*
 * Keeps one static list of HTML log strings. add appends to it, and callers read it, or clear it,
 * through the list that getResponsList returns.
 */
package by.dalviria.dayaz.android.common.util;

import java.util.ArrayList;
import java.util.List;

public class LogUtil {

    private static List<String> responsList = new ArrayList<String>();

    public static boolean logAvailable = false;

    public static void add(String string) {
        responsList.add(string);
    }

    public static void add(Exception e) {
        responsList.add("<b>Error:</b> <font color='red'>" + e.getMessage() + "</font><br><br>");
    }

    public static List<String> getResponsList() {
        return responsList;
    }

}
