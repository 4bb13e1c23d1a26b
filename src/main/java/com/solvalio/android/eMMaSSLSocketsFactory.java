/*
 * Adapts the platform's default TLS socket factory and host name verifier to the Apache HTTP
 * client's LayeredSocketFactory. Both paths end in verifiedSocket: connecting a fresh socket, and
 * layering TLS over an already connected one. verifiedSocket completes the handshake, then checks
 * the peer's certificate against the requested host, closing the socket and throwing on a
 * mismatch. The timeouts come from the HttpParams the client passes in.
 */
package com.solvalio.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of eMMaCustomRequest: the platform's TLS sockets, each checked against
 * the host name it was opened for.
 */
class eMMaSSLSocketsFactory implements LayeredSocketFactory {

    /**
     * Both defaults are taken once, when the factory is built, so later changes to
     * HttpsURLConnection's defaults don't reach an existing factory.
     */
    private final SSLSocketFactory platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public Socket createSocket() throws IOException {
        return platformFactory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        // A socket passed in must be an SSLSocket, like those from createSocket(); the cast throws
        // ClassCastException on a plain socket.
        SSLSocket socket = (SSLSocket) (sock != null ? sock : createSocket());
        // Binds only when a local address or port was asked for. A non-positive port becomes 0,
        // any free port, and a null address means any local address.
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        // The connect timeout, in milliseconds, comes from the params; 0 waits indefinitely.
        socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        // The read timeout is set after connecting and already applies to the handshake that
        // verifiedSocket starts.
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return verifiedSocket(socket, host);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps a socket that is already connected, such as a proxy tunnel, and checks it the same
        // way.
        return verifiedSocket((SSLSocket) platformFactory.createSocket(socket, host, port, autoClose), host);
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }

    private Socket verifiedSocket(SSLSocket socket, String host) throws IOException {
        // Forcing the handshake here makes the session hold the peer's certificate before the host
        // check.
        socket.startHandshake();
        if (!hostnameVerifier.verify(host, socket.getSession())) {
            // The socket is closed before throwing, so no unverified connection is ever returned.
            socket.close();
            throw new SSLPeerUnverifiedException("Certificate does not match the host " + host);
        }
        return socket;
    }
}
