/*
 * Tests BulkCipher round trips for AES from TestCiphers, a stream cipher and the null cipher. It
 * also tests that a suite whose cipher the JCE lacks is refused, and it tests the padding checks.
 * The padding tests build records directly with AES/CBC/NoPadding, so the padding bytes are
 * exactly the ones chosen. They then expect BadPaddingException from both the array and the
 * ByteBuffer decrypt paths.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.TestCiphers.aes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class BulkCipherTest {
    private static final byte[] DATA = "twenty bytes of data".getBytes();

    @Test
    public void blockCipherPadsEncryptsAndDecryptsBack() throws Exception {
        final BulkCipher encrypter = aes(ProtocolVersion.TLS10, true);
        final BulkCipher decrypter = aes(ProtocolVersion.TLS10, false);
        // 20 data bytes plus the pad-length byte need 21, which rounds up to two 16-byte blocks,
        // 32; an aligned 16 still gets a full padding block, also 32.
        assertEquals(32, encrypter.paddedLength(DATA.length));
        assertEquals(32, encrypter.paddedLength(16));

        final byte[] buf = Arrays.copyOf(DATA, 64);
        // encrypt returns the ciphertext length and decrypt the plaintext length after padding is
        // removed, both working in place.
        assertEquals(32, encrypter.encrypt(buf, 0, DATA.length));
        assertEquals(DATA.length, decrypter.decrypt(buf, 0, 32));
        assertArrayEquals(DATA, Arrays.copyOf(buf, DATA.length));

        final ByteBuffer bb = ByteBuffer.allocate(64).put(DATA);
        bb.flip();
        assertEquals(32, encrypter.encrypt(bb));
        // The flips rely on encrypt and decrypt leaving the position at the end of their output,
        // 32 after encrypt and 20 after decrypt.
        bb.flip();
        assertEquals(DATA.length, decrypter.decrypt(bb));
        bb.flip();
        assertArrayEquals(DATA, Arrays.copyOf(bb.array(), bb.remaining()));
    }

    @Test
    public void streamAndNullCiphersKeepTheLength() throws Exception {
        final CipherSuites.CipherSuite rc4 = new CipherSuites.CipherSuite("RC4_128", "ARCFOUR");
        final SecretKeySpec key = new SecretKeySpec(new byte[16], "ARCFOUR");
        final BulkCipher encrypter = BulkCipher.getInstance(ProtocolVersion.TLS10, rc4, key, null, true);
        final byte[] buf = DATA.clone();
        assertEquals(DATA.length, encrypter.encrypt(buf, 0, buf.length));
        // A stream cipher adds no padding, so the length stays 20.
        assertEquals(DATA.length, encrypter.paddedLength(DATA.length));
        BulkCipher.getInstance(ProtocolVersion.TLS10, rc4, key, null, false).decrypt(buf, 0, buf.length);
        assertArrayEquals(DATA, buf);

        // The null suite takes no key and leaves the bytes unchanged.
        final BulkCipher none = BulkCipher.getInstance(ProtocolVersion.TLS10, CipherSuites.NULL_CIPHER, null, null, true);
        assertEquals(DATA.length, none.encrypt(buf, 0, buf.length));
        assertArrayEquals(DATA, buf);
    }

    @Test(expected = NoSuchAlgorithmException.class)
    public void refusesUnsupportedSuite() throws Exception {
        final CipherSuites.CipherSuite missing = new CipherSuites.CipherSuite("NONE", "NoSuchCipher/CBC/NoPadding");
        // The suite's supported flag is false because the JCE has no such cipher, and getInstance
        // refuses it.
        BulkCipher.getInstance(ProtocolVersion.TLS10, missing, null, null, true);
    }

    /** AES blocks whose last byte is padLen and whose other bytes are fill, encrypted. */
    private static byte[] record(final int blocks, final int fill, final int padLen) throws Exception {
        // 16 bytes per block; the final byte is the claimed padding length.
        final byte[] plain = new byte[16 * blocks];
        Arrays.fill(plain, (byte) fill);
        plain[plain.length - 1] = (byte) padLen;
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TestCiphers.KEY, "AES"),
                new IvParameterSpec(new byte[16]));
        return cipher.doFinal(plain);
    }

    private static void assertBadPadding(final ProtocolVersion version, final byte[] record) throws Exception {
        try {
            aes(version, false).decrypt(record, 0, record.length);
            fail("padding accepted");
        } catch (final BadPaddingException e) {
            // refused
        }
        try {
            aes(version, false).decrypt(ByteBuffer.wrap(record.clone()));
            fail("padding accepted");
        } catch (final BadPaddingException e) {
            // refused
        }
    }

    @Test
    public void checksPaddingByTheVersionRule() throws Exception {
        // TLS: every padding byte must equal the padding length.
        assertBadPadding(ProtocolVersion.TLS10, record(1, 9, 3));
        // A pad length of 16 in a 16-byte record needs 17 bytes with its length byte, more than
        // the record holds.
        assertBadPadding(ProtocolVersion.TLS10, record(1, 16, 16));
        // Below TLS only the length is checked.
        final ProtocolVersion older = ProtocolVersion.SSL20_HELLO;
        // 16 bytes minus 3 padding bytes minus the length byte leaves 12, even though the fill
        // bytes are 9, not 3.
        assertEquals(12, aes(older, false).decrypt(record(1, 9, 3), 0, 16));
        assertEquals(12, aes(older, false).decrypt(ByteBuffer.wrap(record(1, 9, 3))));
        // 16 + 1 exceeds the 16-byte record.
        assertBadPadding(older, record(1, 0, 16));
        // 17 + 1 = 18 fits in 32 bytes, so this refusal comes from the padding length reaching the
        // 16-byte block size.
        assertBadPadding(older, record(2, 17, 17));
    }
}
