/*
 * Tests CertificateValidator of the collection type with an RSA chain made once for the class: a
 * self-signed root, an intermediate with path length 0 and keyCertSign usage, and a leaf with no
 * extensions. validate takes a chain with the leaf first and returns it completed up to the
 * trusted certificate. A refusal comes as CertValidationException with a reason code, which
 * assertRefused compares. Other tests cover trust from a KeyStore, the validation date, broken
 * name or signature links, CA constraints and bad arguments.
 */
package com.ibm.jsse2.util;

import static com.ibm.jsse2.util.TestCertificates.ca;
import static com.ibm.jsse2.util.TestCertificates.days;
import static com.ibm.jsse2.util.TestCertificates.issue;
import static com.ibm.jsse2.util.TestCertificates.keyUsage;
import static com.ibm.jsse2.util.TestCertificates.keys;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.Test;

public class CertificateValidatorTest {
    /**
     * Set once by makeChain before any test runs and shared by every test; tests that need other
     * certificates issue them with these same keys.
     */
    private static KeyPair rootKeys;
    private static KeyPair caKeys;
    private static PublicKey leafKey;
    private static X509Certificate root;
    private static X509Certificate intermediate;
    private static X509Certificate leaf;

    @BeforeClass
    public static void makeChain() throws Exception {
        rootKeys = keys("RSA");
        caKeys = keys("RSA");
        leafKey = keys("RSA").getPublic();
        // ca(-1) gives CA constraints with no path length limit for the self-signed root.
        root = issue("CN=Root", rootKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), ca(-1));
        // Path length 0 lets this CA sign no further CA below it, which the sub-CA case in
        // refusesCaCertificatesThatMayNotIssue depends on.
        intermediate = issue("CN=CA", caKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), ca(0),
                keyUsage(KeyUsage.keyCertSign));
        leaf = issue("CN=Leaf", leafKey, "CN=CA", caKeys.getPrivate());
    }

    /**
     * Builds a generic collection validator whose trust anchors are exactly the given
     * certificates.
     */
    private static CertificateValidator trusting(final X509Certificate... trusted) {
        return CertificateValidator.getInstance(CertificateValidator.TYPE_COLLECTION,
                CertificateValidator.VARIANT_GENERIC, Arrays.asList(trusted));
    }

    /** An intermediate "CN=CA" with these extensions, signed by the root, and the leaf under it. */
    private static X509Certificate[] chainWithCa(final Extension... extensions) throws Exception {
        // Same subject, key and issuer as the shared intermediate, so the leaf still verifies
        // under it and only the extensions differ.
        final X509Certificate ca = issue("CN=CA", caKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), extensions);
        return new X509Certificate[] { leaf, ca };
    }

    /**
     * Passes only when validate throws CertValidationException with the given reason; any other
     * CertificateException propagates and fails the test.
     */
    private static void assertRefused(final int reason, final CertificateValidator validator,
            final X509Certificate... chain) throws CertificateException {
        try {
            validator.validate(chain);
            fail("validated");
        } catch (final CertValidationException e) {
            assertEquals(reason, e.getReason());
        }
    }

    @Test
    public void validatesChainUpToTrustedRoot() throws Exception {
        final X509Certificate[] chain = { leaf, intermediate };
        // The chain lacks the root, so the validator appends the trusted root and the result is
        // three long.
        assertArrayEquals(new X509Certificate[] { leaf, intermediate, root }, trusting(root).validate(chain));
    }

    @Test
    public void endsChainAtTheTrustedCertificateItHolds() throws Exception {
        final X509Certificate[] chain = { leaf, intermediate, root };
        // When the chain already ends in the trusted root, the result is the chain unchanged.
        assertArrayEquals(chain, trusting(root).validate(chain));
        // An expired cross-signed root sent after the trusted intermediate is not validated.
        final KeyPair otherKeys = keys("RSA");
        // crossRoot reuses the root's subject and key but is signed by another key and expired ten
        // days ago. With the intermediate trusted, validation stops there, so crossRoot is neither
        // checked nor returned.
        final X509Certificate crossRoot = issue("CN=Root", rootKeys.getPublic(), "CN=Other", otherKeys.getPrivate(),
                days(-20), days(-10), ca(-1));
        assertArrayEquals(new X509Certificate[] { leaf, intermediate },
                trusting(intermediate).validate(new X509Certificate[] { leaf, intermediate, crossRoot }));
    }

    @Test
    public void validatesAgainstKeyStoreTrustedEntries() throws Exception {
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with a null stream gives an empty PKCS12 store, into which the root goes as a
        // trusted certificate entry.
        ks.load(null, null);
        ks.setCertificateEntry("root", root);
        final CertificateValidator validator = CertificateValidator.getInstance(
                CertificateValidator.TYPE_COLLECTION, CertificateValidator.VARIANT_GENERIC, ks);
        // The three are the leaf, the intermediate and the root taken from the store.
        assertEquals(3, validator.validate(new X509Certificate[] { leaf, intermediate }).length);
    }

    @Test
    public void checksDatesAtTheSetDate() throws Exception {
        // expired was valid from 20 to 10 days ago; future is valid from 10 to 20 days ahead.
        final X509Certificate expired = issue("CN=Leaf", leafKey, "CN=CA", caKeys.getPrivate(), days(-20), days(-10));
        final X509Certificate future = issue("CN=Leaf", leafKey, "CN=CA", caKeys.getPrivate(), days(10), days(20));
        final CertificateValidator validator = trusting(root);
        assertRefused(CertValidationException.EXPIRED, validator, expired, intermediate);
        assertRefused(CertValidationException.NOT_YET_VALID, validator, future, intermediate);
        // Fifteen days ago lies inside expired's window and inside the 30-days-either-side window
        // of the intermediate and the root, so the whole chain passes at that date.
        validator.setDate(days(-15));
        assertEquals(3, validator.validate(new X509Certificate[] { expired, intermediate }).length);
    }

    @Test
    public void refusesBrokenLinks() throws Exception {
        // other has the intermediate's key, so the leaf's signature would verify, but its subject
        // CN=Other differs from the leaf's issuer CN=CA, so the refusal rests on the names alone.
        final X509Certificate other = issue("CN=Other", caKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), ca(0));
        assertRefused(CertValidationException.ISSUER_MISMATCH, trusting(root), leaf, other);
        // forged names CN=CA as issuer but is signed with the root's key, so the names link up and
        // only the signature check can catch it.
        final X509Certificate forged = issue("CN=Leaf", leafKey, "CN=CA", rootKeys.getPrivate());
        assertRefused(CertValidationException.BAD_SIGNATURE, trusting(root), forged, intermediate);
        final KeyPair otherRoot = keys("RSA");
        // stranger has the issuer name the intermediate carries but a different key, and the
        // expected reason is NO_TRUST_ANCHOR rather than BAD_SIGNATURE.
        final X509Certificate stranger = issue("CN=Root", otherRoot.getPublic(), "CN=Root", otherRoot.getPrivate(), ca(-1));
        assertRefused(CertValidationException.NO_TRUST_ANCHOR, trusting(stranger), leaf, intermediate);
    }

    @Test
    public void refusesCaCertificatesThatMayNotIssue() throws Exception {
        final CertificateValidator validator = trusting(root);
        // With no extensions the intermediate has no basic constraints at all.
        assertRefused(CertValidationException.BAD_EXTENSION, validator, chainWithCa());
        // CA constraints are present, but the key usage lacks keyCertSign.
        assertRefused(CertValidationException.BAD_EXTENSION, validator,
                chainWithCa(ca(0), keyUsage(KeyUsage.digitalSignature)));
        // An extension the validator does not know, marked critical, must be refused even though
        // the CA constraints are in order.
        assertRefused(CertValidationException.BAD_EXTENSION, validator, chainWithCa(ca(0),
                new Extension(new ASN1ObjectIdentifier("1.2.3.4"), true, DERNull.INSTANCE.getEncoded())));
        // A sub-CA below an intermediate whose path length is 0.
        final KeyPair subKeys = keys("RSA");
        final X509Certificate sub = issue("CN=Sub", subKeys.getPublic(), "CN=CA", caKeys.getPrivate(), ca(0));
        final X509Certificate subLeaf = issue("CN=Leaf", leafKey, "CN=Sub", subKeys.getPrivate());
        assertRefused(CertValidationException.BAD_EXTENSION, validator, subLeaf, sub, intermediate);
        // wide reissues the intermediate with path length 1, which allows one CA below it. The
        // result is subLeaf, sub, wide and the root, four certificates.
        final X509Certificate wide = issue("CN=CA", caKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), ca(1));
        assertEquals(4, validator.validate(new X509Certificate[] { subLeaf, sub, wide }).length);
    }

    @Test
    public void refusesEmptyChainsAndUnknownTypesAndVariants() throws Exception {
        try {
            // An empty chain fails with a plain CertificateException, not the reason-coded
            // subclass.
            trusting(root).validate(new X509Certificate[0]);
            fail("validated");
        } catch (final CertificateException e) {
            assertFalse(e instanceof CertValidationException);
        }
        try {
            // An unknown type is refused already when the validator is made.
            CertificateValidator.getInstance("other", CertificateValidator.VARIANT_GENERIC, Arrays.asList(root));
            fail("made");
        } catch (final IllegalArgumentException e) {
            // refused
        }
        try {
            // An unknown variant passes getInstance and fails only in validate, again without a
            // reason code.
            CertificateValidator.getInstance(CertificateValidator.TYPE_COLLECTION, "other", Arrays.asList(root))
                    .validate(new X509Certificate[] { leaf, intermediate });
            fail("validated");
        } catch (final CertificateException e) {
            assertFalse(e instanceof CertValidationException);
        }
    }
}
