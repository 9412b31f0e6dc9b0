/*
 * A CertificateException that carries an int reason from the public constants and the offending
 * certificate. Constructors without a reason use REASON_INVALID, and those without a message leave
 * getMessage null. The constructors that take a cause attach it with initCause after delegating.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate that failed validation, with the reason and the certificate.
 */
public class CertValidationException extends CertificateException {
    private static final long serialVersionUID = 1L;

    public static final int REASON_INVALID = 0;
    public static final int EXPIRED = 1;
    public static final int NOT_YET_VALID = 2;
    public static final int ISSUER_MISMATCH = 3;
    public static final int BAD_SIGNATURE = 4;
    public static final int BAD_EXTENSION = 5;
    public static final int NO_TRUST_ANCHOR = 6;
    public static final int ERR_NO_PATH = 7;

    private final int reason;
    /**
     * Being transient, the certificate is not serialized, so a deserialized exception returns null
     * from getCertificate.
     */
    private final transient X509Certificate certificate;

    public CertValidationException(final String message, final int reason, final X509Certificate certificate) {
        super(message);
        this.reason = reason;
        this.certificate = certificate;
    }

    public CertValidationException(final int reason, final X509Certificate certificate) {
        // With no message, getMessage returns null, which callers must allow for.
        this(null, reason, certificate);
    }

    public CertValidationException(final int reason, final X509Certificate certificate, final Throwable cause) {
        this(null, reason, certificate);
        // initCause succeeds because super(message) sets no cause; a second initCause call would
        // throw IllegalStateException.
        initCause(cause);
    }

    public CertValidationException(final int reason) {
        this(null, reason, null);
    }

    public CertValidationException(final String message) {
        this(message, REASON_INVALID, null);
    }

    public CertValidationException(final String message, final Throwable cause) {
        this(message, REASON_INVALID, null);
        initCause(cause);
    }

    public int getReason() {
        return reason;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
