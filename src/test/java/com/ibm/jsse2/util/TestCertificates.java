/*
 * Makes fresh key pairs and signs X.509 v3 certificates with Bouncy Castle for the util tests.
 * issue takes the subject and issuer names as strings, the subject's public key and the issuer's
 * private key. Validity defaults to 30 days either side of now, and any given extensions are
 * added. Serial numbers come from a static counter, so each certificate in a run gets a new one.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes keys and certificates for the tests.
 */
public final class TestCertificates {
    /**
     * Milliseconds in a day, the unit for date offsets from now.
     */
    public static final long DAY = 86400000L;
    /**
     * Next serial number, starting at 1 and taken once per issued certificate.
     */
    private static long serial = 1;

    private TestCertificates() {
    }

    public static Date days(final int n) {
        // Because DAY is long, n * DAY is computed in long arithmetic; days(-15) is fifteen days
        // before the current clock.
        return new Date(System.currentTimeMillis() + n * DAY);
    }

    public static KeyPair keys(final String algorithm) throws Exception {
        return KeyPairGenerator.getInstance(algorithm).generateKeyPair();
    }

    public static X509Certificate issue(final String subject, final PublicKey key, final String issuer,
            final PrivateKey signer, final Extension... extensions) throws Exception {
        // The default validity runs from days(-30) to days(30).
        return issue(subject, key, issuer, signer, days(-30), days(30), extensions);
    }

    public static X509Certificate issue(final String subject, final PublicKey key, final String issuer,
            final PrivateKey signer, final Date notBefore, final Date notAfter, final Extension... extensions)
            throws Exception {
        final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(serial++), notBefore, notAfter, new X500Name(subject), key);
        // Extensions are added in the order given; with none given the certificate has no
        // extensions.
        for (final Extension extension : extensions) {
            builder.addExtension(extension);
        }
        // An EC signer gives SHA256withECDSA, and any other key algorithm is signed as
        // SHA256withRSA.
        final String algorithm = signer.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).build(signer)));
    }

    /** Non-critical CA basic constraints with the path length, or none when negative. */
    public static Extension ca(final int pathLength) throws Exception {
        final BasicConstraints constraints = pathLength < 0 ? new BasicConstraints(true) : new BasicConstraints(pathLength);
        return new Extension(Extension.basicConstraints, false, constraints.getEncoded());
    }

    public static Extension keyUsage(final int usage) throws Exception {
        // usage is a bit mask of KeyUsage flags such as keyCertSign, encoded as a non-critical
        // extension.
        return new Extension(Extension.keyUsage, false, new KeyUsage(usage).getEncoded());
    }
}
