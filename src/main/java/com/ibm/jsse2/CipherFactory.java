/*
 * Static lookups that return a new JCE Cipher, Signature or MessageDigest from the installed
 * providers on each call. CipherSuite uses getCipher to test whether a suite's bulk cipher is
 * available.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Gets the JCE's ciphers, signatures and digests.
 */
final class CipherFactory {

    private CipherFactory() {
    }

    /**
     * The Cipher comes back uninitialized; a transformation that no provider has throws
     * NoSuchAlgorithmException or NoSuchPaddingException.
     */
    static Cipher getCipher(final String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    static Signature getSignature(final String algorithm) throws NoSuchAlgorithmException {
        return Signature.getInstance(algorithm);
    }

    static MessageDigest getMD5() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5");
    }

    static MessageDigest getSHA() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1");
    }
}
