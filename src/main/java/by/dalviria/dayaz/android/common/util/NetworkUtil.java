package by.dalviria.dayaz.android.common.util;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Creates the HTTP clients of the JSON calls and form posts.
 */
public final class NetworkUtil {

    /** Connect timeout, also the longest wait for a free pooled connection, in ms. */
    private static final int CONNECT_TIMEOUT = 20000;
    /** Longest silence while reading a response, in ms. */
    private static final int SOCKET_TIMEOUT = 30000;
    private static final int MAX_CONNECTIONS = 20;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 10;

    private NetworkUtil() {
    }

    /**
     * Returns a new client that several threads may use at once (pooled connections). Requests
     * carry the application's package name as User-Agent. Only http is registered: every server
     * of the app is reached over http, and the https socket factory of HttpClient 4.5 does not
     * load next to the older org.apache.http.conn.ssl classes of the Android jar.
     */
    public static HttpClient createHttpClient(Context context) {
        Registry<ConnectionSocketFactory> socketFactories = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactories);
        connectionManager.setMaxTotal(MAX_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                .build();

        return HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .setUserAgent(context.getPackageName())
                .build();
    }

}
