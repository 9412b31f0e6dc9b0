/*
 * Tests RecordOutputStream's path from buffered message bytes to a written record: write, encrypt
 * with a RecordMac, encodePayload with a BulkCipher, then writeTo. Handshake bytes are also copied
 * to the RecordTransport. It also checks that fillBuffers spreads one record over several
 * ByteBuffers and refuses when they are too small. Finally, it checks that a first ClientHello is
 * rewritten in SSLv2 hello form once the minimum version is SSL20_HELLO.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.TestCiphers.aes;
import static com.ibm.jsse2.TestCiphers.assertPayload;
import static com.ibm.jsse2.TestCiphers.mac;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class RecordOutputStreamTest {
    private static final byte[] SERVER_HELLO_DONE = { 14, 0, 0, 0 };

    @Test
    public void writesMacedEncryptedHandshakeRecord() throws Exception {
        final RecordOutputStream record = new RecordOutputStream((byte) 22);
        final RecordTransport transport = new RecordTransport();
        record.setTransport(transport);
        record.write(SERVER_HELLO_DONE);
        // hasHandshakeType checks the buffered message's type byte, which is 14 here and not 1.
        assertTrue(record.hasHandshakeType((byte) 14));
        assertFalse(record.hasHandshakeType((byte) 1));
        record.encrypt(mac());
        record.encodePayload(aes(ProtocolVersion.TLS10, true));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        record.writeTo(out);

        final byte[] bytes = out.toByteArray();
        // 4 handshake bytes plus MAC and padding give two AES blocks, 32; with the 5-byte header
        // the record is 37 bytes.
        assertArrayEquals(new byte[] { 22, 3, 1, 0, 32 }, Arrays.copyOf(bytes, 5));
        assertEquals(37, bytes.length);
        assertPayload((byte) 22, SERVER_HELLO_DONE, Arrays.copyOfRange(bytes, 5, bytes.length));
        assertArrayEquals(SERVER_HELLO_DONE, transport.toByteArray());
        // writeTo leaves the stream with nothing buffered.
        assertTrue(record.isEmpty());
    }

    @Test
    public void fillsBuffersOrRefusesWhenTooSmall() throws Exception {
        final RecordOutputStream alert = new RecordOutputStream((byte) 21);
        alert.write(new byte[] { 2, 40 });
        final ByteBuffer first = ByteBuffer.allocate(4);
        final ByteBuffer second = ByteBuffer.allocate(16);
        // The alert {2, 40} makes a 7-byte record: the first buffer takes the first 4 header
        // bytes, and the second takes the length's low byte and the body.
        assertEquals(7, alert.fillBuffers(new ByteBuffer[] { first, second }));
        assertArrayEquals(new byte[] { 21, 3, 1, 0 }, first.array());
        // The test expects the buffers left ready to read: second has limit 3 from position 0.
        assertEquals(3, second.remaining());
        assertArrayEquals(new byte[] { 2, 2, 40 }, Arrays.copyOf(second.array(), 3));

        alert.write(new byte[] { 2, 40 });
        try {
            // 7 bytes cannot fit in 6, and the overflow comes back as an IOException wrapping
            // BufferOverflowException.
            alert.fillBuffers(new ByteBuffer[] { ByteBuffer.allocate(6) });
            fail("filled");
        } catch (final IOException e) {
            assertTrue(e.getCause() instanceof BufferOverflowException);
        }
    }

    @Test
    public void sendsFirstClientHelloAsSslv2Hello() throws Exception {
        final byte[] random = new byte[32];
        Arrays.fill(random, (byte) 7);
        final ByteArrayOutputStream hello = new ByteArrayOutputStream();
        // Handshake type 1 and version 3.1; body length 45 = version 2 + random 32 + session id
        // length 1 + suite list length 2 + suites 6 + compression 2.
        hello.write(new byte[] { 1, 0, 0, 45, 3, 1 });
        hello.write(random);
        // no session id; suites RSA_WITH_RC4_128_MD5, RSA_WITH_3DES_EDE_CBC_SHA, RSA_WITH_AES_128_CBC_SHA
        hello.write(new byte[] { 0, 0, 6, 0, 4, 0, 10, 0, 47, 1, 0 });

        final RecordOutputStream record = new RecordOutputStream((byte) 22);
        final RecordTransport transport = new RecordTransport();
        record.setTransport(transport);
        record.setMinimumVersion(ProtocolVersion.SSL20_HELLO);
        record.write(hello.toByteArray());
        record.encrypt(RecordMac.NULL);
        record.encodePayload(BulkCipher.nullCipher);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        record.writeTo(out);

        final byte[] v2 = out.toByteArray();
        final ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The 2-byte header sets the high bit over length 56, followed by type 1, version 3.1,
        // spec length 15, session id length 0 and challenge length 32.
        expected.write(new byte[] { (byte) 0x80, 56, 1, 3, 1, 0, 15, 0, 0, 0, 32 });
        // Five 3-byte entries: each v3 suite with a zero first byte, plus one extra entry after
        // each of the first two.
        expected.write(new byte[] { 0, 0, 4, 1, 0, (byte) 0x80, 0, 0, 10, 7, 0, (byte) 0xc0, 0, 0, 47 });
        // The whole 32-byte random becomes the challenge: 9 + 15 + 32 = 56.
        expected.write(random);
        assertArrayEquals(expected.toByteArray(), v2);
        // The transport receives the SSLv2 message without its 2-byte header.
        assertArrayEquals(Arrays.copyOfRange(v2, 2, v2.length), transport.toByteArray());
    }
}
