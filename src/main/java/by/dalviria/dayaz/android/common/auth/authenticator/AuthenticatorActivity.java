package by.dalviria.dayaz.android.common.auth.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.auth.LoginResult;
import by.dalviria.dayaz.android.common.auth.LoginService;
import by.dalviria.dayaz.android.common.auth.client.NetworkUtilities;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.LogUtil;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.common.util.UIUtils;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;
import by.dalviria.dayaz.android.remote.RemoteException;
import by.dalviria.dayaz.android.remote.RemoteFacade;
import by.dalviria.dayaz.android.remote.beans.PostCommentRequest;
import by.dalviria.dayaz.android.remote.beans.PostCommentResponse;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    
    /** The Intent extra to store username. */
    public static final String PARAM_USERNAME = "username";
    
    /** The Intent extra to store password. */
    public static final String PARAM_PASSWORD = "password";
    
    /** The Intent extra to store auth token type. */
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    
    /** Tag for the debug logger. */
    private static final String TAG = "AuthenticatorActivity";
    
    /** The Intent extra telling whether only the credentials are to be confirmed. */
    public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";
    private Boolean mConfirmCredentials = false;
    
    /** Main message. */
    private TextView mMessage;
    
    /** Input field for the username. */
    private EditText mUsernameEdit;
    
    /** Input field for the password. */
    private EditText mPasswordEdit;
    
    /** The username input. */
    private String mUsername;
    
    /** The password input. */
    private String mPassword;
    
    private String mAuthtokenType;
    
    private ProgressDialog dialog;
    
    private final Handler mHandler = new Handler();
    
    protected boolean mRequestNewAccount = false;
    
    private AccountManager mAccountManager;
    
    private Thread mAuthThread;
    
    private static final int PROGRESS_DIALOG = 1;
    public static final String COMMENTING = "comment";
    private RemoteFacade remoteFacade;
    private EditText mAnonymousEdit;
    private boolean commenting = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        this.mAccountManager = AccountManager.get(this);
        final Intent intent = getIntent();
        this.mUsername = intent.getStringExtra(PARAM_USERNAME);
        this.mAuthtokenType = "userLogin";
        // True only when the Intent carries no username. In that case handleLogin takes the name
        // from the edit field and finishLogin adds a new account; otherwise the Intent's name is
        // kept and the field is ignored.
        this.mRequestNewAccount = null == mUsername;
        this.mConfirmCredentials = intent.getBooleanExtra(PARAM_CONFIRMCREDENTIALS, false);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The TUTBY layout has no anonymous field, so mAnonymousEdit and remoteFacade stay null in
        // that build.
        if (Config.isTUTBY()) {
            setContentView(R.layout.login_activity);
        } else {
            setContentView(Config.isNURKZ() ? R.layout.login_activity_kz: R.layout.login_activity_az);
            mAnonymousEdit = (EditText) findViewById(R.id.anonymous_edit);
            remoteFacade = new JsonRemoteFacade(new JSONRemoteClient(NetworkUtil.createHttpClient(this)));
            // The commenting flag decides whether the anonymous panel is shown and whether a
            // successful login closes the activity.
            commenting = getIntent().getExtras().getBoolean(COMMENTING, false);
            if (!commenting) {
                findViewById(R.id.anonymous_pannel).setVisibility(View.GONE);
                ((Button)findViewById(R.id.ok_button)).setText(R.string.login_btn_account_without_sending);
            }
            else {
                // The same preferences file and "anonymous" key are written by handleAnonymous, so
                // the last used name is filled in here.
                String anonymousName = getSharedPreferences(Config.isNURKZ() ? "nur_kz" : "day_az",MODE_PRIVATE).getString("anonymous", null);
                if (anonymousName != null && anonymousName.length() > 0) {
                    mAnonymousEdit.setText(anonymousName);
                }
                text = getIntent().getExtras().getString("text");
                newsId = getIntent().getExtras().getString("newsId");
                categoryId = getIntent().getExtras().getString("categoryId");
                commentFromArticle = getIntent().getExtras().getBoolean("commentFromArticle");
            }
        }
        this.mMessage = (TextView) findViewById(R.id.message);
        this.mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        this.mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        // Prefills the fields from the current account so an existing user can resubmit directly.
        Account acc = LoginService.get().getCurrentAccount(this);
        if(acc != null) {
            mUsernameEdit.setText(acc.name);
            mPasswordEdit.setText(AccountManager.get(this).getPassword(acc));
        }
        if (Config.isTUTBY()) {
            mMessage.setText(getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final ProgressDialog dialog;
        // PROGRESS_DIALOG is the id showDialog and dismissDialog use. The one ProgressDialog is
        // built once and reused on later calls.
        if (PROGRESS_DIALOG == id) {
            if (null != this.dialog) {
                dialog = this.dialog;
            } else {
                this.dialog = new ProgressDialog(this);
                dialog = this.dialog;
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    /*
                     * {@inheritDoc}
                     */
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling finishes the activity only while an auth thread exists.
                        // Cancelling the comment progress just closes the dialog.
                        if (AuthenticatorActivity.this.mAuthThread != null) {
                            AuthenticatorActivity.this.mAuthThread.interrupt();
                            AuthenticatorActivity.this.finish();
                        }
                    }
                });
            }
        } else {
            dialog = null;
        }

        return dialog;
    }

    /**
     * Handles onClick event on the Submit button. Sends username/password to the server for
     * authentication. The button is configured to call handleLogin() in the layout XML.
     *
     * @param view The Submit button for which this method is invoked
     */
    public void handleLogin(View view) {
        if (this.mRequestNewAccount) {
            this.mUsername = mUsernameEdit.getText().toString();
        }
        this.mPassword = mPasswordEdit.getText().toString();
        // With either field empty no request is made; getMessage picks the hint for whichever is
        // missing.
        if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
            this.mMessage.setText(getMessage());
        } else {
            // Show a progress dialog, and kick off a background task to perform
            // the user login attempt.
            showProgress(getString(R.string.ui_activity_authenticating));
            this.mAuthThread = NetworkUtilities
                .attemptAuth(mUsername, mPassword, mHandler, AuthenticatorActivity.this);
        }
    }
    
    /**
     * Called when response is received from the server for confirm credentials
     * request. See onAuthenticationResult(). Sets the
     * AccountAuthenticatorResult which is sent back to the caller.
     *
     * @param result the confirmCredentials result.
     */
    protected void finishConfirmCredentials(boolean result) {
        // The account type string must match the one used in finishLogin and getAccountsByType, or
        // a different account is addressed.
        final Account account = new Account(this.mUsername, "by.dalviria.dayaz.android.common.auth");
        this.mAccountManager.setPassword(account, this.mPassword);
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }
    
    /**
     * Called when response is received from the server for authentication
     * request. See onAuthenticationResult(). Sets the
     * AccountAuthenticatorResult which is sent back to the caller.
     *
     * @param loginResult the login data returned by the server
     * @param close whether the activity is to be finished afterwards
     */
    protected void finishLogin(LoginResult loginResult, boolean close) {
        final Account account = new Account(this.mUsername, "by.dalviria.dayaz.android.common.auth");
        // Only a new account is added, with the password. An existing account keeps its entry and
        // only gets its user data and password overwritten below.
        if (this.mRequestNewAccount) {
            this.mAccountManager.addAccountExplicitly(account, this.mPassword, null);
            // Set contacts sync for this account.
            ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);
        }
        this.mAccountManager.setUserData(account, "userLogin", loginResult.getB());
        this.mAccountManager.setUserData(account, "unicLogin", loginResult.getC());
        this.mAccountManager.setUserData(account, "sessionIDLogin", loginResult.getD());
        this.mAccountManager.setUserData(account, "sessionNum", loginResult.getE());

        this.mAccountManager.setPassword(account, this.mPassword);
        // Flags exactly the account just logged in as LOGGED "true" and every other account of
        // this type as "false".
        Account [] accounts = this.mAccountManager.getAccountsByType("by.dalviria.dayaz.android.common.auth");
        for (Account acc:accounts) {
            if (mUsername.equals(acc.name)) {
                mAccountManager.setUserData(acc, "LOGGED", "true");
            } else {
                mAccountManager.setUserData(acc, "LOGGED", "false");
            }
        }
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, this.mUsername);
        intent.putExtra(AccountManager.KEY_PASSWORD, this.mPassword);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "by.dalviria.dayaz.android.common.auth");
                    //userLogin;unicLogin;sessionIdLogin;sessionNum
        if (this.mAuthtokenType != null && this.mAuthtokenType.equals("userLogin")) {
            intent.putExtra("userLogin", loginResult.getB());
            intent.putExtra("unicLogin", loginResult.getC());
            intent.putExtra("sessionIDLogin", loginResult.getD());
            intent.putExtra("sessionNum", loginResult.getE());
            
        }
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        // While commenting, close is false, so the activity stays open and onAuthenticationResult
        // can post the comment afterwards.
        if (close) finish();
    }
    
    /**
     * Hide the progress UI for a lengthy operation.
     */
    protected void hideProgress() {
        // This needs the dialog that onCreateDialog builds on the first showProgress; this.dialog
        // is null until then.
        if(dialog.isShowing()) {
            dismissDialog(PROGRESS_DIALOG);
        }
    }
    
    /**
     * Called when the authentication process completes.
     *
     * @param result whether the authentication succeeded
     * @param loginResult the login data returned by the server
     */
    public void onAuthenticationResult(boolean result, LoginResult loginResult) {
        // Hide the progress dialog
        hideProgress();
        if (result) {
            if (!mConfirmCredentials) {
                finishLogin(loginResult, !commenting);
                if (commenting) {
                    // The token is read after finishLogin has stored the account data. Passing
                    // null as the anonymous name posts the comment under the logged-in account.
                    token = LoginService.get().getAuthToken(AuthenticatorActivity.this);
                    sendComment(null);
                }
            } else {
                finishConfirmCredentials(true);
            }
        } else {
            // "Please enter a valid password."
            this.mMessage.setText(getText(R.string.login_activity_loginfail_text_pw));
        }
    }
    
    /**
     * Returns the message to be displayed at the top of the login dialog box.
     */
    private CharSequence getMessage() {
        CharSequence msg;
        if(TextUtils.isEmpty(mUsername)) {
            // If no username, then we ask the user to log in using an
            // appropriate service.
            msg = getText(Config.isTUTBY() ? R.string.login_activity_newaccount_text
                    : (Config.isNURKZ() ? R.string.login_activity_newaccount_text_kz : R.string.login_activity_newaccount_text_az));
        } else if (TextUtils.isEmpty(mPassword)) {
            // We have an account but no password
            msg = getText(R.string.login_activity_loginfail_text_pwmissing);
        } else {
            // Null clears the message when both username and password are present.
            msg = null;
        }
        return msg;
    }

    /**
     * Show a progress UI for a lengthy operation. This should be called on the UI thread.
     */
    protected void showProgress(String message) {
        // Nothing is shown once the activity is finishing, so no dialog is attached to a closing
        // window.
        if (!isFinishing()) {
            showDialog(PROGRESS_DIALOG);
            // This relies on showDialog(PROGRESS_DIALOG) having run onCreateDialog, which sets
            // this.dialog.
            this.dialog.setMessage(message);
        }
    }

    public void registerUser(View v) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setData(Uri.parse(getString(Config.isTUTBY() ? R.string.register_url
                : (Config.isNURKZ() ? R.string.register_url_kz : R.string.register_url_az))));
        startActivity(i);
    }

    public void onHomeClick(View view) {
        if (LogUtil.logAvailable) {
            ActivityStarter.startLogListActivity(this);
        } else {
            ActivityStarter.startHomeActivity(this);
        }
    }

    public void selectAnotherUser (View v) {
        AccountManager mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager.getAccountsByType("by.dalviria.dayaz.android.common.auth");
        if (accounts.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.login_select_exist_user);
            String [] users = new String [accounts.length];
            for(int i = 0; i < accounts.length; i++) {
               users[i] = accounts[i].name; 
            }
            // The listener indexes accs, which is in the same order as users, so the selected row
            // maps to its account.
            final Account[] accs = accounts;
            builder.setItems(users,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int selected) {
                    Account selectedAccount = accs[selected];
                    ((TextView)findViewById(R.id.username_edit)).setText(selectedAccount.name);
                    ((TextView)findViewById(R.id.password_edit)).setText(AccountManager.get(AuthenticatorActivity.this).getPassword(selectedAccount));
                }

            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void handleAnonymous(View v) {
        // An empty or missing anonymous name is ignored and nothing is sent.
        if (mAnonymousEdit != null && ! "".equals(mAnonymousEdit.getText().toString())) {
            getSharedPreferences(Config.isNURKZ() ? "nur_kz" : "day_az",MODE_PRIVATE).edit().putString("anonymous",mAnonymousEdit.getText().toString()).commit();
            sendComment(mAnonymousEdit.getText().toString());
        }
    }

    private String token;
    private String text;
    private String newsId;
    private String categoryId;
    private boolean commentFromArticle;
    /**
     * Only onAuthenticationResult assigns token, so on the anonymous path the request goes out
     * with token null unless a login happened first.
     */
    private void sendComment(String anonymous) {
        PostCommentRequest request = new PostCommentRequest();
        request.authToken = token;
        request.text = text;
        request.newsId = newsId;
        request.username = anonymous;
        new PostCommentTask().execute(request);
    }

    public final class PostCommentTask extends AsyncTask<PostCommentRequest, Void, PostCommentResponse> {
        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.list_item_loading_text));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected PostCommentResponse doInBackground(PostCommentRequest... postCommentRequests) {
            // Only the first request is used; sendComment always passes exactly one.
            PostCommentRequest request = postCommentRequests[0];
            PostCommentResponse response = null;
            try {
                response = remoteFacade.postComment(request, AuthenticatorActivity.this);
            } catch (RemoteException e) {
                // Failures are logged and turned into a null response, which onPostExecute reports
                // with the generic post error string.
                Log.e(TAG, e.getMessage(), e);
            }
            return response;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(PostCommentResponse postCommentResponse) {
            hideProgress();
            boolean commentPosted = false;
            String msg;
            // A post counts as successful only when getStatus() returns exactly "OK". Any other
            // non-null response still shows its getMessage() text, but the activity stays open.
            if (postCommentResponse != null && "OK".equals(postCommentResponse.getStatus())) {
                msg = postCommentResponse.getMessage();
                commentPosted = true;
            } else if (postCommentResponse != null) {
                msg = postCommentResponse.getMessage();
            } else {
                msg = AuthenticatorActivity.this.getString(R.string.news_commenting_post_error);
            }
            // This message is shown on success as well as failure.
            UIUtils.showErrorMessage(AuthenticatorActivity.this, msg);
            if (commentPosted) {
                // newsId and categoryId are fields, so they are still available after finish() for
                // starting the comments screen.
                finish();
                ActivityStarter.startNewsCommentsActivity(AuthenticatorActivity.this, newsId, categoryId);
            }
        }
    }
}
