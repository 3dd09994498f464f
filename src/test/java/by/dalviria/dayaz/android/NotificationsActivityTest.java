/*
 * Robolectric test of the notifications list: it opens the screen, checks the list size and first
 * row, checks the news id saved to preferences, and taps three rows to see which screen each
 * opens. The rows are taken in server order, news first, then video news, then TV.
 */
package by.dalviria.dayaz.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import by.dalviria.dayaz.android.news.NewsListActivity2;
import by.dalviria.dayaz.android.tv.channelselector.VideoChannelsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationsActivityTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the row view and passes it to performItemClick, which calls the list's item click
     * listener with that position, then returns the intent the click started.
     */
    private static Intent tap(NotificationsActivity activity, int position) {
        ListView list = activity.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsTheNewItemsAndOpensTheTappedOneByService() {
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class,
                new Intent(context, NotificationsActivity.class)).setup().get();
        ListView list = activity.getListView();
        // Seven rows are expected from the stub server's notification data.
        assertEquals(7, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Library hours", text(first, R.id.title));
        assertEquals("The library stays open later.", text(first, R.id.description));
        // Opening the list stores news id 105 under news_id in the LAST_NOTIFICATION preferences;
        // the default null makes the assert fail when nothing was stored.
        assertEquals("105", context.getSharedPreferences("LAST_NOTIFICATION", Context.MODE_PRIVATE).getString("news_id", null));

        Intent news = tap(activity, 0);
        assertEquals(NewsListActivity2.class.getName(), news.getComponent().getClassName());
        // The default true makes this fail unless the news row sets the extra to false.
        assertFalse(news.getBooleanExtra("newsNewsResource", true));
        Intent video = tap(activity, 1);
        assertEquals(NewsListActivity2.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getBooleanExtra("newsNewsResource", false));
        // The third row leads to the TV channels screen with the reload flag set.
        Intent tv = tap(activity, 2);
        assertEquals(VideoChannelsActivity.class.getName(), tv.getComponent().getClassName());
        assertTrue(tv.getBooleanExtra("tv.reload.channels", false));
    }
}
