/*
 * Tests EngineRecordOutputStream, which queues each sent record on the engine's EngineWriter
 * instead of writing it to a stream. It also tests fillAppRecord, which takes application bytes
 * from a TransferArgs and writes one MACed, encrypted record into its network buffer. The expected
 * bytes are a 5-byte header (type, version 3.1 and a 16-bit length) followed by the body.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.TestCiphers.aes;
import static com.ibm.jsse2.TestCiphers.assertPayload;
import static com.ibm.jsse2.TestCiphers.mac;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class EngineRecordOutputStreamTest {

    private static byte[] bytes(final ByteBuffer bb) {
        final byte[] b = new byte[bb.remaining()];
        bb.get(b);
        return b;
    }

    @Test
    public void queuesAlertAndHandshakeRecordsOnTheEngineWriter() throws Exception {
        final EngineImpl engine = new EngineImpl();
        final BulkCipher none = BulkCipher.nullCipher;
        final EngineRecordOutputStream alert = new EngineRecordOutputStream((byte) 21, engine);
        alert.write(new byte[] { 1, 0 });
        alert.sendRecord(RecordMac.NULL, none);

        final EngineRecordOutputStream handshake = new EngineRecordOutputStream((byte) 22, engine);
        final RecordTransport transport = new RecordTransport();
        handshake.setTransport(transport);
        handshake.write(new byte[] { 14, 0, 0, 0 });
        handshake.sendRecord(RecordMac.NULL, none);

        // Records come out in send order, the 2-byte alert first.
        assertArrayEquals(new byte[] { 21, 3, 1, 0, 2, 1, 0 }, bytes(engine.writer.poll()));
        assertArrayEquals(new byte[] { 22, 3, 1, 0, 4, 14, 0, 0, 0 }, bytes(engine.writer.poll()));
        assertNull(engine.writer.poll());
        // Only the handshake stream has a transport, and it gets the handshake body without the
        // record header.
        assertArrayEquals(new byte[] { 14, 0, 0, 0 }, transport.toByteArray());

        // deferFlush sets a flag that flush clears.
        handshake.deferFlush();
        assertTrue(handshake.isFlushDeferred());
        handshake.flush();
        assertFalse(handshake.isFlushDeferred());
    }

    @Test
    public void fillsApplicationRecordIntoNetworkBuffer() throws Exception {
        final byte[] data = "application data".getBytes();
        final ByteBuffer[] sources = { ByteBuffer.wrap(data, 0, 5), ByteBuffer.wrap(data, 5, data.length - 5) };
        final TransferArgs args = new TransferArgs(sources, ByteBuffer.allocate(128));
        final EngineRecordOutputStream app = new EngineRecordOutputStream((byte) 23, new EngineImpl());

        app.fillAppRecord(args, RecordMac.NULL, BulkCipher.nullCipher);
        // With RecordMac.NULL and the null cipher, the test expects nothing written to the network
        // buffer.
        assertEquals(0, args.outBuffer.position());

        app.fillAppRecord(args, mac(), aes(ProtocolVersion.TLS10, true));
        // The 16 application bytes are drawn from both sources, 5 and then 11, leaving none.
        assertEquals(0, args.remaining());
        args.outBuffer.flip();
        final byte[] record = bytes(args.outBuffer);
        // 16 data bytes plus MAC and padding fill three AES blocks, 48; the whole record is the
        // 5-byte header plus 48, which is 53.
        assertArrayEquals(new byte[] { 23, 3, 1, 0, 48 }, Arrays.copyOf(record, 5));
        assertEquals(53, record.length);
        assertPayload((byte) 23, data, Arrays.copyOfRange(record, 5, record.length));
    }
}
