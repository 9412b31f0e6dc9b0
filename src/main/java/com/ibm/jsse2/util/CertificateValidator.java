package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Provides an abstraction for all certificate and certificate path validation.
 * <p>
 * CertificateValidator provides methods for validating certificates and certificate paths
 * </p>
 * <p>
 * A CertificateValidator is normally instantiated via one of the following static
 * <code>getInstance</code> methods, passing a type name, a variant name
 * and any type-specific parameters required:
 * <ul>
 * <li>{@link #getInstance(String, String, KeyStore)}</li>
 * <li>{@link #getInstance(String, String, Collection)}</li>
 * <li>{@link #getInstance(String, String, PKIXBuilderParameters)}</li>
 * </ul>
 * </p>
 *
 * @see KeyStoreCertificates
 */

public abstract class CertificateValidator {
    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];
    
    public static final String VARIANT_FULL_PATH    = decode("");
    public static final String VARIANT_CLIENT       = decode("");
    public static final String VARIANT_SERVER       = decode("");
    public static final String TYPE_COLLECTION      = decode("");
    public static final String VARIANT_ADDRESS_BOOK = decode("");
    public static final String VARIANT_WEB_SERVER   = decode("");
    public static final String VARIANT_GENERIC      = decode("");
    public static final String VARIANT_TIMED        = decode("");
    public static final String TYPE_PKIX            = decode("");
    
    final CertificatePurposeChecker purposeChecker;
    final String variant;
    
    @Deprecated
    volatile Date date;
    
    CertificateValidator(String type, String variant) {
        this.variant = variant;
        this.purposeChecker = CertificatePurposeChecker.create(type, variant);
    }
    
    public static CertificateValidator getInstance(String type, String variant, KeyStore ks) {
        return CertificateValidator.getInstance(type, variant, KeyStoreCertificates.getTrustedCertificates(ks));
    }
    
    public static CertificateValidator getInstance(String type, String variant, Collection trustedCerts) {
        if (type.equals(TYPE_COLLECTION)) {
            return new CertChainValidator(variant, trustedCerts);
        } else if (type.equals(TYPE_PKIX)) {
            return new PkixChainBuilder(variant, trustedCerts);
        } else {
            throw new IllegalArgumentException(STRINGS[0] + type);
        }
    }
    
    public static CertificateValidator getInstance(String type, String variant, PKIXBuilderParameters params) {
        if (!type.equals(TYPE_PKIX)) {
            throw new IllegalArgumentException(STRINGS[1]);
        }
        return new PkixChainBuilder(variant, params);
    }
    
    /**
     * Performs certificate chain validation. The first entry in the chain 
     * is the certificate to be validated.
     */
    public final X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
        return validate(chain, null, null);
    }
    
    /**
     * Performs certificate chain validation. The first entry in the chain 
     * is the certificate to be validated.
     */
    public final X509Certificate[] validate(X509Certificate[] chain, Collection trusted) throws CertificateException {
        return validate(chain, trusted, null);
    }
    
    public final X509Certificate[] validate(X509Certificate[] chain, Collection trusted, Object parameters) throws CertificateException {
        X509Certificate[] certificates = doValidate(chain, trusted, parameters);
        if (certificates.length > 1) {
            purposeChecker.validate(certificates[0], parameters);
        }
        return certificates;
    }
    
    /**
     * Performs the implementation-specific chain validation.
     */
    abstract X509Certificate[] doValidate(X509Certificate[] chain, Collection trusted, Object parameters) throws CertificateException;
    
    /**
     * Returns the collection of certificates of this validator.
     */
    public abstract Collection getCertificates();
    
    @Deprecated
    public void setDate(Date date) {
        this.date = date;
    }
    
    // Strings are stored XOR-encoded with a five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    private static final String[] STRINGS = new String[] {
        decode(""), //0
        decode("")  //1
    };
    
}
