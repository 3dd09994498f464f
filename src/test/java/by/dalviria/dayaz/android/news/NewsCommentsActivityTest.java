/*
 * Tests NewsCommentsActivity, which loads a news item's comments from the test server page by page
 * into a ListView. Asking for the first or the last row makes the list build that row, which
 * starts a load, and the tests then wait for the adapter count to change. A full page of ten adds
 * one extra row while another page may follow, so ten comments show as eleven rows; a shorter page
 * adds none. postAnonymous posts through the app's own JsonRemoteFacade, so later loads see the
 * new comments.
 */
package by.dalviria.dayaz.android.news;

import static by.dalviria.dayaz.android.news.CommentsTestData.openComments;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;
import by.dalviria.dayaz.android.remote.beans.PostCommentRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class NewsCommentsActivityTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Posts as a guest straight to the server, without going through the activity.
     */
    private void postAnonymous(String newsId, String text) throws Exception {
        PostCommentRequest request = new PostCommentRequest();
        request.newsId = newsId;
        request.text = text;
        request.username = "Гость";
        new JsonRemoteFacade(new JSONRemoteClient(NetworkUtil.createHttpClient(context))).postComment(request, context);
    }

    @Test
    public void listsTenCommentsAtATimeAndATapExpandsOne() throws Exception {
        NewsCommentsActivity activity = openComments("1", "101");
        ListView list = activity.getListView();
        assertEquals("New bridge opens over the river", text(activity, R.id.title));
        row(list, 0);
        // The first page is ten comments plus the extra row.
        waitUntil(() -> list.getAdapter().getCount() == 11);
        assertEquals("Reader Five", text(row(list, 0), R.id.author));
        // Building row 10, the extra row, loads the next page. News 101 has 13 comments, so the
        // count becomes 13 with no extra row and the last comment at the bottom.
        row(list, 10);
        waitUntil(() -> list.getAdapter().getCount() == 13);
        assertEquals("Reader One", text(row(list, 12), R.id.author));

        // A tap expands a row to 100 lines and shows the collapse hint; a second tap on the same
        // row sets it back to 2 lines.
        list.performItemClick(row(list, 0), 0, 0);
        View expanded = row(list, 0);
        assertEquals(100, ((TextView) expanded.findViewById(R.id.text)).getMaxLines());
        assertEquals(R.drawable.collapse_comment,
                shadowOf(((ImageView) expanded.findViewById(R.id.hint)).getDrawable()).getCreatedFromResId());
        list.performItemClick(expanded, 0, 0);
        assertEquals(2, ((TextView) row(list, 0).findViewById(R.id.text)).getMaxLines());
    }

    @Test
    public void menuAddsACommentOrReloadsTheList() throws Exception {
        NewsCommentsActivity activity = openComments("1", "102");
        ListView list = activity.getListView();
        row(list, 0);
        // News 102 starts with two comments, fewer than a page, so there is no extra row.
        waitUntil(() -> list.getAdapter().getCount() == 2);

        // The add-comment item passes the same news and category ids to NewsCommentingActivity.
        shadowOf(activity).clickMenuItem(R.id.menu_add_comment);
        Intent commenting = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsCommentingActivity.class.getName(), commenting.getComponent().getClassName());
        assertEquals("102", commenting.getStringExtra("newsId"));
        assertEquals("1", commenting.getStringExtra("categoryId"));

        postAnonymous("102", "Новый комментарий");
        // Refresh reloads from the first page, so the comment just posted appears first and the
        // count rises from 2 to 3.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_comments);
        row(activity.getListView(), 0);
        waitUntil(() -> activity.getListView().getAdapter().getCount() == 3);
        assertEquals("Новый комментарий", text(row(activity.getListView(), 0), R.id.text));
    }

    @Test
    public void aFullLastPageIsNotShownTwice() throws Exception {
        // Eight posts bring news 102 to exactly ten comments, one full page. The request for a
        // second page finds nothing, the extra row is dropped, and the count goes from 11 to 10
        // with no comment repeated.
        for (int i = 0; i < 8; i++) {
            postAnonymous("102", "Комментарий " + i);
        }
        NewsCommentsActivity activity = openComments("1", "102");
        ListView list = activity.getListView();
        row(list, 0);
        waitUntil(() -> list.getAdapter().getCount() == 11);
        row(list, 10);
        waitUntil(() -> list.getAdapter().getCount() != 11);
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void aLoadFailureShowsTheErrorDialog() throws Exception {
        // The news is stored so that the screen has a title to open with, and the failing server
        // then rejects the comment load.
        CommentsTestData.storeNews(context, "1", "101");
        server.setFailing(true);
        // A plain activity launches the comments screen through ActivityStarter, so the intent
        // carries the usual extras.
        Activity origin = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityStarter.startNewsCommentsActivity(origin, "101", "1");
        NewsCommentsActivity activity = Robolectric.buildActivity(NewsCommentsActivity.class,
                shadowOf(origin).getNextStartedActivity()).setup().get();
        row(activity.getListView(), 0);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.tv_error_load_chanels),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failure the list stays empty and the only feedback is the error dialog.
        assertEquals(0, activity.getListView().getAdapter().getCount());
    }
}
