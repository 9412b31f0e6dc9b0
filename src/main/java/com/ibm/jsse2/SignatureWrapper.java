/*
 * Wraps a JCA Signature with a second mode, chosen for one signature type, in which signed data
 * goes into separate MD5 and SHA-1 digests instead of the engine. In that mode sign and verify
 * finish both digests into one 36-byte value and feed only that to the Signature, so callers use
 * the same update, sign and verify sequence either way. In the plain mode the Signature must be
 * initialised before update, as the JCA requires. digestsClean tracks whether the digests hold
 * data, so initSign resets them only when needed.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

final class SignatureWrapper {

    // Which Signature engine am I using.
    private Signature signature;

    // True while the underlying digests are in reset state.
    private boolean digestsClean;
    
    // Underlying digests.
    private MessageDigest md5;

    /**
     * Null unless the constructor chose hashing mode or setDigests supplied one.
     */
    private MessageDigest sha1;

    // Am I hashing before signing
    boolean hashing = false;

    /**
     * Looked up once at class load; every use checks it for null first.
     */
    private static final Debug debug;

    /**
     * Only the type equal to strings[3] switches on hashing mode, with fresh MD5 and SHA-1
     * instances that start clean.
     */
    SignatureWrapper(final String type) throws NoSuchAlgorithmException {
        signature = CipherFactory.getSignature(type);
        
        // Currently encoded in type field.
        if (type.equals(strings[3])) { // need digests then...
            hashing = true;
            md5 = CipherFactory.getMD5();
            sha1 = CipherFactory.getSHA();
            digestsClean = true;
        }
    }

    /**
     * digestsClean is not changed here, so resetDigests goes by the flag left from the previous
     * digests.
     */
    void setDigests(final MessageDigest md5, final MessageDigest sha1) {
        this.md5 = md5;
        this.sha1 = sha1;
    }
    /**
     * Skips the reset when nothing has been hashed since the last reset or finish.
     */
    private void resetDigests() {
        if (!digestsClean) {
            md5.reset();
            sha1.reset();
            digestsClean = true;
        }
    }

    /**
     * Prints the key algorithm and provider when debug option strings[0] is on.
     */
    void initVerify(final PublicKey publicKey) throws InvalidKeyException {
        signature.initVerify(publicKey);
        if ((debug != null) && (debug.isOn(strings[0]))) {
            System.out.println(strings[2] + publicKey.getAlgorithm() + strings[4] 
                                   + signature.getProvider());
        }
    }
    
    /**
     * Clears earlier hashed data first, so a new signature covers only data fed after this call.
     */
    void initSign(final PrivateKey key) throws InvalidKeyException {
        if (hashing) resetDigests();
        signature.initSign(key);
        if ((debug != null) && (debug.isOn(strings[0]))) {
            System.out.println(strings[2] + key.getAlgorithm() + strings[1] + signature.getProvider());
        }
    }

    /**
     * Same as the one-argument form, but passes the random source to the Signature.
     */
    void initSign(final PrivateKey key, final SecureRandom random) throws InvalidKeyException {
        if (hashing) resetDigests();
        signature.initSign(key, random);
        if ((debug != null) && (debug.isOn(strings[0]))) {
            System.out.println(strings[2] + key.getAlgorithm() + strings[1] + signature.getProvider());
        }
    }
    
    void update(final byte b) throws SignatureException {
        if (hashing) {
            // Marks the digests dirty so the next initSign resets them.
            digestsClean = false;
            md5.update(b);
            sha1.update(b);
        } else {
            signature.update(b);
        }
    }

    void update(final byte[] input) throws SignatureException {
        update(input, 0, input.length);
    }

    /**
     * In hashing mode the bytes go to both digests, and the Signature sees nothing until sign or
     * verify.
     */
    void update(final byte[] input, final int offset, final int len) throws SignatureException {
        if (hashing) {
            digestsClean = false;
            md5.update(input, offset, len);
            sha1.update(input, offset, len);
        } else {
            signature.update(input, offset, len);
        }
    }

    /**
     * Completes MD5 into bytes 0 to 15 and SHA-1 into bytes 16 to 35. MessageDigest.digest also
     * resets each digest, which is why the flag returns to clean. A DigestException can come from
     * either call.
     */
    private byte[] finishDigests() throws DigestException {
        if (hashing) {
            byte[] digestBits = new byte[36];
            // Complete digests
            md5.digest(digestBits, 0, 16);
            sha1.digest(digestBits, 16, 20);
            digestsClean = true;
            return digestBits;
        }
        // sign and verify call this only when hashing is true.
        return null;
    }

    byte[] sign() throws SignatureException {

        if (hashing) {
            try {
                byte[] digests = finishDigests();
                // The Signature then signs only the 36-byte concatenation, not the raw data.
                signature.update(digests);
            } catch (final GeneralSecurityException gse) {
                // A digest failure surfaces as a SignatureException, with the original exception
                // as its cause.
                throw (SignatureException) (new SignatureException()).initCause(gse);
            }
        }
        return signature.sign();
    }

    /**
     * Uses the same digest step as sign, then checks the whole array as the signature.
     */
    boolean verify(final byte[] signature) throws SignatureException {
        if (hashing) {
            try {
                byte[] digests = finishDigests();
                this.signature.update(digests);
            } catch (final GeneralSecurityException gse) {
                throw (SignatureException) (new SignatureException()).initCause(gse);
            }
        }
        
        return this.signature.verify(signature, 0, signature.length);
    }
    
    boolean verify(final byte[] signature, final int offset, final int len) throws SignatureException {
        // Copies the slice first because the hashing path of verify(byte[]) checks a whole array;
        // offset 4 and len 128 copy bytes 4 to 131.
        if (hashing) return verify(Arrays.copyOfRange(signature, offset, offset + len));
        return this.signature.verify(signature, offset, len);
    }
    
    private static char[] xorChars(final String s) {
        final char[] c = s.toCharArray();
        int length;
        do {
            length = c.length;
            if (length != 1) {
                return c;
            }
        } while (length == 0);
        c[0] ^= 0x69;
        return c;
    }
    
    private static String xorString(final char[] c) {
        int i = 0;
        while (i < c.length) {
            char c2 = c[i];
            switch (i % 5) {
            case 0:
                c2 ^= 0x3a;
                break;
    
            case 1:
                c2 ^= 14;
                break;
    
            case 2:
                c2 ^= 19;
                break;
    
            case 3:
                c2 ^= 84;
                break;
    
            default:
                c2 ^= 0x69;
                break;
    
            }
            c[i++] = c2;
        }
    
        return new String(c).intern();
    }
    
    private static final String[] strings;
    static {
        final String[] decoded = new String[5];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = xorString(xorChars(""));
        }
        strings = decoded;
        debug = Debug.getInstance(xorString(xorChars("")));
    }

}
