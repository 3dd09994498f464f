/*
 * Robolectric tests of the sign-in screen, opened the three ways the app starts it: from the
 * commenting menu through LoginService.logIn, by sending a comment without an account, and through
 * the account authenticator's add and confirm intents. Each test fills the fields, calls the
 * screen's click handlers directly with a null view, waits for the activity to finish, and then
 * checks the AccountManager, the result code, the toast or the comment list that follows.
 * Credentials reader with secret1 are the pair the stub server accepts, and wrong is rejected.
 */
package by.dalviria.dayaz.android.common.auth.authenticator;

import static by.dalviria.dayaz.android.news.CommentsTestData.openCommenting;
import static by.dalviria.dayaz.android.news.CommentsTestData.shownComments;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.auth.Constants;
import by.dalviria.dayaz.android.common.auth.LoginService;
import by.dalviria.dayaz.android.news.CommentsTestData;
import by.dalviria.dayaz.android.news.NewsCommentingActivity;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AuthenticatorActivityTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * AccountManager of the application context, used to read back what the screen stored and to
     * prepare accounts.
     */
    private final AccountManager accounts = AccountManager.get(context);

    private static AuthenticatorActivity open(Intent intent) {
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    /** The sign-in screen as the commenting menu starts it. */
    private static AuthenticatorActivity openFromMenu() {
        // logIn needs an Activity to start from; the intent it starts is captured and used to open
        // the sign-in screen.
        Activity origin = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle bundle = new Bundle();
        // comment set to false marks a sign-in with no pending comment, which hides the anonymous
        // panel.
        bundle.putBoolean("comment", false);
        LoginService.get().logIn(bundle, origin);
        return open(shadowOf(origin).getNextStartedActivity());
    }

    /** The sign-in screen as sending a comment without an account starts it. */
    private static Intent signInToComment(String text) throws Exception {
        NewsCommentingActivity commenting = openCommenting("101");
        ((TextView) commenting.findViewById(R.id.comment_text)).setText(text);
        // Sending with no account signed in starts the sign-in screen instead of posting, and the
        // started intent keeps the comment.
        commenting.onSendClick(null);
        return shadowOf(commenting).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signingInFromTheMenuAddsTheAccount() {
        AuthenticatorActivity activity = openFromMenu();
        // GONE: without a pending comment there is no anonymous option.
        assertEquals(View.GONE, activity.findViewById(R.id.anonymous_pannel).getVisibility());
        assertEquals(context.getString(R.string.login_btn_account_without_sending), text(activity, R.id.ok_button));
        type(activity, R.id.username_edit, "reader");
        type(activity, R.id.password_edit, "secret1");
        // Handlers are called with null for the view, so they must not read their View argument.
        activity.handleLogin(null);
        // Login runs in the background; the screen finishes only after the server accepts the
        // pair.
        waitUntil(activity::isFinishing);

        Account[] all = accounts.getAccountsByType(Constants.ACCOUNT_TYPE);
        assertEquals(1, all.length);
        assertEquals("reader", all[0].name);
        assertEquals("secret1", accounts.getPassword(all[0]));
        // The u1001, k1001 and s1001 values come from the stub server's login answer, stored under
        // literal user data keys.
        assertEquals("u1001", accounts.getUserData(all[0], "userLogin"));
        assertEquals("k1001", accounts.getUserData(all[0], "unicLogin"));
        assertEquals("s1001", accounts.getUserData(all[0], "sessionIDLogin"));
        assertEquals("1", accounts.getUserData(all[0], "sessionNum"));
        // The LOGGED marker is what makes LoginService treat this account as the current one.
        assertEquals("true", accounts.getUserData(all[0], "LOGGED"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aMissingPasswordOrAWrongPairShowsWhy() {
        AuthenticatorActivity activity = openFromMenu();
        type(activity, R.id.username_edit, "reader");
        activity.handleLogin(null);
        // A missing password is rejected at once without a server call, so no wait is needed here.
        assertEquals(context.getString(R.string.login_activity_loginfail_text_pwmissing), text(activity, R.id.message));

        type(activity, R.id.password_edit, "wrong");
        activity.handleLogin(null);
        String failure = context.getString(R.string.login_activity_loginfail_text_pw);
        // The wrong pair is rejected by the server, so the message appears only after the
        // background call returns.
        waitUntil(() -> failure.equals(text(activity, R.id.message)));
        // No account is added and the screen stays open for another try.
        assertEquals(0, accounts.getAccountsByType(Constants.ACCOUNT_TYPE).length);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signingInWhileCommentingPostsTheKeptComment() throws Exception {
        // Opened for a comment, the screen shows the anonymous panel.
        AuthenticatorActivity activity = open(signInToComment("Отличный мост"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.anonymous_pannel).getVisibility());
        type(activity, R.id.username_edit, "reader");
        type(activity, R.id.password_edit, "secret1");
        activity.handleLogin(null);
        waitUntil(activity::isFinishing);
        // The kept comment is posted right after sign-in, and the toast repeats the server's
        // message.
        assertEquals("Your comment has been added", ShadowToast.getTextOfLatestToast());
        assertTrue(LoginService.get().isLoggedIn(context));
        // The password and the cookies that the post carries went over https.
        assertEquals(Set.of("/authorize/sock_test.php", "/exports/comments.php"), server.tlsPaths());

        // The screen next opens the comments list; the new comment is its first row, under the
        // signed-in name.
        ListView list = shownComments(shadowOf(activity).getNextStartedActivity());
        assertEquals("reader", text(row(list, 0), R.id.author));
        assertEquals("Отличный мост", text(row(list, 0), R.id.text));
    }

    @Test
    public void anAnonymousCommentIsPostedUnderTheKeptName() throws Exception {
        // The intent is kept so the screen can be reopened with it at the end.
        Intent intent = signInToComment("Без имени никак");
        AuthenticatorActivity activity = open(intent);
        type(activity, R.id.anonymous_edit, "Гость");
        // Posting anonymously needs no account; the typed name becomes the comment's author.
        activity.handleAnonymous(null);
        waitUntil(activity::isFinishing);
        assertEquals("Your comment has been added", ShadowToast.getTextOfLatestToast());

        ListView list = shownComments(shadowOf(activity).getNextStartedActivity());
        assertEquals("Гость", text(row(list, 0), R.id.author));
        assertEquals("Без имени никак", text(row(list, 0), R.id.text));
        // Reopening with the same intent shows the name again, so it is kept between visits.
        assertEquals("Гость", text(open(intent), R.id.anonymous_edit));
    }

    @Test
    public void anotherUserCanBeChosenAndTheRegisterLinkOpensTheBrowser() {
        // Two accounts, only reader marked logged in; second gets its own password so the switch
        // can be checked.
        CommentsTestData.signedIn(context, "reader", true);
        Account second = CommentsTestData.signedIn(context, "second", false);
        accounts.setPassword(second, "pw2");
        AuthenticatorActivity activity = openFromMenu();
        // The form is prefilled from the logged-in account, whose password signedIn sets to
        // secret1.
        assertEquals("reader", text(activity, R.id.username_edit));
        assertEquals("secret1", text(activity, R.id.password_edit));

        activity.selectAnotherUser(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists every account of the type, in the order the AccountManager returns
        // them.
        assertArrayEquals(new CharSequence[] {"reader", "second"}, shadowOf(dialog).getItems());
        // Picking item 1 loads that account's name and stored password into the form.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("second", text(activity, R.id.username_edit));
        assertEquals("pw2", text(activity, R.id.password_edit));

        activity.registerUser(null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The register link opens the browser on the URL held in the register_url_az resource.
        assertEquals(Uri.parse(context.getString(R.string.register_url_az)), browser.getData());
    }

    @Test
    public void theAccountAuthenticatorOpensTheSignInScreenToAddOrConfirm() {
        // The authenticator is built directly, the way the account system would use it.
        AuthenticationService.Authenticator authenticator = new AuthenticationService.Authenticator(context);
        // addAccount adds nothing itself; it answers with a bundle holding, under KEY_INTENT, the
        // intent that opens the sign-in screen.
        Intent add = authenticator.addAccount(null, Constants.ACCOUNT_TYPE, null, null, null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(View.GONE, open(add).findViewById(R.id.anonymous_pannel).getVisibility());

        Account account = CommentsTestData.signedIn(context, "reader", true);
        // confirmCredentials likewise returns an intent; opened with it, the screen is prefilled
        // from the account, so handleLogin needs no typing.
        Intent confirm = authenticator.confirmCredentials(null, account, null).getParcelable(AccountManager.KEY_INTENT);
        AuthenticatorActivity activity = open(confirm);
        activity.handleLogin(null);
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // KEY_BOOLEAN_RESULT set to true in the result intent reports the credentials as
        // confirmed.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(AccountManager.KEY_BOOLEAN_RESULT, false));
    }
}
