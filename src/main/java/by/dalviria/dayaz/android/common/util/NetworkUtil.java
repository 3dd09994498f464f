/*
 * Builds Apache HttpClient instances with pooled connections, fixed timeouts and a package-name
 * User-Agent. Plain http uses the library's socket factory; https uses TlsSocketFactory, which
 * first opens a plain socket through its parent class and then wraps it in a TLS socket from the
 * platform's default factory. Every call returns a new client with its own pool.
 */
package by.dalviria.dayaz.android.common.util;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Creates the HTTP clients of the JSON calls and form posts.
 */
public final class NetworkUtil {

    /** Connect timeout, also the longest wait for a free pooled connection, in ms. */
    private static final int CONNECT_TIMEOUT = 20000;
    /** Longest silence while reading a response, in ms. */
    private static final int SOCKET_TIMEOUT = 30000;
    /**
     * Pool limits: at most 20 open connections in total and 10 to any one host, so one server can
     * use half the pool.
     */
    private static final int MAX_CONNECTIONS = 20;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 10;

    private NetworkUtil() {
    }

    /**
     * Returns a new client that several threads may use at once (pooled connections). Requests
     * carry the application's package name as User-Agent. https goes through TlsSocketFactory,
     * because the https socket factory of HttpClient 4.5 does not load next to the older
     * org.apache.http.conn.ssl classes of the Android jar.
     */
    public static HttpClient createHttpClient(Context context) {
        // Scheme names map to socket factories; a URL with any other scheme finds no factory in
        // this registry.
        Registry<ConnectionSocketFactory> socketFactories = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new TlsSocketFactory())
                .build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactories);
        connectionManager.setMaxTotal(MAX_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);

        // Connection request timeout is the wait for a free pooled connection; with the limits
        // above, an eleventh concurrent request to the same host waits up to 20 s.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                .build();

        // The manager built above is handed to the client, so its pool is used by this client's
        // requests.
        return HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .setUserAgent(context.getPackageName())
                .build();
    }

    /**
     * The platform's default TLS sockets over plain ones. The handshake checks the server's
     * certificate against the trusted ones and its names against the host (endpoint identification).
     */
    private static final class TlsSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            // The parent class opens the TCP connection within connectTimeout; the TLS layer then
            // goes over that socket.
            Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
            // The host name, not the resolved address, is given to the TLS layer, since the
            // certificate's names are checked against it.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // The last argument makes closing the TLS socket also close the plain socket under it.
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = tls.getSSLParameters();
            // Without this setting the platform socket would check the certificate chain but not
            // whether it was issued for target.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            // Handshaking here makes certificate or name failures surface as an IOException from
            // the connect call rather than on the first write.
            tls.startHandshake();
            return tls;
        }
    }
}
