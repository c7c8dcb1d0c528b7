/*
 * Apache HttpClient socket factory whose TLS sockets come from its own SSLContext, initialised
 * with trust managers built from the given truststore. The parent constructor receives the same
 * truststore. Both createSocket overrides draw from this context's factory, and the layered one
 * also checks the host name with the parent's verifier.
 */
package at.quatevo.android.utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory   {
    SSLContext sslContext;

    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {

        super(truststore);

        sslContext = SSLContext.getInstance("TLS");
        TrustManagerFactory tmf  = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        // Null key managers mean no client certificate is offered, and a null random source lets
        // the platform pick the default.
        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {

        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // A socket layered over another one is checked against the host name, as the parent does.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket, and the caller connects it afterwards.
        return sslContext.getSocketFactory().createSocket();
    }
}
