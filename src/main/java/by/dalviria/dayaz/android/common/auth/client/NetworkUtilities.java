/*
 * Logs a user in and out against one HTTPS endpoint built from Config properties. Both
 * authenticate and logout post a UTF-8 form through JSONRemoteClient, strip the data(...) wrapper
 * the server puts around its JSON, and map the rest to a LoginResult. Any caught failure leaves
 * that result null and counts as failure. attemptAuth runs authenticate on a fresh thread.
 * sendResult then hands the outcome to an AuthenticatorActivity through the caller's Handler, so
 * the UI learns the result on the handler's thread rather than from the return value.
 */
package by.dalviria.dayaz.android.common.auth.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.auth.LoginResult;
import by.dalviria.dayaz.android.common.auth.authenticator.AuthenticatorActivity;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.NetworkUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.codehaus.jackson.map.ObjectMapper;

public final class NetworkUtilities {

    private static final String TAG = NetworkUtilities.class.getSimpleName();
    
    /**
     * Form field names the endpoint expects; the short values are sent exactly as written, so
     * changing them changes the request.
     */
    private static final String PARAM_USERNAME = "a";
    private static final String PARAM_PASSWORD = "b";
    /**
     * Its value "data" names the wrapper function, which is why the response is later parsed with
     * the pattern data({0}).
     */
    private static final String PARAM_CALLBACK = "jsoncallback";
    private static final String PARAM_REMEBMER = "c";
    private static final String PARAM_LOGOUT = "jact";
    public static final String PARAM_UPDATED = "timestamp";
    
    /**
     * Returns authorization URI from properties.
     * @return URI for authorization account
     * @throws URISyntaxException
     * @throws MalformedURLException
     */
    private static URI getAuthURI() throws MalformedURLException, URISyntaxException {
        int port = Config.getIntProperty("authorize.port");
        if (port == 443) {
            return new URL("https", Config.getProperty("authorize.host"), 
                    Config.getProperty("authorize.path")).toURI();
        } else {
            return new URL("https", Config.getProperty("authorize.host"),
                    port, Config.getProperty("authorize.path")).toURI();
        }
    }                                        

    /**
     * Perform 'command' on the background. A typical use case is hiding the latency involved in opening a
     * connection and actually sending the data up to the server.
     * 
     * @param runnable The runnable that <i>contains</i> the network code which will be executed on
     *            the background thread.
     * @return The Thread that has been spawned to execute the passed Runnable.
     */
    public static Thread performOnBackgroundThread(final Runnable runnable) {
        // Each call creates and starts a new thread; nothing pools or limits them, and the Thread
        // is returned so the caller can join or interrupt it.
        final Thread t = new Thread() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        t.start();
        return t;
    }
    
    /**
     * Connects to the server, authenticates the provided username and password.
     * 
     * @param username The user's username
     * @param password The user's password
     * @param handler The hander instance from the calling UI thread.
     * @param context The context of the calling Activity.
     * @return boolean The boolean result indicating whether the user was successfully authenticated.
     */
    public static boolean authenticate(String username, String password, Handler handler, final Context context) {
        // A new HTTP client and mapper are built per call, so concurrent authentications share no
        // state here.
        JSONRemoteClient jsonClient = new JSONRemoteClient(NetworkUtil.createHttpClient(context));
        ObjectMapper objectMapper = new ObjectMapper();
        List<BasicNameValuePair> request = new ArrayList<BasicNameValuePair>();
        request.add(new BasicNameValuePair(PARAM_USERNAME, username));
        request.add(new BasicNameValuePair(PARAM_PASSWORD, password));
        // The remember flag and callback name are fixed; only the credentials vary between calls.
        request.add(new BasicNameValuePair(PARAM_REMEBMER, "1"));
        request.add(new BasicNameValuePair(PARAM_CALLBACK, "data"));
        
        LoginResult loginResult = null;
        
        try {
            String response = jsonClient.sendFormToServer(new UrlEncodedFormEntity(request, HTTP.UTF_8), getAuthURI());
            // The server answers in the form data({...}); parsing takes the text between "data("
            // and the closing ")" as argument 0, so data({...}) gives {...}, and a response not
            // starting with "data(" raises ParseException.
            MessageFormat mf = new MessageFormat("data({0})");
            
            String jsonResponse = (String) mf.parse(response)[0];
            
            loginResult = objectMapper.readValue(jsonResponse, LoginResult.class);
        } catch (IOException e) {
            // Network, URI and parse failures are only logged; loginResult stays null and the
            // failure branch below reports false.
            Log.e(TAG, "" + e.getMessage());
        } catch (ParseException e) {
            Log.e(TAG, "" + e.getMessage());
        } catch (URISyntaxException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        Boolean result = false;
        if (loginResult != null) {
            // A parsed result whose getA() is 0 is treated as a rejected login: the activity gets
            // false and no LoginResult.
            if (loginResult.getA() == 0) {
                sendResult(result, null, handler, context);
                return false;
            }
            result = true;
            // Only here does the activity receive the LoginResult itself, together with true.
            sendResult(result, loginResult, handler, context);
            return true;
        } else {
            sendResult(result, null, handler, context);
            return false;
        }
    }
    
    public static boolean logout(Account acc, final Context context) {
       
        // Sends the same form as authenticate plus the logout field, taking the password stored in
        // AccountManager for the account; unlike authenticate it never calls back through a
        // Handler.
        JSONRemoteClient jsonClient = new JSONRemoteClient(NetworkUtil.createHttpClient(context));
        ObjectMapper objectMapper = new ObjectMapper();
        List<BasicNameValuePair> request = new ArrayList<BasicNameValuePair>();
        request.add(new BasicNameValuePair(PARAM_USERNAME, acc.name));
        request.add(new BasicNameValuePair(PARAM_PASSWORD, AccountManager.get(context).getPassword(acc)));
        request.add(new BasicNameValuePair(PARAM_REMEBMER, "1"));
        request.add(new BasicNameValuePair(PARAM_CALLBACK, "data"));
        request.add(new BasicNameValuePair(PARAM_LOGOUT, "logout"));

        
        LoginResult loginResult = null;
        
        try {
            String response = jsonClient.sendFormToServer(new UrlEncodedFormEntity(request, HTTP.UTF_8), getAuthURI());
            MessageFormat mf = new MessageFormat("data({0})");
            
            String jsonResponse = (String) mf.parse(response)[0];
            
            loginResult = objectMapper.readValue(jsonResponse, LoginResult.class);
        } catch (IOException e) {
            // Only this branch logs the stack trace as well.
            Log.e(TAG, "" + e.getMessage(), e);
        } catch (ParseException e) {
            Log.e(TAG, "" + e.getMessage());
        } catch (URISyntaxException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        
        // True only when a result was parsed and its getA() is nonzero; any caught failure yields
        // false.
        return loginResult != null ? loginResult.getA() != 0 : false;
    }

    private static void sendResult(final Boolean result, final LoginResult loginResult, final Handler handler,
            final Context context) {
        // With no handler or context the call is silent, so callers without UI rely only on the
        // return value.
        if (handler == null || context == null) {
            return;
        }
        // The callback runs on the handler's thread, not the network thread; context must be an
        // AuthenticatorActivity or the cast fails there.
        handler.post(new Runnable() {
            public void run() {
                ((AuthenticatorActivity) context).onAuthenticationResult(result, loginResult);
            }
        });
    }

    /**
     * Attempts to authenticate the user credentials on the server.
     * 
     * @param username The user's username
     * @param password The user's password to be authenticated
     * @param handler The main UI thread's handler instance.
     * @param context The caller Activity's context
     * @return Thread The thread on which the network mOperations are executed.
     */
    public static Thread attemptAuth(final String username, final String password, final Handler handler, final Context context) {
        // authenticate's boolean is dropped here; the outcome reaches the caller only through
        // sendResult.
        final Runnable runnable = new Runnable() {
            public void run() {
                authenticate(username, password, handler, context);
            }
        };
        // run on background thread.
        return NetworkUtilities.performOnBackgroundThread(runnable);
    }
    
    /**
     * Private so the static-only class is never instantiated.
     */
    private NetworkUtilities() {
    }
    
}
