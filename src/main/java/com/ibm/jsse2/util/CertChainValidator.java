/*
 * Validates an X.509 certificate chain against a fixed collection of trusted certificates. The
 * constructor indexes the trusted certificates by subject name. doValidate calls buildChain, which
 * either cuts the input chain at the first certificate that is itself trusted or appends a trusted
 * issuer of its last certificate. doValidate then walks the result from the top down, checking
 * validity dates, issuer names, signatures and, for certificates above the leaf, extensions.
 * checkExtensions lets the basic constraints, key usage and Netscape cert type checks strip the
 * critical OIDs they handle, and rejects any that are left.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class CertChainValidator extends CertificateValidator {
    /**
     * Message, debug-option and variant texts, looked up by position; every entry is produced by
     * decodeString when the class loads.
     */
    private static final String[] strings;
    static {
        // The running index i fills the twenty slots in order, so an entry's position is fixed by
        // where its line stands.
        String[] x = new String[20];
        int i = 0;
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        x[i++] = decodeString(xorToChars(""));
        strings = x;
    }

    /**
     * The object form is what X509CertImpl.getExtension takes; the string form netscapeCertTypeOid
     * is used with getExtensionValue and for removal from the critical set.
     */
    static final ObjectIdentifier netscapeCertTypeId = 
        NetscapeCertTypeExtension.NetscapeCertType_Id;
    
    /**
     * When this is null, tracing is off; every trace also checks Debug.isOn(strings[3]).
     */
    private static final Debug debug = 
        Debug.getInstance(decodeString(xorToChars("")));

    static final String basicConstraintsOid = 
        decodeString(xorToChars(""));
    static final String netscapeCertTypeOid = 
        decodeString(xorToChars(""));
    static final String keyUsageOid = 
        decodeString(xorToChars(""));
    static final String extendedKeyUsageOid = 
        decodeString(xorToChars(""));
    static final String extraOid = 
        decodeString(xorToChars(""));

    private static final String sslServerBit = 
        decodeString(xorToChars(""));
    private static final String sslClientBit = 
        decodeString(xorToChars(""));

    /**
     * The collection handed to the constructor, returned as is by getCertificates.
     */
    private Collection certificates;
    
    /**
     * Each list holds every trusted certificate with that subject, in iteration order and with
     * duplicates kept; buildChain looks up by issuer and findTrustedCert by subject.
     */
    private Map certsBySubject; // Map subject(X500Principal) to List<Cert>

    /**
     * The variant string decides which Netscape cert type bit checkNetscapeCertType demands.
     */
    CertChainValidator(String variant, Collection trustedCerts) {
        super(strings[10], variant);
        this.certificates = trustedCerts;
        // index the TrustedCertificates
        certsBySubject = new HashMap();
        Iterator iter = trustedCerts.iterator();
        while (iter.hasNext()) {
            // Each element must be an X509Certificate, or the cast throws ClassCastException.
            X509Certificate cert = (X509Certificate) iter.next();
            X500Principal subject = cert.getSubjectX500Principal();
            List certs = (List) certsBySubject.get(subject);
            if (certs == null) {
                certs = new ArrayList(2);
                certsBySubject.put(subject, certs);
            }
            certs.add(cert);
        }
    }

    @Override
    public Collection getCertificates() {
        return certificates;
    }
    
    // Builds a chain ending in a trusted certificate and validates it based
    // on the CertificateValidator's variant.
    // The chain will be ordered starting with the first element being the 
    // leaf cert and the last being the root cert.
    @Override
    X509Certificate[] doValidate(X509Certificate[] inputChain, 
            Collection additionalCerts, Object param) 
            throws CertificateException {
        
        // A null or empty chain is rejected before any chain building.
        if ((inputChain == null) || (inputChain.length == 0)) {
            throw new CertificateException(strings[0]);
        }
        int i;
        // When the inherited date is null, validity is judged at the current time.
        Date refDate = (date == null) ? new Date() : date;
        // build a chain starting with the leaf
        X509Certificate[] chain = buildChain(inputChain, refDate);
        // validate the chain 
        for (i = chain.length - 2; i >= 0; i--) {
            // Pairs are walked from just below the top down to the leaf: for [leaf, ca, root] of
            // length 3, ca is checked against root at i=1, then leaf against ca at i=0, so a fault
            // nearer the top is reported first.
            X509Certificate issuerCert = chain[i + 1];
            X509Certificate cert = chain[i];
            try {
                cert.checkValidity(refDate);
            } catch (CertificateExpiredException cee) {
                throw new CertValidationException(
                      CertValidationException.EXPIRED, cert);
            } catch (CertificateNotYetValidException cnyve) {
                throw new CertValidationException(
                      CertValidationException.NOT_YET_VALID, cert);
            }
            // The names are compared before the signature, so a wrong issuer is reported as
            // ISSUER_MISMATCH rather than BAD_SIGNATURE.
            if (!cert.getIssuerX500Principal().equals(
                    issuerCert.getSubjectX500Principal())) {
                throw new CertValidationException(
                      CertValidationException.ISSUER_MISMATCH,
                            cert);
            }
            try {
                cert.verify(issuerCert.getPublicKey());
            } catch (GeneralSecurityException gse) {
                throw new CertValidationException(
                        CertValidationException.BAD_SIGNATURE, cert, gse);
                        
            }
            // The index i is passed on so checkBasicConstraints can count the certificates below
            // this one.
            if (i != 0) { // Do not check extensions on leaf cert. 
                checkExtensions(cert, i);
            }
        }
        // The top is never verified against a signer here: it is either a certificate that matched
        // the trusted set or the trusted issuer buildChain appended after verifying the
        // certificate below it.
        X509Certificate root = chain[chain.length -1];
        try {
            root.checkValidity(refDate);
        } catch (CertificateExpiredException cee) {
            throw new CertValidationException(
                  CertValidationException.EXPIRED, root);
        } catch (CertificateNotYetValidException cnyve) {
            throw new CertValidationException(
                  CertValidationException.NOT_YET_VALID, root);
        }
        // Only check the root's extensions if it is a V3 cert and not the leaf.
        if ((chain.length - 1 != 0) && (root.getVersion() == 3)) {
            // For a one-element chain the loop above never runs, so the leaf's dates checked just
            // above are all that is validated.
            checkExtensions(root, chain.length -1 );
        }

        return chain;
    }

    private void checkExtensions(X509Certificate cert, int chainIndex) 
                           throws CertificateException {
        // The set is used as a worklist: each check below removes the OIDs it handles.
        Set critical = cert.getCriticalExtensionOIDs();
        // An older cert may have no critical extensions; the basic
        // constraints are still checked.
        if (critical == null) {
            critical = Collections.EMPTY_SET;
        }
        checkBasicConstraints(cert, critical, chainIndex);
        checkKeyUsage(cert, critical);
        checkNetscapeCertType(cert, critical);
        // Whatever is still in the set was not removed by any of the three checks, and the
        // certificate is rejected with the leftover OIDs in the message.
        if (!critical.isEmpty()) {
            throw new CertValidationException(
                    "Certificate contains unsupported critical extensions: "
                    + critical,
                    CertValidationException.BAD_EXTENSION, cert);
        }
    }

    private void checkNetscapeCertType(X509Certificate cert, Set critical) 
            throws CertificateException {
        // One variant skips the check. Two variants require the client bit and two others the
        // server bit, and the OID is removed only when the bit is present. Any other variant
        // throws a plain CertificateException.
        if (variant.equals(strings[19])) {
            // do nothing
        } else if (variant.equals(strings[18]) 
                || variant.equals(strings[17])) {
            if (hasNetscapeCertTypeBit(cert, sslClientBit)) {
                critical.remove(netscapeCertTypeOid);
            } else {
                throw new CertValidationException(
                        strings[15],
                        CertValidationException.BAD_EXTENSION, cert);
            }
        } else if (variant.equals(strings[14]) 
                || variant.equals(strings[13])) {
            if (hasNetscapeCertTypeBit(cert, sslServerBit)) {
                critical.remove(netscapeCertTypeOid);
            } else {
                throw new CertValidationException(
                        strings[16],
                        CertValidationException.BAD_EXTENSION, cert);
            }
        } else {
            throw new CertificateException(strings[12] + variant);
        }
    }
    
    // If there is no Netscape cert type extension, the certificate is taken
    // to be good for all types.
    static boolean hasNetscapeCertTypeBit(X509Certificate cert, 
            String type) {
        // A certificate without the extension counts as having every type, on either path below.
        try {
            NetscapeCertTypeExtension certType;
            if (cert instanceof X509CertImpl) {
                X509CertImpl x509 = (X509CertImpl) cert;
                certType = (NetscapeCertTypeExtension) 
                                x509.getExtension(netscapeCertTypeId);
                if (certType == null) { // nothing - old cert
                    return true;
                }
            } else {
                byte[] extensionValue = 
                    cert.getExtensionValue(netscapeCertTypeOid);
                if (extensionValue == null) {
                    return true;
                }
                // The extension value is an OCTET STRING wrapping the DER bit string, so it is
                // unwrapped once before the bits are read.
                byte[] octets = (new DerInputStream(extensionValue)).getOctetString();
                DerValue val = new DerValue(octets);
                byte[] extByte = val.getUnalignedBitString().toByteArray();
                certType = new NetscapeCertTypeExtension(extByte); 
            }
            // The type string names the bit to read, and the result is cast to Boolean.
            return ((Boolean)certType.get(type)).booleanValue();
        } catch (IOException ioe) {
            // A malformed extension counts as lacking the bit.
            return false;
        }
    }
    
    private void checkBasicConstraints(X509Certificate cert, 
                Set critical, int chainIndex) 
                throws CertificateException {

        // fail if .getBasicConstraints() == -1
        // fail if the path length constraint is too small
        critical.remove(basicConstraintsOid);
        // getBasicConstraints returns -1 for a certificate that is not a CA, and Integer.MAX_VALUE
        // when no path length limit is set.
        int chainLen = cert.getBasicConstraints();
        if (chainLen < 0) {
            throw new CertValidationException(
                    strings[1],
                    CertValidationException.BAD_EXTENSION, cert);
        }
        // chainIndex - 1 counts the intermediates below this certificate, not counting the leaf.
        // For a certificate at index 3 with a path length of 1, 2 > 1 and it is rejected; a path
        // length of 2 passes.
        if (chainIndex - 1 > chainLen) {
            // the constraint must allow the certs below this one
            throw new CertValidationException(
                    strings[2],
                                    CertValidationException.BAD_EXTENSION, cert);
        }
    }
    
    private void checkKeyUsage(X509Certificate cert, Set critical) 
            throws CertificateException {
        // ignore extKeyUsage
        critical.remove(keyUsageOid);
        critical.remove(extendedKeyUsageOid);
        // getKeyUsage returns null when the extension is absent, so such certificates pass this
        // check.
        boolean keyUsages[] = cert.getKeyUsage();
        // if key usage is present, the keyCertSign bit (index 5) must be set
        if ((keyUsages != null) && ((keyUsages.length < 6) || 
                (keyUsages[5] == false))) 
        {
            throw new CertValidationException(
                    strings[11],
                    CertValidationException.BAD_EXTENSION, cert);
        }
    }

    // This method builds the chain. The certs are indexed by the subject.
    // [0] = Leaf 
    // [n] = Root (i.e. the last cert will be a self signed cert)
    private X509Certificate[] buildChain(X509Certificate[] chain, Date refDate)
            throws CertificateException {
        X509Certificate cert;
        List certs = new ArrayList(chain.length);
        int i;
        // if any cert of the passed in chain is already trusted, the chain
        // up to and including it is used
        for (i = 0; i < chain.length; i++) {
            // First pass: any input certificate equal to a trusted one ends the search.
            X509Certificate x = findTrustedCert(chain[i]);
            if (x != null) {
                if (debug != null && Debug.isOn(strings[3])) {
                    System.out.println(strings[8]);
                    System.out.println(x);
                }
                // For an input of length 4 with a trusted match at index 1, elements 0 and 1 are
                // returned and the certificates above the match are dropped.
                return Arrays.copyOf(chain, i + 1);
            }
        }
        // Second pass, reached only when nothing in the input is trusted: the whole input is
        // copied as the start of the chain.
        for (i = 0; i < chain.length; i++) {
            cert = chain[i];
            certs.add(cert);
            if (debug != null && Debug.isOn(strings[3])) {
                System.out.println(strings[6] + chain[i].toString());
            }
        }
        //at this point the cert chain is n long..
        cert = chain[chain.length -1];
        X500Principal certSubject = cert.getSubjectX500Principal();
        X500Principal certIssuer = cert.getIssuerX500Principal();
        // A self-issued last certificate that was not found in the trusted set skips the issuer
        // search and falls through to NO_TRUST_ANCHOR.
        if (!certSubject.equals(certIssuer)) { // Not self signed
            // find a trusted signer of the last cert and add it
            List byPrinc = (List) certsBySubject.get(certIssuer);
            if (byPrinc != null) {
                for (i = 0; i < byPrinc.size(); i++) {
                    X509Certificate x = (X509Certificate) byPrinc.get(i);
                    try {
                        // A candidate must be within its dates at refDate and must verify the last
                        // certificate's signature. The first one that does is appended, and any
                        // later candidates are never tried.
                        x.checkValidity(refDate);
                        cert.verify(x.getPublicKey());
                        certs.add(x);
                        if (debug != null && Debug.isOn(strings[3])) {
                            System.out.println(strings[8]);
                            System.out.println(x);
                        }
                        return (X509Certificate[]) certs.toArray(EMPTY_CHAIN);
                    } catch (CertificateExpiredException cee) {
                        if (debug != null && Debug.isOn(strings[3])) {
                            System.out.println(strings[5]);
                            System.out.println(x);
                        }
                        // An expired, not yet valid or non-verifying candidate only moves the
                        // search on to the next one.
                        continue; // next.
                    } catch (CertificateNotYetValidException cnyve) {
                        if (debug != null && Debug.isOn(strings[3])) {
                            System.out.println(strings[4]);
                            System.out.println(x);
                        }
                        continue; // next.
                    } catch (GeneralSecurityException e) {
                        if (debug != null && Debug.isOn(strings[3])) {
                            System.out.println(strings[9]);
                            System.out.println(x);
                        }
                        continue; // next
                    }
                }
            }
        }
        // parent not found - This is either an untrusted root or an ignored 
        // valid expired ca. Either way, it's incomplete and invalid.
        if (debug != null && Debug.isOn(strings[3])) {
            System.out.println(strings[7]);
        }
        // Reached when no trusted issuer passed, or when the last certificate was self-issued but
        // untrusted.
        throw new CertValidationException(          
                CertValidationException.NO_TRUST_ANCHOR);    
    }
    
    /**
     * Returns the argument itself when a trusted certificate with the same subject is equal to it
     * by X509Certificate.equals, and null otherwise.
     */
    private X509Certificate findTrustedCert(X509Certificate cert) {
        X500Principal certSubject = cert.getSubjectX500Principal();
        List byPrinc = (List) certsBySubject.get(certSubject);
        if (byPrinc == null) { // No trusted cert with this subject.
            return null;
        }
        // need to check all..
        for (int j = 0; j < byPrinc.size(); j++) {
            X509Certificate trusted = (X509Certificate) byPrinc.get(j);
            if (trusted.equals(cert)) {
                return cert;
            }
        }
        return null;
    }

    // A single character gets an extra XOR before decoding.
    private static char[] xorToChars(String s) {
        // Only a one-character input gets this extra XOR with 0xf, which is applied before
        // decodeString's own XOR.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xf;
        }
        return chars;
    }

    // Decodes the chars by XORing each with a rotating key.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with period five over the positions: position 7 gives 7 % 5 = 2 and
            // key 16, and position 10 wraps back to key 101.
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the canonical instance of the string, so equal decoded constants share
        // one object.
        return new String(chars).intern();
    }

}
