/*
 * Shared fixture for the app's Robolectric tests. startServer runs before each test and
 * releaseDatabase after it, and the helpers in between let a test wait on asynchronous screens and
 * read their views. finishTasks and waitUntil cover the two threads: the first drains the
 * AsyncTask serial queue, the second pumps the main looper until a condition holds.
 */
package by.dalviria.dayaz.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import by.dalviria.dayaz.android.orm.DatabaseHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs a test under Robolectric against the server replacement, which starts once and gets its data
 * back before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Set by startServer before every test; subclasses use it to make the server fail or to read
     * which paths reached it over TLS.
     */
    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
        server.reset();
    }

    @After
    public void releaseDatabase() {
        // The test's background tasks run out first: one that got the helper after the drop would
        // hand this test's database to the next test.
        finishTasks();
        // Each test gets a new database file, so the helper that ORMLite keeps is dropped.
        OpenHelperManager.setHelper(null);
    }

    /** Waits until the background tasks started so far have run (AsyncTask runs them in turn). */
    protected static void finishTasks() {
        // A latch of one, counted down by a marker task queued behind everything already on the
        // serial executor.
        CountDownLatch tasksDone = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order, so when the marker
        // runs every earlier task has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        try {
            // The boolean result of await is ignored, so after 20 seconds the method returns even
            // if tasks are still running.
            tasksDone.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Rethrows the interrupt unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper, while background tasks go on, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is 20000 ms after the first check; a condition that never holds fails after
        // at most about a thousand 20 ms rounds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Runs whatever the main looper has queued, such as results posted back by background
            // tasks, so the condition can see them.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause gives background threads time to post before the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle after success runs work posted together with the change that met the
        // condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's database helper, the one its screens share. */
    protected static DatabaseHelper db() {
        // OpenHelperManager returns the helper it holds and creates one when none is kept, so
        // after releaseDatabase clears it the next call opens a new helper.
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    /** The row at position as the list draws it; asking for the loading row is scrolling to it. */
    protected static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row on every call.
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of the TextView with the given id under root. */
    protected static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if no
        // view has the id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The first view under root that shows the given text, or null. */
    protected static View viewWithText(View root, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text from getText
        // still matches a plain String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Depth-first in child order, so when a text appears twice the first one in layout
            // order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
