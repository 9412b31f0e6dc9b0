/*
 * Tests SignatureWrapper by signing a short message with a fresh key pair and checking it with a
 * second wrapper of the same type. The tests call init first, then update, then sign or verify.
 * The second test builds an MD5+SHA1 RSA wrapper from a NONEwithRSA wrapper that has hashing set
 * and two digests. It then checks that verify can read a signature that sits at an offset inside a
 * larger array.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import org.junit.Test;

public class SignatureWrapperTest {

    /**
     * Round trip for a named signature type: a fresh key pair of the given key algorithm, one
     * wrapper to sign and a separate wrapper to verify.
     */
    private static void assertSignsAndVerifies(final String type, final String keyAlgorithm) throws Exception {
        final KeyPair keys = KeyPairGenerator.getInstance(keyAlgorithm).generateKeyPair();
        final byte[] message = "handshake parameters".getBytes();
        final SignatureWrapper signer = new SignatureWrapper(type);
        signer.initSign(keys.getPrivate());
        signer.update(message);
        final byte[] signature = signer.sign();

        final SignatureWrapper verifier = new SignatureWrapper(type);
        verifier.initVerify(keys.getPublic());
        verifier.update(message);
        assertTrue(verifier.verify(signature));
        // Flipping the low bit of the first byte changes the message, so the same signature must
        // now fail. The test relies on verify leaving the verifier ready for new data, as
        // java.security.Signature does, and it feeds the changed bytes through the
        // offset-and-length update.
        message[0] ^= 1;
        verifier.update(message, 0, message.length);
        assertFalse(verifier.verify(signature));
    }

    @Test
    public void signsAndVerifiesWithNamedAlgorithms() throws Exception {
        assertSignsAndVerifies("SHA256withRSA", "RSA");
        assertSignsAndVerifies("SHA256withECDSA", "EC");
    }

    /** The MD5+SHA1 mode's type name is hidden: a raw RSA wrapper that hashes stands for it. */
    private static SignatureWrapper md5Sha1() throws Exception {
        final SignatureWrapper wrapper = new SignatureWrapper("NONEwithRSA");
        wrapper.hashing = true;
        // Signer and verifier both get MD5 first and then SHA-1, so both sides hash the same way.
        wrapper.setDigests(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
        return wrapper;
    }

    @Test
    public void verifiesHashedSignatureGivenByOffset() throws Exception {
        final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        final byte[] message = "handshake parameters".getBytes();
        final SignatureWrapper signer = md5Sha1();
        signer.initSign(keys.getPrivate());
        signer.update(message);
        final byte[] signature = signer.sign();

        // Two leading zero bytes put the signature at offset 2 of a longer array, so the
        // three-argument verify has to use the offset and the length rather than the whole array.
        final byte[] framed = new byte[signature.length + 2];
        System.arraycopy(signature, 0, framed, 2, signature.length);
        final SignatureWrapper verifier = md5Sha1();
        verifier.initVerify(keys.getPublic());
        verifier.update(message);
        assertTrue(verifier.verify(framed, 2, signature.length));
    }
}
