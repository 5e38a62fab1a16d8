/*
 * Stand-in for the PKI service accessor (com.jalnovel.ems.quantum.pki): hands out the
 * server's key store and trust store, the files named by the javax.net.ssl.* properties.
 */
package com.jalnovel.ems.quantum.pki;

import com.jalnovel.ems.mgmt.security.pki.keystore.KeystoreUtils;

/**
 * Access to the PKI service.
 */
public class PkiAccessor {

    public KeystoreUtils getKeystore() {
        return new KeystoreUtils(System.getProperty("javax.net.ssl.keyStore"),
                System.getProperty("javax.net.ssl.keyStorePassword", ""),
                System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword", ""));
    }
}
