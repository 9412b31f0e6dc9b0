/*
 * Builds one in-memory PKCS12 keystore shared by all tests. It holds an RSA key entry whose chain
 * is a server certificate and the CA that signed it, a self-signed EC key entry, and a
 * trusted-certificate entry for the CA. The tests check that KeyStoreKeyManager picks aliases by
 * key type and, when issuers are given, by issuer name. They also check that it answers null for
 * anything it cannot match.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.util.TestCertificates.issue;
import static com.ibm.jsse2.util.TestCertificates.keys;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyStoreKeyManagerTest {
    private static final char[] PASSWORD = "secret".toCharArray();
    private static KeyPair rsaKeys;
    private static X509Certificate[] rsaChain;
    private static KeyStoreKeyManager manager;

    @BeforeClass
    public static void makeKeyStore() throws Exception {
        final KeyPair caKeys = keys("RSA");
        final X509Certificate ca = issue("CN=RSA CA", caKeys.getPublic(), "CN=RSA CA", caKeys.getPrivate());
        rsaKeys = keys("RSA");
        rsaChain = new X509Certificate[] {
            issue("CN=Server", rsaKeys.getPublic(), "CN=RSA CA", caKeys.getPrivate()), ca };
        final KeyPair ecKeys = keys("EC");
        final X509Certificate ec = issue("CN=Client", ecKeys.getPublic(), "CN=Client", ecKeys.getPrivate());

        final KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) initializes an empty keystore; entries cannot be set before the
        // keystore is loaded.
        ks.load(null, null);
        ks.setKeyEntry("rsa", rsaKeys.getPrivate(), PASSWORD, rsaChain);
        ks.setKeyEntry("ec", ecKeys.getPrivate(), PASSWORD, new X509Certificate[] { ec });
        ks.setCertificateEntry("trusted", ca);
        // All key entries share PASSWORD, the same password the manager is given.
        manager = new KeyStoreKeyManager(ks, PASSWORD);
    }

    @Test
    public void choosesAliasesByKeyTypeAndIssuer() {
        assertEquals("rsa", manager.chooseServerAlias("RSA", null, null));
        assertEquals("rsa", manager.chooseServerAlias("RSA", null, null)); // from the cache
        // Key types are tried in order: there is no DSA entry, so the EC one is chosen.
        assertEquals("ec", manager.chooseClientAlias(new String[] { "DSA", "EC" }, null, null));
        // The engine variants give the same answers as the socket ones here.
        assertEquals("rsa", manager.chooseEngineServerAlias("RSA", null, null));
        assertEquals("ec", manager.chooseEngineClientAlias(new String[] { "EC" }, null, null));
        assertArrayEquals(rsaChain, manager.getCertificateChain("rsa"));
        assertEquals(rsaKeys.getPrivate(), manager.getPrivateKey("rsa"));
    }

    @Test
    public void filtersByIssuerAndAnswersNullForUnknown() {
        final Principal[] caIssuer = { new X500Principal("CN=RSA CA") };
        final Principal[] otherIssuer = { new X500Principal("CN=Other") };
        assertEquals("rsa", manager.chooseServerAlias("RSA", caIssuer, null));
        // No certificate in the RSA chain names CN=Other as issuer, so no alias matches.
        assertNull(manager.chooseServerAlias("RSA", otherIssuer, null));
        assertNull(manager.chooseClientAlias(new String[] { "EC" }, otherIssuer, null));
        // A principal of another class is compared by its name.
        final Principal named = () -> "CN=RSA CA";
        // A principal that is not an X500Principal still matches through getName.
        assertEquals("rsa", manager.chooseClientAlias(new String[] { "RSA" }, new Principal[] { named }, null));
        assertNull(manager.chooseServerAlias("DSA", null, null));
        // trusted is a certificate entry with no key, so it has no chain here.
        assertNull(manager.getCertificateChain("trusted"));
        assertNull(manager.getPrivateKey("missing"));
        // A null key-type list yields null rather than an exception.
        assertNull(manager.chooseClientAlias(null, null, null));
    }
}
