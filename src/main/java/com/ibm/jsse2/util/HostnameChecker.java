/*
 * Decides whether a host name or IP literal matches an X.509 certificate, and pulls host names out
 * of Kerberos service principals. `verify` sends IP literals to a check of iPAddress subject
 * alternative names only. Other hosts go to dNSName entries, falling back to the subject common
 * name only when the certificate has no dNSName entry. Name comparison goes through `matchesHost`,
 * which picks the strict or wildcard rule from the instance's fixed type. Both rules lowercase the
 * names and hand segment matching to `matchSegments`.
 */
package com.ibm.jsse2.util;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

public class HostnameChecker {
    public static final byte TYPE_STRICT   = 1;
    public static final byte TYPE_WILDCARD = 2;
    
    // GeneralName tags of subject alternative name entries: dNSName(2), iPAddress(7)
    private static final int ALT_NAME_DNS = 2;
    /**
     * Integer tags that `getSubjectAlternativeNames` puts in the first element of each two-element
     * entry list.
     */
    private static final int ALT_NAME_IP = 7;
    
    /**
     * Selects the matching rule in `matchesHost`. Because the constructor is private, only
     * `TYPE_STRICT` and `TYPE_WILDCARD` ever reach this field.
     */
    private final byte type;
    
    private HostnameChecker(byte type) {
        this.type = type;
    }
    
    /**
     * Instances hold nothing but the final type, so `forType` hands out these two shared objects
     * instead of creating new ones.
     */
    private final static HostnameChecker STRICT = new HostnameChecker(TYPE_STRICT);
    private final static HostnameChecker WILDCARD = new HostnameChecker(TYPE_WILDCARD);
    
    public static HostnameChecker forType(byte type) {
        if (type == TYPE_STRICT) {
            return STRICT;
        }
        if (type == TYPE_WILDCARD) {
            return WILDCARD;
        }
        // Any byte other than the two type constants is rejected, with the offending value
        // appended to the message.
        throw new IllegalArgumentException(STRINGS[0] + type);
    }
    
    public void verify(String host, X509Certificate cert) throws CertificateException {
        // IP literals never fall back to the common name; only iPAddress alternative names can
        // satisfy them.
        if (isIpAddress(host)) {
            matchIpSubjectAltName(host, cert);
        } else {
            verifyDnsName(host, cert);
        }
    }
    
    /**
     * Check if the name matches the Kerberos principal 
     */
    public static boolean kerberosMatches(String name, KerberosPrincipal principal) {
        String realHostname = kerberosHostName(principal);
        return name.equalsIgnoreCase(realHostname);
    }
    
    /**
     * Get host name from the Kerberos principal 
     */
    public static String kerberosHostName(KerberosPrincipal principal) {
        if (principal == null) {
            return null;
        }
        String name = principal.getName();
        try {
            // The name is parsed as a service-host principal, whose second component is the host.
            // Parse failures are swallowed below, so a malformed name yields null rather than an
            // exception.
            PrincipalName principalName = new PrincipalName(name, PrincipalName.KRB_NT_SRV_HST);
            String[] names = principalName.getNameStrings();
            // A principal with a single component carries no host, so it also falls through to
            // null.
            if (names.length >= 2) {
                return names[1];
            }
        } catch (Exception ex) {
            // ignore
        }
        return null;
    }
    
    //----------------- IP Check.
    
    private static boolean isIpAddress(String name) {
        return IPAddressUtil.isIPv4LiteralAddress(name) || IPAddressUtil.isIPv6LiteralAddress(name);
    }
    
    private static void matchIpSubjectAltName(String ipAddress, X509Certificate cert) throws CertificateException {
        Collection subjectAltNames = cert.getSubjectAlternativeNames();
        // A certificate with no subject alternative names cannot match an IP literal at all, so it
        // fails immediately.
        if (subjectAltNames == null) {
            throw new CertificateException(STRINGS[1]);
        }
        
        Iterator iter = subjectAltNames.iterator();
        while (iter.hasNext()) {
            List entry = (List)iter.next();
            
            int type = ((Integer)entry.get(0)).intValue();
            if (type == ALT_NAME_IP) {
                String altName = (String)entry.get(1);
                // Comparison is textual and ignores case only, so each character of the address
                // must appear as written in the certificate.
                if (ipAddress.equalsIgnoreCase(altName)) {
                    return;
                }
            }
        }
        
        // Reached only after every entry has been checked and none of the iPAddress entries
        // matched.
        throw new CertificateException(STRINGS[3] + ipAddress + STRINGS[2]);
    }
    
    private void verifyDnsName(String host, X509Certificate cert) throws CertificateException {
        boolean hasDnsAltName = false;        
        Collection subjectAltNames = cert.getSubjectAlternativeNames();
        if (subjectAltNames != null) {
            Iterator iter = subjectAltNames.iterator();
            while (iter.hasNext()) {
                List entry = (List)iter.next();
                
                int type = ((Integer)entry.get(0)).intValue();   // dNSName(2), iPAddress(7)
                if (type == ALT_NAME_DNS) {
                    // Recorded even when the name does not match, because the presence of any
                    // dNSName entry disables the common-name fallback below.
                    hasDnsAltName = true;
                    String dnsName = (String)entry.get(1);
                    if (matchesHost(host, dnsName)) {
                        return;
                    }
                }
            }
            // For example, a certificate whose only dNSName entry fails to match is rejected here
            // even if its common name would match.
            if (hasDnsAltName) {
                throw new CertificateException(STRINGS[5] + host + STRINGS[4]);
            }
        }
        // Last ditch. subject commonName check.
        X500Name xname = getSubjectX500Name(cert);
        // Only the most specific common-name attribute is tested, so earlier common names in the
        // subject are ignored.
        DerValue name = xname.findMostSpecificAttribute(X500Name.commonName_oid);
        if (name != null) {
            try {
                String cname = name.getAsString();
                if (matchesHost(host, cname)) {
                    return;
                }
            } catch (IOException ioe) {
                // Pass through.
            }
        }
        
        throw new CertificateException(STRINGS[6] + host + STRINGS[2]);
    }
    
    /**
     * Returns the subject as a X500Name.
     */
    public static X500Name getSubjectX500Name(X509Certificate cert) throws CertificateParsingException {
        try {
            Principal subjectDN = cert.getSubjectDN();
            // Reuses the subject when the provider already returns the library's own name type;
            // otherwise the subject is re-parsed from its encoded DER form.
            if (subjectDN instanceof X500Name) {
                return (X500Name)subjectDN;
            } else {
                X500Principal subjectX500 = cert.getSubjectX500Principal();
                return new X500Name(subjectX500.getEncoded());
            }
        } catch (IOException e) {
            // Wraps the parsing failure so callers see a certificate exception that keeps the
            // original IOException as its cause.
            throw (CertificateParsingException)new CertificateParsingException().initCause(e);
        }
    }    
    
    /**
     * Checks if two names match, using the matching rule of this checker's type.
     * @param expectedName   The host name being checked.
     * @param altName        The name from the certificate, which may 
     *                       be a pattern.
     */
    private boolean matchesHost(String expectedName, String altName) {
        if (this.type == TYPE_STRICT) {
            return matchStrict(expectedName, altName);
        } else if (this.type == TYPE_WILDCARD) {
            return matchWildcard(expectedName, altName);
        }
        // Unreachable for instances built through `forType`, since `type` can only be one of the
        // two constants above.
        return false;
    }
    
    private static boolean matchStrict(String expectedName, String altName) {
        expectedName = expectedName.toLowerCase();
        altName = altName.toLowerCase();
        // Both names are split with the same delimiter. Unequal token counts fail at once, so a
        // pattern token never covers more than one host token.
        StringTokenizer expectedTokens = new StringTokenizer(expectedName, "");
        StringTokenizer patternTokens = new StringTokenizer(altName, "");
        if (expectedTokens.countTokens() != patternTokens.countTokens()) {
            return false;
        }
        while (expectedTokens.hasMoreTokens()) {
            String expectedToken = expectedTokens.nextToken();
            String patternToken = patternTokens.nextToken();
            if (!matchSegments(expectedToken, patternToken)) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean matchWildcard(String expectedName, String altName) {
        expectedName = expectedName.toLowerCase();
        altName = altName.toLowerCase();
        
        // Only the first segment of each name goes through `matchSegments`; the remainders from
        // the split point onward must be exactly equal.
        int altNameSplit = altName.indexOf("");
        int expectedNameSplit = expectedName.indexOf("");
        if (altNameSplit == -1) {
            // With no split point, the whole name counts as the first segment and the remainder is
            // empty.
            altNameSplit = altName.length();
        }
        if (expectedNameSplit == -1) {
            expectedNameSplit = expectedName.length();
        }
        boolean stringMatched = matchSegments(expectedName.substring(0, expectedNameSplit), altName.substring(0, altNameSplit));
        if (stringMatched) {
            return altName.substring(altNameSplit).equals(expectedName.substring(expectedNameSplit));
        } else {
            return false;
        }
    }
    
    /**
     * Matches with one of the Subject Alternate names patterns.
     * @param expectedName     The host name.
     * @param altName          The pattern.
     */
    private static boolean matchSegments(String expectedName, String altName) {
        // A pattern without the marker must equal the name exactly.
        int index = altName.indexOf("");
        if (index == -1) {
            return expectedName.equals(altName);
        }
        boolean matchedStart = true;
        String prefix;
        // The pattern is cut at each marker. Every piece before a marker must be found in the name
        // in order, and the first piece must sit at position 0.
        String suffix = altName;
        while (index != -1) {
            prefix = suffix.substring(0, index);
            suffix = suffix.substring(index + 1);
            index = expectedName.indexOf(prefix);
            // The first segment has to match at the start of the name.
            if (index == -1) {
                return false;
            }
            if (matchedStart && index != 0) {
                return false;
            }
            // Consumes the name up to the end of the matched piece, so later pieces are searched
            // only after it.
            expectedName = expectedName.substring(index + prefix.length());
            matchedStart = false;  // Set matched to false.
            index = suffix.indexOf("");
            // Do an endsWith if this is the last segment.
            if (index == -1) {
                // The final piece is anchored to the end of the remaining name rather than
                // searched for.
                return expectedName.endsWith(suffix);
            }
        }
        return expectedName.endsWith(suffix);
    }
    
    // Messages are stored XOR-encoded with a five-value key.
    private static String decode(String encoded) {
        // Each character is XORed with a key picked by its index modulo 5. For example, index 7
        // gives 7 % 5 = 2 and is XORed with 89, the same as index 2.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded messages share a single String instance.
        return new String(chars).intern();
    }
    
    /**
     * Decoded once when the class is initialised. Indices 3/2 bracket the IP address in one error
     * message, 5/4 and 6/2 bracket the host name in others, and 0 and 1 are used on their own.
     */
    private static final String[] STRINGS = new String[] {
        decode(""), //0
        decode(""), //1
        decode(""), //2
        decode(""), //3
        decode(""), //4
        decode(""), //5
        decode(""), //6
    };
}
