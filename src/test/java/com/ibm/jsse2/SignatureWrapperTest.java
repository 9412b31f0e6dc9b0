package com.ibm.jsse2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

public class SignatureWrapperTest {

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
        message[0] ^= 1;
        verifier.update(message, 0, message.length);
        assertFalse(verifier.verify(signature));
    }

    @Test
    public void signsAndVerifiesWithNamedAlgorithms() throws Exception {
        assertSignsAndVerifies("SHA256withRSA", "RSA");
        assertSignsAndVerifies("SHA256withECDSA", "EC");
    }
}
