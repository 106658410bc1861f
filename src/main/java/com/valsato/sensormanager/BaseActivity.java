/*
 * Helpers that the app's screens inherit by extending this FragmentActivity. They are a one-way
 * SHA-256 digest of a password, encoded as Base64; a builder that puts a custom TLS socket factory
 * onto an existing Apache HttpClient's connection manager; and a filter that picks out the
 * measurements still waiting for upload. The methods keep no state of their own, so they can be
 * called in any order.
 */
package com.valsato.sensormanager;

import android.support.v4.app.FragmentActivity;

import com.valsato.sensormanager.model.Medicion;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Shared by the screens that talk to the cloud services: the sign-in answer for unknown users,
 * the password encryption, the HTTPS client and the pending-upload filter.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * The user id the sign-in service answers when the e-mail and password are not known.
     */
    protected static final UUID nullGuid = new UUID(0L, 0L);

    /**
     * Digest of the password as it is stored locally: the same text always gives the same
     * result, so a typed password is checked by encrypting it and comparing.
     */
    protected String encrypt(String password) throws GeneralSecurityException {
        // MessageDigest.getInstance can throw NoSuchAlgorithmException, which is a
        // GeneralSecurityException, and the method passes it on. A null password fails with
        // NullPointerException at getBytes.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The charset is fixed to UTF-8, so the same password gives the same 32-byte digest on
        // every device, whatever that device's default charset. That digest is always 44 Base64
        // characters long, padding included.
        return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A client on the given one's connection manager whose "https" scheme accepts the cloud
     * servers' certificates as they are, whoever signed them and whatever name they carry.
     */
    public static HttpClient getHttpsClient(HttpClient client) {
        try {
            // The context gets a single trust manager and null for both key managers and
            // randomness, so the platform defaults fill those two in.
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);

            // A null KeyStore builds the factory without a truststore of its own. The two
            // createSocket overrides send both layered and unconnected sockets through sslContext,
            // so its trust manager is the one that is used.
            SSLSocketFactory socketFactory = new SSLSocketFactory((KeyStore) null) {
                @Override
                public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                        throws IOException {
                    return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
                }

                @Override
                public Socket createSocket() throws IOException {
                    return sslContext.getSocketFactory().createSocket();
                }
            };
            socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            // The scheme is registered on the given client's own connection manager, so that
            // client also uses this factory for https from now on. The returned DefaultHttpClient
            // is built on the same manager and on the given client's params.
            ClientConnectionManager manager = client.getConnectionManager();
            manager.getSchemeRegistry().register(new Scheme("https", socketFactory, 443));
            return new DefaultHttpClient(manager, client.getParams());
        } catch (GeneralSecurityException e) {
            // Only failures in the TLS setup reach this point. They are rethrown unchecked, so
            // callers need not declare them.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The measurements not yet uploaded (sincronizado 0), in their order; null for null.
     */
    public List<Medicion> getNotSyncData(List<Medicion> datos) {
        // A null list gives back null, not an empty list, so callers must check for it. A null
        // element would fail with NullPointerException when its field is read.
        if (datos == null) {
            return null;
        }
        List<Medicion> noSincronizados = new ArrayList<Medicion>();
        for (Medicion medicion : datos) {
            // Any value other than 0 counts as uploaded. The result is a new list in the input
            // order, so changing it leaves datos untouched.
            if (medicion.sincronizado == 0) {
                noSincronizados.add(medicion);
            }
        }
        return noSincronizados;
    }
}
