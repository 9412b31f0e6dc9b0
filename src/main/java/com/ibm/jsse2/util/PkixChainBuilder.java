/*
 * Validates X.509 certificate chains against a set of trusted certificates using the standard
 * CertPath API, and returns the accepted chain with its trust anchor appended. Both constructors
 * fill the trusted set and the builder parameters, then init indexes the trusted certificates by
 * subject and creates the certificate factory. doValidate first looks for a trusted certificate
 * inside the chain, then for a trusted issuer of the last certificate. Failing both, it either has
 * a path builder assemble a path from the chain plus extra certificates or, when signatures are
 * verified, it ends with an exception. The shared builder parameters are cloned before each run,
 * so per-call settings such as the date never carry over into later calls.
 */
package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * A certificate validator that builds and validates certificate chains with
 * the PKIX CertPath API.
 */
public final class PkixChainBuilder extends CertificateValidator {

    private static final boolean enabled = true;

    /** The trusted roots. */
    private final Set trustedCerts;

    /** Parameters used to build chains (includes roots and revocation info). */
    private final PKIXBuilderParameters builderParams;

    /** The length of the most recently validated chain (or <code>-1</code>). */
    private int chainLength = -1;

    /**
     * Maps each trusted certificate's subject name to that certificate; when two trusted
     * certificates share a subject, the one put later in the set's iteration order replaces the
     * earlier one.
     */
    private Map certsBySubject;
    /**
     * Created once in init and reused to turn certificate arrays into CertPath objects.
     */
    private CertificateFactory certFactory;
    /**
     * When true, verifyLink really checks signatures, and doValidate refuses chains that do not
     * end at a trusted issuer instead of searching stores.
     */
    private boolean verifySignatures = false;

    /**
     * A Set argument is kept as is, so later changes to it show through getCertificates and the
     * contains checks, while any other collection is copied; every element must be an
     * X509Certificate or the cast below throws ClassCastException.
     */
    PkixChainBuilder(final String variant, final Collection trustedCertificates) {
        super(strings[6], variant);
        if (trustedCertificates instanceof Set) {
            trustedCerts = (Set) trustedCertificates;
        }
        else {
            trustedCerts = new HashSet(trustedCertificates);
        }
        // Build the builder parameters.
        final Set anchors = new HashSet();
        for (Iterator it = trustedCertificates.iterator(); it.hasNext();) {
            anchors.add(new TrustAnchor((X509Certificate) it.next(), null));
        }
        try {
            // An empty anchor set makes this constructor throw InvalidAlgorithmParameterException,
            // which is rethrown here as an unchecked exception.
            builderParams = new PKIXBuilderParameters(anchors, null);
        }
        catch (final InvalidAlgorithmParameterException e) {
            throw new RuntimeException(strings[5] + e.toString(), e);
        }
        // Revocation checking ends up off for every variant, because the argument is not
        // consulted.
        disableRevocation(variant);

        init();
    }

    /**
     * The given parameters are used directly, not copied. Anchors given only as a name and key
     * have no certificate and stay out of the trusted set, but they remain in the parameters, and
     * a path ending at one fails in pathWithAnchor.
     */
    PkixChainBuilder(final String variant, final PKIXBuilderParameters params) {
        super(strings[6], variant);
        trustedCerts = new HashSet();
        for (Iterator it = params.getTrustAnchors().iterator(); it.hasNext();) {
            final X509Certificate trustCert = ((TrustAnchor) it.next()).getTrustedCert();
            if (trustCert != null) {
                trustedCerts.add(trustCert);
            }
        }
        builderParams = params;

        init();
    }

    /**
     * Must run after trustedCerts is filled, because the subject map is built from it; a failure
     * to obtain the factory becomes a RuntimeException whose message tells an unknown type apart
     * from a missing provider.
     */
    private void init() {
        // Build the cert map.
        certsBySubject = new HashMap();
        for (Iterator it = trustedCerts.iterator(); it.hasNext();) {
            final X509Certificate cert = (X509Certificate) it.next();
            certsBySubject.put(cert.getSubjectX500Principal(), cert);
        }

        try {
            certFactory = CertificateFactory.getInstance(strings[0], strings[4]);
        }
        catch (final CertificateException e) {
            throw new RuntimeException(strings[3], e);
        }
        catch (final NoSuchProviderException e) {
            throw new RuntimeException(strings[2], e);
        }

        // Signature checking is on only for the variant equal to strings[1].
        verifySignatures = variant.equals(strings[1]);
    }

    @Override
    public Collection getCertificates() {
        // Returns the live set, not a copy, so callers see and can change the trusted
        // certificates.
        return trustedCerts;
    }

    /**
     * Returns the length of the most recently validated chain, or
     * <code>-1</code> if no chain has been validated.
     *
     * @return the length of the most recently validated chain
     */
    public int getChainLength() {
        return chainLength;
    }

    private void disableRevocation(final String variant) {
        builderParams.setRevocationEnabled(false);
    }

    /**
     * Returns the shared object itself; a caller's changes affect every later validation, since
     * each run clones from it.
     */
    public PKIXBuilderParameters getParameters() {
        return builderParams;
    }

    @Override
    X509Certificate[] doValidate(final X509Certificate[] certChain, final Collection otherCerts,
                                 final Object secContext) throws CertificateException {
        if (certChain == null || certChain.length == 0) {
            throw new CertificateException(strings[7]);
        }
        /*
         * If the chain contains a trusted certificate, truncate the chain
         * before it and validate the remainder.
         */
        for (int i = 0; i < certChain.length; ++i) {
            // Example: for [leaf, intermediate, root] with root trusted, the loop stops at i = 2
            // and validates [leaf, intermediate], so the trusted certificate is never passed to
            // the validator as part of the path.
            if (trustedCerts.contains(certChain[i])) {
                if (i == 0) {
                    // A trusted first certificate is returned alone, with no path validation and
                    // no date check.
                    return new X509Certificate[] { certChain[0] };
                }
                else {
                    final X509Certificate[] truncChain = new X509Certificate[i];
                    System.arraycopy(certChain, 0, truncChain, 0, truncChain.length);
                    return validateChain(truncChain);
                }
            }
        }
        /*
         * No certificate in the chain is trusted. If a trusted certificate
         * issued the last one, validate the chain as it is.
         */
        final X509Certificate last = certChain[certChain.length - 1];
        final X500Principal issuer = last.getIssuerX500Principal();
        final X500Principal subject = last.getSubjectX500Principal();

        // The issuer lookup is skipped for a self-issued last certificate, so a self-signed root
        // that only shares a name with a trusted root falls through to the cases below.
        if (certsBySubject.containsKey(issuer)
                && !issuer.equals(subject)
                && verifyLink((X509Certificate) certsBySubject.get(issuer), last)) {
            return validateChain(certChain);
        }

        if (!verifySignatures) {
            // Without signature checking, the path builder gets the whole chain and the extra
            // certificates and may find any path to any anchor.
            return buildWithStores(certChain, otherCerts);
        }

        // We end up here if the root of the chain is not trusted.
        if (certChain.length > 1) {
            // Validate the chain against its own last certificate as the
            // only trust anchor.
            final X509Certificate[] chainBelowRoot = new X509Certificate[certChain.length - 1];
            System.arraycopy(certChain, 0, chainBelowRoot, 0, chainBelowRoot.length);
            // Cloned so the shared parameters keep their own trust anchors.
            final PKIXBuilderParameters ownRootParams = (PKIXBuilderParameters) builderParams.clone();
            try {
                ownRootParams.setTrustAnchors(Collections.singleton(new TrustAnchor(
                                                                                     certChain[certChain.length - 1],
                                                                                     null)));
            }
            catch (final InvalidAlgorithmParameterException inap) {
                throw new CertificateException(inap);
            }
            // If this validation fails, its CertValidationException propagates; if it passes, its
            // result is not used and control reaches the no-path exception below, as it does at
            // once for a one-certificate chain.
            validateWith(chainBelowRoot, ownRootParams);
        }
        throw new CertValidationException(CertValidationException.ERR_NO_PATH);
    }

    /**
     * Verifies that the signature of a "downstream" certificate matches the
     * signing key of the "upstream" certificate.
     *
     * @param upstream the "upstream" certificate
     * @param downstream the "downstream" certificate
     * @return
     *         <ul>
     *         <li><code>true</code>, accurately reflecting the result of the
     *         verification, if the <code>verifySignatures</code> variant is
     *         configured; <li><code>true</code>, without any actual
     *         verification, if some other variant is configured.
     *         </ul>
     */
    private boolean verifyLink(final X509Certificate upstream,
                               final X509Certificate downstream) {
        // Any exception from verify, such as a signature mismatch or an unsupported key algorithm,
        // counts as a broken link.
        if (verifySignatures) {
            try {
                downstream.verify(upstream.getPublicKey());
                return true;
            }
            catch (final Exception e) {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * The anchor goes in the extra last slot; for example, a path of two certificates gives an
     * array of three, with the anchor at index 2.
     */
    private static X509Certificate[] pathWithAnchor(final CertPath path, final TrustAnchor anchor)
            throws CertificateException {
        final List certs = path.getCertificates();
        final X509Certificate[] ret = new X509Certificate[certs.size() + 1];
        certs.toArray(ret);
        final X509Certificate anchorCert = anchor.getTrustedCert();
        // Watch out for anchor public-key-only specification.
        if (anchorCert == null) {
            // An anchor given only as a name and public key has no certificate to append.
            throw new CertValidationException(strings[11]);
        }
        ret[ret.length - 1] = anchorCert;
        return ret;
    }

    private void applyDate(final PKIXBuilderParameters params) {
        // With no date set, the parameters keep their own date, which for PKIX parameters left
        // unset means the current time.
        if (date != null) {
            params.setDate(date);
        }
    }

    private X509Certificate[] validateChain(final X509Certificate[] chain)
            throws CertificateException {
        // Cloned so that applyDate does not change the shared parameters.
        return validateWith(chain, (PKIXBuilderParameters) builderParams.clone());
    }

    private X509Certificate[] validateWith(final X509Certificate[] certChain,
                                           final PKIXBuilderParameters params) throws CertificateException {
        try {
            applyDate(params);
            final CertPathValidator validator = CertPathValidator.getInstance(strings[6],
                                                                              strings[9]);
            // The array must be ordered from target toward the anchor, each certificate issued by
            // the next, and it must not include the anchor itself.
            final CertPath jcaPath = certFactory.generateCertPath(Arrays.asList(certChain));
            // Set before validate runs, so it holds the length of this attempt even when
            // validation then fails; buildWithStores never updates it.
            chainLength = certChain.length;
            final PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(
                                                                                                        jcaPath,
                                                                                                        params);
            return pathWithAnchor(jcaPath, result.getTrustAnchor());
        }
        catch (final GeneralSecurityException e) {
            // Wraps every failure, including unknown algorithm or provider, in one
            // CertValidationException.
            throw new CertValidationException(strings[12] + e.toString(), e);
        }
    }

    private X509Certificate[] buildWithStores(final X509Certificate[] certChain,
                                              final Collection otherCerts) throws CertificateException {
        try {
            final PKIXBuilderParameters params = (PKIXBuilderParameters) builderParams.clone();
            applyDate(params);
            // Constrain the target to the first certificate of the chain.
            final X509CertSelector targetSel = new X509CertSelector();
            // Pins the built path to the chain's first certificate, so the builder cannot return a
            // path for some other certificate in the store.
            targetSel.setCertificate(certChain[0]);
            params.setTargetCertConstraints(targetSel);
            // Build and validate from the chain and the other certificates.
            final Collection certs = new ArrayList();
            // The chain and the extra certificates are only candidates; their order does not
            // matter to the builder, and a null extra collection is allowed.
            certs.addAll(Arrays.asList(certChain));
            if (otherCerts != null) {
                certs.addAll(otherCerts);
            }
            final CertStore certStore = CertStore.getInstance(strings[8],
                                                              new CollectionCertStoreParameters(certs), strings[9]);
            params.addCertStore(certStore);
            final CertPathBuilder builder = CertPathBuilder.getInstance(strings[6], strings[9]);
            final PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(params);
            // The builder's path excludes the anchor, so pathWithAnchor adds it the same way as
            // after plain validation.
            return pathWithAnchor(result.getCertPath(), result.getTrustAnchor());
        }
        catch (final GeneralSecurityException e) {
            throw new CertValidationException(strings[10] + e.toString(), e);
        }
    }

    /** String constants. */
    private static final String[] strings = new String[13];

    static {
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
    }

    /** XORs each character with a five-value key, cycling by position. */
    private static String decode(final String encoded) {
        // Works on a copy of the characters, and returns an interned string so equal results share
        // one instance.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // The key depends only on position: index 7 gives 7 % 5 = 2 and key 31, and index 10
            // gives key 81; XOR with the same key twice cancels, so decoding a decoded string
            // restores the input.
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
} // end of class
