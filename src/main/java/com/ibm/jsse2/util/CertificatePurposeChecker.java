/*
 * Checks whether an X.509 certificate may be used for the purpose picked by a variant string fixed
 * at creation. validate dispatches on that variant to one of four check routines. Each routine
 * reads the certificate's critical extension OIDs and tests key-usage bits and extended key usage;
 * some also test a Netscape cert type bit through CertChainValidator. It then removes the OIDs it
 * has handled and rejects the certificate if any critical OID is left. Failures are raised as
 * CertValidationException carrying a message from STRINGS, and every String constant is built at
 * class load by decodeString over xorToChars.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class CertificatePurposeChecker {

    // ---- Netscape cert type names ----

    private static final String CLIENT_NETSCAPE_TYPE = decodeString(xorToChars(""));
    private static final String KEY_PURPOSE_NETSCAPE_TYPE = decodeString(xorToChars(""));
    private static final String COMMON_NETSCAPE_TYPE = decodeString(xorToChars(""));

    // ---- Extension OIDs ----

    private static final String HANDLED_EXTENSION_OID = decodeString(xorToChars(""));

    // ---- Extended key usage OIDs ----

    private static final String CLIENT_EKU = decodeString(xorToChars(""));
    /**
     * Any one of these three, checked in checkKeyPurpose, satisfies the extended key usage
     * requirement there.
     */
    private static final String KEY_PURPOSE_EKU_PRIMARY = decodeString(xorToChars(""));
    private static final String KEY_PURPOSE_EKU_SECONDARY = decodeString(xorToChars(""));
    private static final String KEY_PURPOSE_EKU_TERTIARY = decodeString(xorToChars(""));
    private static final String COMMON_EKU = decodeString(xorToChars(""));
    /**
     * Used only by checkExtendedUsageRequired, which unlike the other checks also fails when the
     * certificate has no extended key usage extension at all.
     */
    private static final String REQUIRED_EKU = decodeString(xorToChars(""));

    // An extended key usage entry that satisfies any required purpose
    private static final String ANY_PURPOSE_EKU = decodeString(xorToChars(""));

    // ---- Key-usage bit indices ----

    private static final int DIGITAL_SIGNATURE_BIT = 0;
    /**
     * Indices into the boolean array from getKeyUsage, where index n holds bit n of the KeyUsage
     * extension.
     */
    private static final int KEY_ENCIPHERMENT_BIT = 2;
    private static final int KEY_AGREEMENT_BIT = 4;

    // ---- Purpose types grouped by the key-usage bit they require ----

    private static final Collection<String> SIGNATURE_TYPES = Arrays.asList(
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars(""))
    );

    /**
     * checkKeyPurpose tests this group before SIGNATURE_TYPES and KEY_AGREEMENT_TYPES, so a
     * purpose listed in more than one group is checked only for the key encipherment bit.
     */
    private static final Collection<String> KEY_ENCIPHERMENT_TYPES = Arrays.asList(
        decodeString(xorToChars(""))
    );

    private static final Collection<String> KEY_AGREEMENT_TYPES = Arrays.asList(
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars(""))
    );

    // ---- Variant names, messages and extension OIDs ----

    private static final String[] STRINGS = new String[] {
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars(""))
    };

    // ---- Fields ----

    private final String variant;
    private final String name;

    /**
     * No check is made on variant here, so an unknown variant only shows up when validate throws.
     */
    static CertificatePurposeChecker create(String name, String variant) {
        return new CertificatePurposeChecker(name, variant);
    }

    /**
     * purpose is read only for the STRINGS[0] variant, where it is cast to String; the other
     * variants ignore it. variant must be non-null because equals is called on it, and the
     * STRINGS[2] variant accepts every certificate without looking at it.
     */
    void validate(X509Certificate cert, Object purpose) throws CertificateException {
        if (variant.equals(STRINGS[2])) {
            return;
        } else if (variant.equals(STRINGS[0])) {
            checkKeyPurpose(cert, (String) purpose);
        } else if (variant.equals(STRINGS[6])) {
            checkTlsClient(cert);
        } else if (variant.equals(STRINGS[5])) {
            // Three variants share checkCommonPurpose, which tests for STRINGS[3] itself to skip
            // the Netscape cert type step.
            checkCommonPurpose(cert);
        } else if (variant.equals(STRINGS[3])) {
            checkCommonPurpose(cert);
        } else if (variant.equals(STRINGS[1])) {
            checkCommonPurpose(cert);
        } else if (variant.equals(STRINGS[7])) {
            checkExtendedUsageRequired(cert);
        } else {
            // An unknown variant gives a plain CertificateException with the variant appended, not
            // a CertValidationException.
            throw new CertificateException(STRINGS[4] + variant);
        }
    }

    /**
     * getCriticalExtensionOIDs returns null when the certificate has no extensions, so an empty
     * set stands in and the later remove and isEmpty calls need no null checks.
     */
    private Set<String> getCriticalExtensions(X509Certificate cert) {
        Set<String> oids = cert.getCriticalExtensionOIDs();
        if (oids == null) oids = Collections.emptySet();
        return oids;
    }

    /**
     * Last step of every check, called after the handled OIDs are removed. For example, with
     * critical OIDs {A, STRINGS[22]} and A handled by no check, A remains and BAD_EXTENSION is
     * thrown.
     */
    private void removeIgnoredExtension(Set<String> remaining, X509Certificate cert) throws CertificateException {
        remaining.remove(STRINGS[22]);
        if (!remaining.isEmpty()) {
            throw new CertValidationException(CertValidationException.BAD_EXTENSION, cert);
        }
    }

    private boolean hasExtendedKeyUsage(X509Certificate cert, Set<String> remaining, String requiredOid)
        throws CertificateException
    {
        // A missing extended key usage extension counts as unrestricted and passes; otherwise the
        // list must contain requiredOid or ANY_PURPOSE_EKU.
        List<String> eku = cert.getExtendedKeyUsage();
        if (eku == null) return true;
        return eku.contains(requiredOid) || eku.contains(ANY_PURPOSE_EKU);
    }

    private boolean hasKeyUsage(X509Certificate cert, int bitIndex) throws CertificateException {
        // A null array means no KeyUsage extension and passes. A short array fails for a bit past
        // its end: asking for bit 4 with a 3-entry array returns false.
        boolean[] usage = cert.getKeyUsage();
        if (usage == null) return true;
        if (usage.length <= bitIndex || !usage[bitIndex]) return false;
        return true;
    }

    // ---- Private constructor ----

    private CertificatePurposeChecker(String name, String variant) {
        this.name = name;
        this.variant = variant;
    }

    // ---- Purpose-specific validation methods ----

    private void checkTlsClient(X509Certificate cert) throws CertificateException {
        // Key usage, then extended key usage, then Netscape cert type are tested in that order;
        // the first unmet one throws, so the message names the earliest failing requirement.
        Set<String> remaining = getCriticalExtensions(cert);

        if (!hasKeyUsage(cert, DIGITAL_SIGNATURE_BIT)) {
            throw new CertValidationException(
                STRINGS[11],
                CertValidationException.REASON_INVALID,
                cert
            );
        }
        if (!hasExtendedKeyUsage(cert, remaining, CLIENT_EKU)) {
            throw new CertValidationException(
                STRINGS[12],
                CertValidationException.REASON_INVALID,
                cert
            );
        }
        if (!CertChainValidator.hasNetscapeCertTypeBit(cert, CLIENT_NETSCAPE_TYPE)) {
            throw new CertValidationException(
                STRINGS[9],
                CertValidationException.REASON_INVALID,
                cert
            );
        }

        // Only these OIDs count as handled by this check; any other critical OID is rejected in
        // removeIgnoredExtension.
        remaining.remove(STRINGS[8]);
        remaining.remove(HANDLED_EXTENSION_OID);
        remaining.remove(STRINGS[10]);
        removeIgnoredExtension(remaining, cert);
    }

    private void checkKeyPurpose(X509Certificate cert, String purpose) throws CertificateException {
        Set<String> remaining = getCriticalExtensions(cert);

        // The purpose's group decides which single key-usage bit is required.
        if (KEY_ENCIPHERMENT_TYPES.contains(purpose)) {
            if (!hasKeyUsage(cert, KEY_ENCIPHERMENT_BIT)) {
                throw new CertValidationException(
                    STRINGS[17],
                    CertValidationException.REASON_INVALID,
                    cert
                );
            }
        } else if (SIGNATURE_TYPES.contains(purpose)) {
            if (!hasKeyUsage(cert, DIGITAL_SIGNATURE_BIT)) {
                throw new CertValidationException(
                    STRINGS[11],
                    CertValidationException.REASON_INVALID,
                    cert
                );
            }
        } else if (KEY_AGREEMENT_TYPES.contains(purpose)) {
            if (!hasKeyUsage(cert, KEY_AGREEMENT_BIT)) {
                throw new CertValidationException(
                    STRINGS[15],
                    CertValidationException.REASON_INVALID,
                    cert
                );
            }
        } else {
            // A purpose found in no group, including a null one, ends up here.
            throw new CertificateException(STRINGS[18] + purpose);
        }

        // Passes if any of the three OIDs or ANY_PURPOSE_EKU is listed, or if the certificate has
        // no extended key usage extension.
        if (!hasExtendedKeyUsage(cert, remaining, KEY_PURPOSE_EKU_PRIMARY)
            && !hasExtendedKeyUsage(cert, remaining, KEY_PURPOSE_EKU_SECONDARY)
            && !hasExtendedKeyUsage(cert, remaining, KEY_PURPOSE_EKU_TERTIARY))
        {
            throw new CertValidationException(
                STRINGS[16],
                CertValidationException.REASON_INVALID,
                cert
            );
        }
        if (!CertChainValidator.hasNetscapeCertTypeBit(cert, KEY_PURPOSE_NETSCAPE_TYPE)) {
            throw new CertValidationException(
                STRINGS[19],
                CertValidationException.REASON_INVALID,
                cert
            );
        }

        remaining.remove(STRINGS[8]);
        remaining.remove(HANDLED_EXTENSION_OID);
        remaining.remove(STRINGS[10]);
        removeIgnoredExtension(remaining, cert);
    }

    private void checkCommonPurpose(X509Certificate cert) throws CertificateException {
        Set<String> remaining = getCriticalExtensions(cert);

        if (!hasKeyUsage(cert, DIGITAL_SIGNATURE_BIT)) {
            throw new CertValidationException(
                STRINGS[11],
                CertValidationException.REASON_INVALID,
                cert
            );
        }
        if (!hasExtendedKeyUsage(cert, remaining, COMMON_EKU)) {
            throw new CertValidationException(
                STRINGS[13],
                CertValidationException.REASON_INVALID,
                cert
            );
        }
        // For the STRINGS[3] variant the Netscape cert type step is skipped and STRINGS[10] stays
        // in remaining, so a certificate marking STRINGS[10] critical then fails with
        // BAD_EXTENSION.
        if (!variant.equals(STRINGS[3])) {
            if (!CertChainValidator.hasNetscapeCertTypeBit(cert, COMMON_NETSCAPE_TYPE)) {
                throw new CertValidationException(
                    STRINGS[14],
                    CertValidationException.REASON_INVALID,
                    cert
                );
            }
            remaining.remove(STRINGS[10]);
        }

        remaining.remove(STRINGS[8]);
        remaining.remove(HANDLED_EXTENSION_OID);
        removeIgnoredExtension(remaining, cert);
    }

    private void checkExtendedUsageRequired(X509Certificate cert) throws CertificateException {
        Set<String> remaining = getCriticalExtensions(cert);

        if (!hasKeyUsage(cert, DIGITAL_SIGNATURE_BIT)) {
            throw new CertValidationException(
                STRINGS[11],
                CertValidationException.REASON_INVALID,
                cert
            );
        }
        // hasExtendedKeyUsage treats an absent extension as a pass, so absence is tested here
        // first and reported with its own message.
        if (cert.getExtendedKeyUsage() == null) {
            throw new CertValidationException(
                STRINGS[21],
                CertValidationException.REASON_INVALID,
                cert
            );
        }
        if (!hasExtendedKeyUsage(cert, remaining, REQUIRED_EKU)) {
            throw new CertValidationException(
                STRINGS[20],
                CertValidationException.REASON_INVALID,
                cert
            );
        }

        // STRINGS[10] is not removed here, so a critical STRINGS[10] extension fails this variant.
        remaining.remove(STRINGS[8]);
        remaining.remove(HANDLED_EXTENSION_OID);
        removeIgnoredExtension(remaining, cert);
    }

    // ---- XOR string decoding ----

    private static char[] xorToChars(String encoded) {
        // toCharArray gives a new array, which decodeString then overwrites in place. A
        // one-character input gets an extra 0x56 mask on top of the positional mask applied later.
        char[] result = encoded.toCharArray();
        // single-character strings carry an extra mask
        if (result.length == 1) {
            result[0] ^= 0x56;
        }
        return result;
    }

    /**
     * XORs each character with one of five fixed values chosen by its index mod 5, so index 5
     * reuses the value of index 0 and index 7 that of index 2. The result is interned, so equal
     * constants share one String instance.
     */
    private static String decodeString(char[] data) {
        for (int i = 0; i < data.length; i++) {
            int b;
            switch (i % 5) {
            case 0:
                b = 113;
                break;
            case 1:
                b = 91;
                break;
            case 2:
                b = 39;
                break;
            case 3:
                b = 38;
                break;
            default:
                b = 86;
                break;
            }
            data[i] = (char) (data[i] ^ b);
        }
        return new String(data).intern();
    }
}
