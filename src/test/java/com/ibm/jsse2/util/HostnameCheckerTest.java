package com.ibm.jsse2.util;

import static com.ibm.jsse2.util.TestCertificates.issue;
import static com.ibm.jsse2.util.TestCertificates.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.kerberos.KerberosPrincipal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.junit.BeforeClass;
import org.junit.Test;

public class HostnameCheckerTest {
    private static X509Certificate server;
    private static X509Certificate noAltNames;

    @BeforeClass
    public static void makeCertificates() throws Exception {
        final KeyPair keys = keys("EC");
        // The IPv6 entry is written ::1 but is matched below in full eight-group form, so the
        // match must compare addresses rather than text.
        final GeneralNames names = new GeneralNames(new GeneralName[] {
            new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
            new GeneralName(GeneralName.iPAddress, "::1") });
        server = issue("CN=Server", keys.getPublic(), "CN=Server", keys.getPrivate(),
                new Extension(Extension.subjectAlternativeName, false, names.getEncoded()));
        // Same subject and key but no alternative names, so no IP address is listed at all.
        noAltNames = issue("CN=Server", keys.getPublic(), "CN=Server", keys.getPrivate());
    }

    /**
     * Passes only when verify throws CertificateException for the host.
     */
    private static void assertRefused(final HostnameChecker checker, final String host, final X509Certificate cert) {
        try {
            checker.verify(host, cert);
            fail("matched " + host);
        } catch (final CertificateException e) {
            // refused
        }
    }

    @Test
    public void matchesListedIpAddresses() throws Exception {
        // The strict and wildcard types are put through the same IP cases and must give the same
        // results.
        for (final byte type : new byte[] { HostnameChecker.TYPE_STRICT, HostnameChecker.TYPE_WILDCARD }) {
            final HostnameChecker checker = HostnameChecker.forType(type);
            checker.verify("127.0.0.1", server);
            checker.verify("0:0:0:0:0:0:0:1", server);
            assertRefused(checker, "127.0.0.2", server);
            // The same address is refused when the certificate has no alternative names.
            assertRefused(checker, "127.0.0.1", noAltNames);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesUnknownType() {
        // An unknown type code, here 3, throws IllegalArgumentException instead of giving a
        // checker.
        HostnameChecker.forType((byte) 3);
    }

    @Test
    public void readsKerberosServiceHost() {
        final KerberosPrincipal principal = new KerberosPrincipal("host/server.example.com@EXAMPLE.COM");
        // For a host/name@REALM principal, kerberosHostName returns the middle component.
        assertEquals("server.example.com", HostnameChecker.kerberosHostName(principal));
        // The match ignores case, so Server.Example.com matches the lower-case host.
        assertTrue(HostnameChecker.kerberosMatches("Server.Example.com", principal));
        assertFalse(HostnameChecker.kerberosMatches("other.example.com", principal));
        // A principal with a single name component and a null principal both give null.
        assertNull(HostnameChecker.kerberosHostName(new KerberosPrincipal("user@EXAMPLE.COM")));
        assertNull(HostnameChecker.kerberosHostName(null));
    }
}
