// Stand-in for the SDK's SSL socket factory: trusts the given key store, or the platform's default
// trust store when that store is empty.
package com.symevan;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class KeyStoreSslSocketFactory extends SSLSocketFactory {

    public KeyStoreSslSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(withDefaults(truststore));
    }

    private static KeyStore withDefaults(KeyStore store) throws NoSuchAlgorithmException, KeyStoreException {
        if (store.size() == 0) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            int i = 0;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers()) {
                        store.setCertificateEntry("ca" + i++, cert);
                    }
                }
            }
        }
        return store;
    }
}
