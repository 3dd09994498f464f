/*
 * Process-wide holder of one Context, set and read through a single eagerly created instance.
 */
package by.dalviria.dayaz.android.common.json;

import android.content.Context;

/**
 * Holds one Context for code that has none of its own, such as the connectivity check of
 * JSONRemoteClient. The home screen stores itself here; getContext is null until then.
 */
public final class StaticApplicationContext {

    private static final StaticApplicationContext INSTANCE = new StaticApplicationContext();

    /**
     * Not synchronized or volatile; each setContext replaces the value for every later caller.
     */
    private Context context;

    private StaticApplicationContext() {
    }

    public static StaticApplicationContext getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
