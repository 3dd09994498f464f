/*
 * Checks the notification service. Once created, it starts a background thread that polls for new
 * items at once and then every 18 s. The private preferences file LAST_NOTIFICATION records, under
 * news_id, the last item the user was told about. When that key is missing, several new items
 * count, and the service posts one summary under id 2 that opens the notifications screen, which
 * cancels it. When exactly one item is new, the service posts it under id 1, with a link to the
 * news list, and saves its id. Services the tests leave running are stopped by interrupting their
 * polling threads.
 */
package by.dalviria.dayaz.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.HomeActivity;
import by.dalviria.dayaz.android.NotificationsActivity;
import by.dalviria.dayaz.android.news.NewsListActivity2;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class NotificationServiceTest extends AppTestBase {

    /**
     * Robolectric's application context, shared by the preferences below and by the intents the
     * tests build.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same file and key the service reads and writes, so a test can seed the last seen item
     * before polling and then check what the service saved.
     */
    private final SharedPreferences lastSeen = context.getSharedPreferences("LAST_NOTIFICATION", Context.MODE_PRIVATE);

    /** Creates the service, which polls at once and then every 18 s, and returns its notifications. */
    private static ShadowNotificationManager poll(Intent intent) {
        // Only create() is called, and that call starts the polling. The service is never
        // destroyed here, which is why stopPolling interrupts its thread after each test.
        NotificationService service = Robolectric.buildService(NotificationService.class, intent).create().get();
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The polling threads of the services created so far that still run. */
    private static Set<Thread> pollingThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The polling thread is recognised only by having a thread class nested in the
            // service, whose binary names are the service's name followed by "$". Any other thread
            // of such a class is caught as well.
            if (thread.getClass().getName().startsWith(NotificationService.class.getName() + "$")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** The services that the tests leave created stop polling here. */
    @After
    public void stopPolling() {
        // Interrupting the threads keeps one test's polling, and the notifications and preference
        // writes it makes, out of the next test.
        pollingThreads().forEach(Thread::interrupt);
    }

    @Test
    public void destroyingTheServiceStopsItsPolling() {
        Set<Thread> before = pollingThreads();
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        Set<Thread> polling = pollingThreads();
        // Taking away the threads that already existed isolates the one started by this create(),
        // even if earlier services still poll.
        polling.removeAll(before);
        assertEquals(1, polling.size());
        service.destroy();
        // Destroying the service must end its thread. The check waits for that, because the thread
        // may still be in the middle of a poll.
        waitUntil(() -> !polling.iterator().next().isAlive());
    }

    @Test
    public void theAppStartsPollingAndSeveralNewItemsPostTheSummary() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent started = shadowOf(home).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

        ShadowNotificationManager notifications = poll(started);
        waitUntil(() -> notifications.getNotification(2) != null);
        // Several new items produce only the summary, never a single-item notification as well.
        assertNull(notifications.getNotification(1));
        Notification summary = notifications.getNotification(2);
        assertEquals("Что нового ...", summary.tickerText.toString());
        // After a summary, the service leaves the last seen id unsaved, so these items stay new
        // for the next poll.
        assertFalse(lastSeen.contains("news_id"));
        Intent open = shadowOf(summary.contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(NotificationsActivity.class, open).setup();
        // Opening the notifications screen cancels the summary it was opened from.
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void oneNewItemPostsItsNotificationThatOpensItsList() {
        // With this id saved, only one item counts as new.
        lastSeen.edit().putString("news_id", "9002").commit();
        ShadowNotificationManager notifications = poll(new Intent(context, NotificationService.class));
        waitUntil(() -> notifications.getNotification(1) != null);
        Notification one = notifications.getNotification(1);
        assertEquals("Storm warning", one.tickerText.toString());
        Intent open = shadowOf(one.contentIntent).getSavedIntent();
        assertEquals(NewsListActivity2.class.getName(), open.getComponent().getClassName());
        assertFalse(open.getBooleanExtra("newsNewsResource", true));
        // The service saves the id of the item it has just announced, so the next poll does not
        // post it again.
        assertEquals("105", lastSeen.getString("news_id", null));
    }

    @Test
    public void nothingNewPostsNothing() {
        AtomicInteger polls = new AtomicInteger();
        // Counts polls as they finish. The counter goes up only after task.run() returns, so an
        // empty notification list below means that a finished poll posted nothing, not that the
        // poll had not run yet.
        ShadowPausedAsyncTask.overrideExecutor(task -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            task.run();
            polls.incrementAndGet();
        }));
        // This is the id the single-item test ends up saving, so with it saved no item counts as
        // new.
        lastSeen.edit().putString("news_id", "105").commit();
        ShadowNotificationManager notifications = poll(new Intent(context, NotificationService.class));
        waitUntil(() -> polls.get() == 1);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
