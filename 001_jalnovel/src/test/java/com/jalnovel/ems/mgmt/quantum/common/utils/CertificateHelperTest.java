package com.jalnovel.ems.mgmt.quantum.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;

/**
 * CertificateHelper on the stand-in server certificate (SAN localhost, 127.0.0.1).
 */
public class CertificateHelperTest {

    @Test
    public void subjectAlternativeNamesAndCommonName() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream input = new FileInputStream("../stubs/pki/server.p12");
        store.load(input, "changeit".toCharArray());
        input.close();
        X509Certificate certificate = (X509Certificate) store.getCertificate("server");
        assertEquals(Arrays.asList("localhost", "127.0.0.1"),
                CertificateHelper.getDnsIpFromSubjectAlternateNames(certificate));
        assertEquals("localhost", CertificateHelper.getCN(certificate.getSubjectX500Principal().getName()));
        // A DN with no CN part yields null rather than an error.
        assertNull(CertificateHelper.getCN("O=Quantum, C=CA"));
    }
}
