package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bulk ciphers and record MACs of the record tests, both ends of each.
 */
final class TestCiphers {
    static final CipherSuites.CipherSuite AES = new CipherSuites.CipherSuite("AES_128_CBC", "AES/CBC/NoPadding");
    static final byte[] KEY = "0123456789abcdef".getBytes();

    private TestCiphers() {
    }

    static BulkCipher aes(final ProtocolVersion version, final boolean encrypt) throws Exception {
        return BulkCipher.getInstance(version, AES, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]),
                encrypt);
    }

    static RecordMac mac() throws Exception {
        return new RecordMac(ProtocolVersion.TLS10, "HmacSHA1", new SecretKeySpec(KEY, "HmacSHA1"));
    }

    /** Decrypts a record's payload and checks that it holds the data and its MAC. */
    static void assertPayload(final byte type, final byte[] data, final byte[] payload) throws Exception {
        final int len = aes(ProtocolVersion.TLS10, false).decrypt(payload, 0, payload.length);
        assertArrayEquals(data, Arrays.copyOf(payload, data.length));
        final byte[] expectedMac = mac().compute(type, data, 0, data.length);
        assertArrayEquals(expectedMac, Arrays.copyOfRange(payload, data.length, len));
    }
}
