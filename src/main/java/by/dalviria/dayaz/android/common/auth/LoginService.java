/*
 * Decides whether a user is signed in by scanning the app's accounts in the Android AccountManager
 * for one whose logged-in flag is "true". It builds on that to read the stored login, open the
 * sign-in screen and sign out. Sign-out clears the flag locally first, then tells the server in a
 * background task and shows a toast with the outcome. One shared instance is created lazily by
 * get.
 */
package by.dalviria.dayaz.android.common.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.auth.authenticator.AuthenticatorActivity;
import by.dalviria.dayaz.android.common.auth.client.NetworkUtilities;

/**
 * Class to control Authentication and Authorization
 */
public class LoginService {
    private static final String IS_LOGGED = "true";

    private LoginService() {
    }

    private static LoginService instance;

    /**
     * Creates the instance on first call; the class keeps no per-instance state, so every instance
     * behaves alike.
     */
    public static LoginService get() {
        if (instance == null) {
            instance = new LoginService();
        }
        return instance;
    }

    public boolean isLoggedIn(Context ctx) {
        Account loggedAccount = getCurrentAccount(ctx);
        return loggedAccount != null;
    }

    public void logIn(Bundle extras, Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, AuthenticatorActivity.class);
        intent.putExtras(extras);
        // Brings an existing sign-in screen forward and clears activities above it instead of
        // stacking another copy, and keeps it out of recent tasks.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ctx.startActivity(intent);
    }

    public void logIn(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, AuthenticatorActivity.class);
        ctx.startActivity(intent);
    }

    public Account getCurrentAccount(Context ctx) {
        Account rslt = null;
        AccountManager accountManager = AccountManager.get(ctx);
        Account[] yandexAccounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);

        // Returns the first matching account in AccountManager order, or null when none is flagged
        // or none exists.
        for (Account acc: yandexAccounts) {
            if (IS_LOGGED.equals(accountManager.getUserData(acc, Constants.LOGGED_IN))) {
                rslt = acc;
                break;
            }
        }

        return rslt;
    }

    public String getAuthToken(Context ctx) {
        String rslt = null;

        Account acc = getCurrentAccount(ctx);
        if (acc != null) {
            AccountManager accountManager = AccountManager.get(ctx);
            // The token returned is the USER_LOGIN user data, not an AccountManager auth token.
            rslt = accountManager.getUserData(acc, Constants.USER_LOGIN);
        }

        return rslt;
    }

    public void logOut(final Context ctx) {

        final Account acc = getCurrentAccount(ctx);

        if (acc != null) {

            AccountManager accountManager = AccountManager.get(ctx);
            // The flag is cleared before the server call, so isLoggedIn returns false at once even
            // if the network logout fails.
            accountManager.setUserData(acc, Constants.LOGGED_IN, null);

            AsyncTask<Void, Long, Boolean> logoutTask = new AsyncTask<Void, Long, Boolean>() {
                protected Boolean doInBackground(Void... unused) {
                    return NetworkUtilities.logout(acc, ctx);
                }

                protected void onPostExecute(Boolean success) {
                    if (success) {
                        Toast.makeText(ctx, R.string.logout_success, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ctx, R.string.logout_fail, Toast.LENGTH_LONG).show();
                    }
                }
            };

            logoutTask.execute((Void) null);
        }
    }

}
