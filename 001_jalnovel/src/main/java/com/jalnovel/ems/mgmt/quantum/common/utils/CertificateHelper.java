package com.jalnovel.ems.mgmt.quantum.common.utils;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.Validate;

/**
 * X.509 certificate helpers.
 */
public final class CertificateHelper {

    /**
     * These are the X.509 GeneralName tags of subject alternative names: 2 is dNSName and 7 is
     * iPAddress.
     */
    private static final int SAN_DNS_NAME = 2;
    private static final int SAN_IP_ADDRESS = 7;

    private CertificateHelper() {
        // Prevent instantiation
    }

    /**
     * @param certificate the certificate
     * @return its DNS names and IP addresses among its subject alternative
     *         names; empty when the extension can not be read
     */
    public static List<String> getDnsIpFromSubjectAlternateNames(final X509Certificate certificate) {
        Validate.notNull(certificate);
        List<String> names = new ArrayList<String>();
        Collection<List<?>> alternativeNames;
        try {
            alternativeNames = certificate.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            // An unreadable extension is treated like a missing one, so callers get an empty list
            // instead of an exception.
            alternativeNames = null;
        }
        // getSubjectAlternativeNames returns null when the certificate has no such extension.
        if (null != alternativeNames) {
            for (List<?> name : alternativeNames) {
                // Each entry is a list of the Integer tag followed by the value. DNS names and IP
                // addresses both arrive as strings.
                int type = ((Integer) name.get(0)).intValue();
                if (SAN_DNS_NAME == type || SAN_IP_ADDRESS == type) {
                    names.add(name.get(1).toString());
                }
            }
        }
        return names;
    }

    /**
     * @param dn a distinguished name
     * @return its common name, null when it has none
     * @throws InvalidNameException when it is not a distinguished name
     */
    public static String getCN(final String dn) throws InvalidNameException {
        Validate.notNull(dn);
        // LdapName lists the rightmost RDN first, so "CN=a,OU=b,CN=c" gives "c".
        for (Rdn rdn : new LdapName(dn).getRdns()) {
            // The attribute type is compared without case, so "cn=" matches too.
            if ("CN".equalsIgnoreCase(rdn.getType())) {
                return rdn.getValue().toString();
            }
        }
        return null;
    }
}
