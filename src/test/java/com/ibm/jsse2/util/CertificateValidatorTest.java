package com.ibm.jsse2.util;

import static com.ibm.jsse2.util.TestCertificates.ca;
import static com.ibm.jsse2.util.TestCertificates.issue;
import static com.ibm.jsse2.util.TestCertificates.keys;
import static org.junit.Assert.assertArrayEquals;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class CertificateValidatorTest {
    private static KeyPair rootKeys;
    private static KeyPair caKeys;
    private static X509Certificate root;
    private static X509Certificate intermediate;
    private static X509Certificate leaf;

    @BeforeClass
    public static void makeChain() throws Exception {
        rootKeys = keys("RSA");
        caKeys = keys("RSA");
        root = issue("CN=Root", rootKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), ca(-1));
        intermediate = issue("CN=CA", caKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), ca(0));
        leaf = issue("CN=Leaf", keys("RSA").getPublic(), "CN=CA", caKeys.getPrivate());
    }

    private static CertificateValidator trusting(final X509Certificate... trusted) {
        return CertificateValidator.getInstance(CertificateValidator.TYPE_COLLECTION,
                CertificateValidator.VARIANT_GENERIC, Arrays.asList(trusted));
    }

    @Test
    public void validatesChainUpToTrustedRoot() throws Exception {
        final X509Certificate[] chain = { leaf, intermediate };
        assertArrayEquals(new X509Certificate[] { leaf, intermediate, root }, trusting(root).validate(chain));
    }
}
