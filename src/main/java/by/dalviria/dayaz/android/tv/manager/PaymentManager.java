/*
 * Keeps each package's paid-until time as an absolute millisecond timestamp in a private
 * SharedPreferences file, keyed by the package id in decimal. One lazily created instance is
 * shared. saveTime turns a remaining duration into that timestamp, and getExpTime reads it back.
 */
package by.dalviria.dayaz.android.tv.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class PaymentManager {
    public static final String TAG = PaymentManager.class.getSimpleName();

    private static PaymentManager instance = null;

    private PaymentManager() {
    }

    public static PaymentManager get() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    public final static String TIMELEFT_PROPERTIES = "time_props";

    public Long saveTime(Long packageName, Long timeLeft, Context context) {

        SharedPreferences sp = context.getSharedPreferences(TIMELEFT_PROPERTIES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // Zero or negative stores 0. Example: 3600000 at time T stores T + 3600000.
        Long l = timeLeft > 0l ? System.currentTimeMillis() + timeLeft : 0l;
        ed.putLong(packageName.toString(), l);
        ed.commit();
        return l;
    }

    public Long getExpTime(String packageName, Context context) {
        SharedPreferences sp = context.getSharedPreferences(TIMELEFT_PROPERTIES, Context.MODE_PRIVATE);
        // A package never stored reads as 0, which callers treat as expired.
        Long l = sp.getLong(packageName, 0l);
        return l;
    }

}
