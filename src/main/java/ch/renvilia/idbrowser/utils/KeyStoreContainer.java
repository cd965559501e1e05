/*
 * Immutable triple built by getKeyStore and read when the SSL socket factories of the HTTP clients
 * and AQuery are set up. The same KeyStore object may serve both as the key store and as the trust
 * store.
 */
package ch.renvilia.idbrowser.utils;

import java.security.KeyStore;

/**
 * What the HTTP clients need for secure requests: the key store with the client key, the trust
 * store with the CA certificate (null to use the system's trust) and the key store password (null
 * with the Android key store).
 */
public class KeyStoreContainer {

    private final KeyStore keyStore;
    private final KeyStore trustStore;
    private final String password;

    public KeyStoreContainer(KeyStore keyStore, KeyStore trustStore, String password) {
        this.keyStore = keyStore;
        this.trustStore = trustStore;
        this.password = password;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public KeyStore getTrustStore() {
        return trustStore;
    }

    public String getPassword() {
        return password;
    }
}
