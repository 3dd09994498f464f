/*
 * Sends JSON requests by HTTP POST to an address built from configuration and returns the response
 * body as text. The action-based sendToServer merges an action field with the serialized request
 * object and passes the string to the retrying sendToServer. That method calls send up to three
 * times, waiting for connectivity and then two seconds between attempts. When logging is on, each
 * send is timed and recorded as an HTML fragment. A separate form path posts URL-encoded entities
 * with an optional cookie.
 */
package by.dalviria.dayaz.android.common.json;

import android.content.Context;
import android.net.ConnectivityManager;

import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * JSONRemoteClient is responsible for making requests to Server and receiving of response
 *
 */
public class JSONRemoteClient {
    public static final String TAG = JSONRemoteClient.class.getSimpleName();
    
    /**
     * Shared by every request of this client, including the form posts, and exposed through
     * getHttpClient.
     */
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;

    public JSONRemoteClient(HttpClient httpClient) {
        this.httpClient = httpClient;
        objectMapper = new ObjectMapper();
    }

    /**
     * Rebuilt on each send from the json.host, json.port and json.path settings with the http
     * scheme; a bad value throws here, and send turns that into an IOException.
     */
    private URI getAppBaseURI() throws MalformedURLException, URISyntaxException {
        return new URL("http", Config.getProperty("json.host"), Config.getIntProperty("json.port"), Config.getProperty("json.path")).toURI();
    }
    
    /**
     * Sends request by HTTP POST 
     *
     * @param requestObject
     * @param action
     * @return response in JSON format
     * @throws IOException
     */
    public String sendToServer(Object requestObject, String action) throws IOException {
		JsonNode rootNode = objectMapper.createObjectNode();
        ((ObjectNode) rootNode).put("action", action);

        // Null or an empty string sends only the action field. Otherwise the object must serialize
        // to a JSON object or the cast below fails, and any field it has named action replaces the
        // one set above.
        if (requestObject != null && !requestObject.equals("")) {
            ObjectNode requestNode = (ObjectNode) objectMapper.valueToTree(requestObject);
            ((ObjectNode) rootNode).putAll(requestNode);
        }
   
        String requestString = rootNode.toString();
        return sendToServer(requestString);
    }
    
    /**
     * Sends request and receiving of response. 
     *
     * @param request in JSON format
     * @return response in JSON format
     * @throws IOException If HTTP status is not 200 OK or the request fails
     */
    public String sendToServer(String request) throws IOException {
    	// Counts half-second polls of the connectivity check; 56 polls cap the wait at about 28
    	// seconds.
    	int numberOfRepeats = 0;
    	String result;
    	try {
    		result = send(request);
    	} catch (Exception ioException) {
    		try {
    			// wait for the internet connection to come back
    			while (!checkInternetConnection() && numberOfRepeats<56) {
    				numberOfRepeats++;
    				Thread.sleep(500);
    			}
    		} catch (InterruptedException interruptedException) {
    			interruptedException.printStackTrace();
    			// Restoring the interrupt flag makes the later two-second sleep return at once, so
    			// an interrupted thread goes straight on to the next attempts.
    			Thread.currentThread().interrupt();
    		}
    		try {
    			result = send(request);
    		} catch (Exception unknownException) {
    			try {
    				Thread.sleep(2000);
				} catch (InterruptedException e) {
    				e.printStackTrace();
					Thread.currentThread().interrupt();
				}
				// Third and last attempt; its IOException reaches the caller.
				result = send(request);
    		}
    	}
    	return result;
    }
    
    private String send(String request) throws IOException {
    	// The logged time runs from here to the end of execute, so it excludes reading the body.
    	long now = System.currentTimeMillis();
        try {
            URI uri = getAppBaseURI();
            HttpPost post = new HttpPost(uri);
            post.addHeader("Content-Type", "application/json");
            post.setEntity(new StringEntity(request,"UTF-8"));
            HttpResponse resp = httpClient.execute(post);
            long end = System.currentTimeMillis();
            int status = resp.getStatusLine().getStatusCode();
            // Any status other than 200 counts as a failure and goes to the catch below, so it is
            // logged as an error too.
            if (status != HttpURLConnection.HTTP_OK) {
                // Reading the body out frees the pooled connection.
                EntityUtils.consume(resp.getEntity());
                throw new IOException("HTTP status: " + Integer.toString(status) + " " + resp.getStatusLine());
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
            String responseLine = null;
            StringBuffer stringBuffer = new StringBuffer();
            // Lines are joined with single spaces, so a body whose two lines are a and b comes
            // back as "a b".
            while((responseLine =  reader.readLine()) != null) {
                if (stringBuffer.length() > 0){
                    stringBuffer.append(" ");
                }
                stringBuffer.append(responseLine);
            }

            reader.close();
            if(LogUtil.logAvailable){
                long time = end-now;
                LogUtil.add("Date: <b>" + new Date(now).toLocaleString() + "</b><br>" +
                        "Request: " + request + "<br>" +
                        "Size: " + stringBuffer.length() + "b<br>" +
                        "Time: <b>" + time + "</b> ms<br><br>");
            }

            return stringBuffer.toString();
        } catch (Exception e) {
            if(LogUtil.logAvailable){
                LogUtil.add("Date: <b>" + new Date(now).toLocaleString() + "</b><br>" +
                    "Request: " + request + "<br>" +
                    "Time: <b>" + (System.currentTimeMillis() - now) + "</b><br><b>Error:</b> <font color='red'>" +
                    (e != null && e.getMessage() != null ? e.getMessage() : "Internal Server Error") +
                    "</font><br><br>");
            }
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Checks the internet connection
     *
     */
    private boolean checkInternetConnection() {
    	ConnectivityManager cManager;
		boolean isAvailable = true;
    	// Falls back to true when no connectivity manager is available or the lookup throws, so
    	// the wait loop in sendToServer does not run in those cases.
    	try {
			cManager = (ConnectivityManager)StaticApplicationContext.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cManager == null) {
				isAvailable = true;
			} else {
				// Counts as connected only when there is an active network that reports itself
				// both available and connected.
				isAvailable = (cManager.getActiveNetworkInfo() != null && 
						cManager.getActiveNetworkInfo().isAvailable() && 
						cManager.getActiveNetworkInfo().isConnected());
			}
		} catch (Exception e) {
			e.printStackTrace();
			isAvailable = true;
		}
        return isAvailable;
	}

	public String sendFormToServer(UrlEncodedFormEntity entity, URI serverAddress) throws IOException {
        return sendFormToServer(entity, serverAddress, null);
    }

    /**
     * Unlike sendToServer, this path has no retry and no logging; a Cookie header is added only
     * for a non-empty value.
     */
    public String sendFormToServer(UrlEncodedFormEntity entity, URI serverAddress, String cookie) throws IOException {
        try {
            HttpPost post = new HttpPost(serverAddress);
            post.addHeader("Content-Type", "application/x-www-form-urlencoded");
            if(cookie != null && !"".equals(cookie)){
                post.addHeader("Cookie", cookie);
            }
            post.setEntity(entity);
            HttpResponse resp = httpClient.execute(post);
            int status = resp.getStatusLine().getStatusCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Reading the body out frees the pooled connection.
                EntityUtils.consume(resp.getEntity());
                throw new IOException("HTTP status: " + Integer.toString(status) + " " + resp.getStatusLine());
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
            // Only the first line of the body is returned, or null if the body is empty.
            String answer = reader.readLine();
            reader.close();
            return answer;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }
}
