/*
 * Checks that LoginService treats an account as current only when it is marked logged in. With no
 * accounts, and then with one unmarked account, it reports no login and no token; a second, marked
 * account becomes current. The token is read from that account's USER_LOGIN user data, set here to
 * u2002.
 */
package by.dalviria.dayaz.android.common.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.news.CommentsTestData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginServiceTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlyTheAccountMarkedLoggedInIsCurrentAndGivesTheToken() {
        LoginService login = LoginService.get();
        assertFalse(login.isLoggedIn(context));
        assertNull(login.getAuthToken(context));

        // An account that exists but is not marked leaves the service reporting no login.
        CommentsTestData.signedIn(context, "first", false);
        assertFalse(login.isLoggedIn(context));
        assertNull(login.getAuthToken(context));

        Account second = CommentsTestData.signedIn(context, "second", true);
        // The token comes from this user data entry, so it is set before the token is asked for.
        AccountManager.get(context).setUserData(second, Constants.USER_LOGIN, "u2002");
        assertTrue(login.isLoggedIn(context));
        assertEquals(second, login.getCurrentAccount(context));
        assertEquals("u2002", login.getAuthToken(context));
    }
}
