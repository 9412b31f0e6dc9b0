/*
 * Walks the keystore's aliases and collects the certificate of each trusted-certificate entry into
 * a new list. Key entries are skipped, and an empty keystore gives an empty list.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

/**
 * The certificates of a KeyStore's trusted-certificate entries.
 */
public final class KeyStoreCertificates {

    private KeyStoreCertificates() {
    }

    public static Collection getTrustedCertificates(final KeyStore ks) {
        final Collection certificates = new ArrayList();
        try {
            final Enumeration aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                final String alias = (String) aliases.nextElement();
                if (ks.isCertificateEntry(alias)) {
                    certificates.add(ks.getCertificate(alias));
                }
            }
        } catch (final KeyStoreException e) {
            // A KeyStoreException, such as from a keystore that was never loaded, surfaces wrapped
            // in an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        return certificates;
    }
}
