/*
 * Serves the app's connection and feature settings as string values from one Properties table,
 * which is filled with fixed entries the first time any setting is read and then kept for the life
 * of the process. Callers pass one of the key constants below to getProperty, or to getIntProperty
 * for ports. The three project checks compare the project entry with a fixed name. No value is
 * changed after the table is built.
 */
package by.dalviria.dayaz.android.common;

import android.util.Log;

import java.util.Properties;

/**
 * Class that provides access to configuration data
 */
public final class Config {

    public final static String TAG = Config.class.getSimpleName();
    public static final String JSON_PORT = "json.port";
    public static final String JSON_PATH = "json.path";
    public static final String WEBSERVER_HOST = "webserver.host";
    public static final String AUTH_HOST = "authorize.host";
    public static final String AUTH_PORT = "authorize.port";
    public static final String AUTH_PATH = "authorize.path";
    public static final String POST_COMMENT = "post.comment.path";
    public static final String POST_COMMENT_PORT = "post.comment.port";
    public static final String WEBSERVER_PORT = "webserver.port";
    public static final String SMS_TEST_MODE = "sms.test.mode";
    public static final String PROJECT = "project";
    public static final String JSON_HOST = "json.host";
    public static final String GOOGLE_ANALYTICS_UA = "google.analytics.ua";
    public static final String LIVE_STREAM_HOST = "livestream.host";
    public static final String LIVE_STREAM_PORT = "livestream.port";
    public static final String VIDEO_STREAM_HOST = "videostream.host";
    public static final String VIDEO_STREAM_PORT = "videostream.port";

    /**
     * Built lazily by getProperties and null until the first lookup; every access goes through
     * that method, which fills it while holding syncObject.
     */
    private static Properties props;
    private static final Object syncObject = new Object();

    /**
     * Returns null for a name that has no entry, since Properties.getProperty does.
     */
    public static String getProperty(String name) {
        return getProperties().getProperty(name);
    }

    /**
     * Parses the stored text as a decimal int, so JSON_PORT gives 80; a missing name passes null
     * to Integer.parseInt, which throws NumberFormatException.
     */
    public static int getIntProperty(String name) {
        return Integer.parseInt(getProperty(name));
    }

    /**
     * The comparison ignores letter case, so a project value in any case matches; with the default
     * project entry only isDAYAZ returns true.
     */
    public static boolean isTUTBY() {
        return "dalviria.by".equalsIgnoreCase(getProperty(PROJECT));
    }

    public static boolean isNURKZ() {
        return "nur.kz".equalsIgnoreCase(getProperty(PROJECT));
    }

    public static boolean isDAYAZ() {
        return "day.az".equalsIgnoreCase(getProperty(PROJECT));
    }

    private static Properties getProperties() {
        synchronized (syncObject) {
            // The null check runs inside the lock, so two threads that read at once still fill the
            // table only one time.
            if (props == null) {
                props = new Properties();
                try {
                    props.put(WEBSERVER_PORT, "80");
                    props.put(JSON_PORT, "80");
                    props.put(JSON_PATH, "/exports/android.php");
                    // The sign-in form and the comment post carry credentials and cookies, so they
                    // go over https.
                    props.put(AUTH_PORT, "443");
                    props.put(AUTH_PATH, "/authorize/sock_test.php");
                    props.put(LIVE_STREAM_PORT, "5544");
                    props.put(LIVE_STREAM_HOST, "stream.example");
                    props.put(VIDEO_STREAM_PORT, "554");
                    props.put(VIDEO_STREAM_HOST, "stream.example");
                    props.put(SMS_TEST_MODE, "false");
                    props.put(PROJECT, "day.az");
                    props.put(JSON_HOST, "news.example");
                    props.put(WEBSERVER_HOST, "news.example");
                    props.put(AUTH_HOST, "profile.example");
                    props.put(POST_COMMENT, "/exports/comments.php");
                    props.put(POST_COMMENT_PORT, "443");
                    props.put(GOOGLE_ANALYTICS_UA, "UA-00000000-0");
                } catch (Exception e) {
                    Log.e(TAG, "Exception while loading properties: " + e.getMessage(), e);
                }
            }
        }

        return props;
    }

    private Config() {
    }


}
