/*
 * Stand-in for the PKI service's key store helper (com.jalnovel.ems.mgmt.security.pki.keystore):
 * validity of the server certificate and trust of client certificate chains, checked
 * against the server's key store and trust store files.
 */
package com.jalnovel.ems.mgmt.security.pki.keystore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * The server key store and trust store.
 */
public class KeystoreUtils {

    private static final Logger LOGGER = Logger.getLogger(KeystoreUtils.class);

    private final String keyStore;
    private final String keyStorePassword;
    private final String trustStore;
    private final String trustStorePassword;

    public KeystoreUtils(String keyStore, String keyStorePassword, String trustStore, String trustStorePassword) {
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
        this.trustStore = trustStore;
        this.trustStorePassword = trustStorePassword;
    }

    /**
     * @return whether the key store holds a server certificate valid now
     */
    public boolean isKeystoreCertificateValid() {
        try {
            KeyStore store = load(keyStore, keyStorePassword);
            boolean valid = false;
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    ((X509Certificate) store.getCertificate(alias)).checkValidity();
                    valid = true;
                }
            }
            return valid;
        } catch (Exception e) {
            LOGGER.warn("The server certificate is not valid: " + e.getMessage());
            return false;
        }
    }

    /**
     * @throws CertificateException when the chain is not trusted by the trust store
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(load(trustStore, trustStorePassword));
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    ((X509TrustManager) manager).checkClientTrusted(chain, authType);
                    return;
                }
            }
        } catch (CertificateException e) {
            throw e;
        } catch (Exception e) {
            throw new CertificateException("Can not read the trust store", e);
        }
        throw new CertificateException("No trust manager");
    }

    private static KeyStore load(String file, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream input = new FileInputStream(file);
        try {
            store.load(input, password.toCharArray());
        } finally {
            input.close();
        }
        return store;
    }
}
