/*
 * Tests NewsCommentingActivity's send button and its sign-in menu item. CommentsTestData signs an
 * account in through AccountManager and opens the commenting screen for a news id. Each test then
 * checks the toasts and started intents in the order a user would meet them. The sign-in state
 * lives in AccountManager, so changing it in the middle of a test changes what the next tap does.
 */
package by.dalviria.dayaz.android.news;

import static by.dalviria.dayaz.android.news.CommentsTestData.openCommenting;
import static by.dalviria.dayaz.android.news.CommentsTestData.shownComments;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.auth.Constants;
import by.dalviria.dayaz.android.common.auth.authenticator.AuthenticatorActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class NewsCommentingActivityTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The menu is created and then opened, the same sequence the framework runs, before the
     * login/logout item's title is read.
     */
    private static CharSequence loginMenuTitle(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu.findItem(R.id.menuLoginLogout).getTitle();
    }

    @Test
    public void signedInPostClosesAndShowsTheNewComment() throws Exception {
        CommentsTestData.signedIn(context, "reader", true);
        NewsCommentingActivity activity = openCommenting("101");
        ((EditText) activity.findViewById(R.id.comment_text)).setText("Хороший мост");
        // With an account signed in, send posts the comment, and the activity finishes once the
        // server has accepted it.
        activity.onSendClick(null);
        waitUntil(activity::isFinishing);
        assertEquals("Your comment has been added", ShadowToast.getTextOfLatestToast());

        // The next activity started is the comment list, which shows the new comment first with
        // the account name as its author.
        ListView list = shownComments(shadowOf(activity).getNextStartedActivity());
        assertEquals("reader", text(row(list, 0), R.id.author));
        assertEquals("Хороший мост", text(row(list, 0), R.id.text));
    }

    @Test
    public void sendAsksForTextThenForSignInAndShowsARefusal() throws Exception {
        NewsCommentingActivity activity = openCommenting("103");
        // With empty text, send only shows a toast and starts nothing.
        activity.onSendClick(null);
        assertEquals(context.getString(R.string.news_commenting_empty_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.comment_text)).setText("Когда откроют?");
        // With text but no account, send starts AuthenticatorActivity. It passes the draft text,
        // the news and category ids, and flags, so the comment can be sent after sign-in.
        activity.onSendClick(null);
        assertEquals(context.getString(R.string.news_commenting_user_not_logged_in_az), ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("comment", false));
        assertEquals("Когда откроют?", login.getStringExtra("text"));
        assertEquals("103", login.getStringExtra("newsId"));
        assertEquals("1", login.getStringExtra("categoryId"));
        assertTrue(login.getBooleanExtra("commentFromArticle", false));

        // Once an account is signed in, the same tap posts for real. The server refuses news 103,
        // and the activity shows the server's message unchanged and stays open.
        CommentsTestData.signedIn(context, "reader", true);
        activity.onSendClick(null);
        // The refusal's own text, though it holds ");".
        waitUntil(() -> "Comments are closed for this news (archived); no new ones are taken".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theMenuSignsOutAndTellsHowItWent() throws Exception {
        Account account = CommentsTestData.signedIn(context, "reader", true);
        NewsCommentingActivity activity = openCommenting("101");
        assertEquals(context.getString(R.string.login_menu_button_logout), loginMenuTitle(activity));
        // Signing out removes the LOGGED_IN user data from the account at once; the success toast
        // arrives later.
        shadowOf(activity).clickMenuItem(R.id.menuLoginLogout);
        assertNull(AccountManager.get(context).getUserData(account, Constants.LOGGED_IN));
        waitUntil(() -> context.getString(R.string.logout_success).equals(ShadowToast.getTextOfLatestToast()));

        // After sign-out the title switches to login, and the tap starts AuthenticatorActivity
        // with comment set to false because no draft goes with it.
        assertEquals(context.getString(R.string.login_menu_button_login), loginMenuTitle(activity));
        shadowOf(activity).clickMenuItem(R.id.menuLoginLogout);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(login.getBooleanExtra("comment", true));

        // With a different account signed in, the same tap ends with the failure toast.
        CommentsTestData.signedIn(context, "stranger", true);
        shadowOf(activity).clickMenuItem(R.id.menuLoginLogout);
        waitUntil(() -> context.getString(R.string.logout_fail).equals(ShadowToast.getTextOfLatestToast()));
    }
}
