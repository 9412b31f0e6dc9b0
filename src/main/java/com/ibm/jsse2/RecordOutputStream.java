package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

class RecordOutputStream extends ByteArrayOutputStream implements SSLRecord {

    private RecordTransport transport;

    ProtocolVersion version = ProtocolVersion.DEFAULT;
    private ProtocolVersion helloVersion = ProtocolVersion.DEFAULT_HELLO;

    private boolean firstMessage = true;
    private final byte contentType;
    private static int[] v2CipherFirstBytes;
    private static int[] v2CipherLastBytes;
    
    RecordOutputStream(final byte contentType) {
        this(contentType, maxLengthFor(contentType));
    }
    
    private static int maxLengthFor(final byte contentType) {
        // Change cipher spec and alert records need far less room.
        if (contentType != 20 && contentType != 21) {
            return 16665;
        }
        return 283;
    }

    RecordOutputStream(final byte contentType, final int length) {
        super(length); // length is max we'll need in this record
        count = 5;
        this.contentType = contentType;
        flushedCount = count;
    }

    synchronized void setVersion(final ProtocolVersion protocolVersion) {
        version = protocolVersion;
    }
    
    synchronized void setMinimumVersion(final ProtocolVersion protocolVersion) {
        helloVersion = protocolVersion;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        count = 5; // We always write this header later.  Make room for it.
        flushedCount = count; // Won't flush headers
    }

    void setTransport(final RecordTransport transport) {
        // Only handshake records are associated with a transport.
        assert (contentType == 22);
        this.transport = transport;
    }

    private int flushedCount; // number so far already flushed

    void flushRecord() {
        final int remaining = count - flushedCount;
        if (remaining > 0) {
            writeToTransport(buf, flushedCount, remaining);
            flushedCount = count; // Updated number of bytes flushed so far.
        }
    }

    /**
     * Hands the bytes not yet flushed to the transport.
     * 
     * @param bArray - buffer to flush.
     * @param offset - offset in bArray to flush from
     * @param remaining - how many bytes to flush.
     */
    private void writeToTransport(final byte[] bArray, final int offset, final int remaining) {
        if ((debug != null) && (debug.isOn(strings[7]))) {
            try {
                final HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(strings[6] + remaining);
                final ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                encoder.encodeBuffer(
                        new ByteArrayInputStream(bArray, flushedCount, remaining), tmp);
                System.out.println(tmp.toString(strings[8]));
            } catch (final IOException ioException1) {
                // Eat.
            }
        }
        transport.write(bArray, flushedCount, remaining);
        flushedCount = count; // Updated number of bytes flushed so far.
    }
    
    /**
     * Returns true if the buffered data, once MACed and padded, would not fit
     * in limitSize bytes including the header.
     */
    boolean canFit(final int limitSize, final RecordMac handler, final BulkCipher bulkCipher) {
        final int padLen = handler.size();
        final int actualLen = bulkCipher.paddedLength(count - 5 + padLen);
        return !((actualLen + 5) <= limitSize);
        
    }
    
    boolean isEmpty() { return count == 5; }

    boolean hasHandshakeType(byte handshakeType) {
        if (count <= 5 || contentType != 22) return false;
        return buf[5] == handshakeType;
    }

    /**
     * @param handler
     */
    void encrypt(final RecordMac handler) throws IOException {
        if (contentType == 22) flushRecord();
        if (handler.size() != 0) {
            final byte[] macBytes = handler.compute(contentType, buf, 5, count - 5);
            write(macBytes);
        }
    }

    void encodePayload(final BulkCipher bulkCipher) {
        int length = count - 5;
        length = bulkCipher.encrypt(buf, 5, length);
        count = 5 + length;
    }
    
    final int remainingCapacity() { return 16384 - (count - 5); }
    
    final byte getContentType() { return contentType; }

    public void writeTo(final OutputStream outputStream) throws IOException {
        if (count == 5) return; // No bytes written. Nothing to do.
        final int length = count - 5;
        if (length < 0) throw new SSLException(strings[5] + length);
        
        // Debug first, then send
        if ((debug != null && (debug.isOn(strings[3]) || debug
                .isOn(strings[1])))
                && ((debug != null && debug.isOn(strings[3])) || (getContentType() == 20))) {
            System.out.println(Thread.currentThread().getName()
                    + strings[0]
                    + version
                    + " " + ContentTypes.nameOf(getContentType())
                    + strings[4] + length);
        }
        
        if (firstMessage && needsV2Hello()) {
            final byte[] hello = new byte[length - 4];
            System.arraycopy(buf, 9, hello, 0, hello.length);
            rewriteClientHello(hello);
            transport.reset();
            // Hand the v2 hello to the transport, skipping its 2 byte header.
            flushedCount = 2;
            flushRecord();

            if ((debug != null) && (debug.isOn(strings[3]))) {
                System.out.println(Thread.currentThread().getName()
                        + strings[2]
                        + strings[4] + (count - 2));
            }
        } else {
            buf[0] = contentType;
            buf[1] = version.major;
            buf[2] = version.minor;
            // Length not including the header.
            buf[3] = (byte) (length >> 8);
            buf[4] = (byte) length;
        }
        firstMessage = false;
        
        writeRaw(outputStream, buf, 0, count);
        reset();
        
    }

    int fillBuffers(final ByteBuffer[] dsts) throws IOException {
        
        int written = 0;
        if (count == 5) return 0; // No bytes written. Nothing to do.
        final int length = count - 5;
        if (length < 0) throw new SSLException(strings[5] + length);
        
        // Debug first, then send
        if ((debug != null && (debug.isOn(strings[3]) || debug
                .isOn(strings[1])))
                && ((debug != null && debug.isOn(strings[3])) || (getContentType() == 20))) {
            System.out.println(Thread.currentThread().getName()
                    + strings[0]
                    + version
                    + " " + ContentTypes.nameOf(getContentType())
                    + strings[4] + length);
        }
        
        if (firstMessage && needsV2Hello()) {
            final byte[] hello = new byte[length - 4];
            System.arraycopy(buf, 9, hello, 0, hello.length);
            rewriteClientHello(hello);
            transport.reset();
            // Hand the v2 hello to the transport, skipping its 2 byte header.
            flushedCount = 2;
            flushRecord();

            if ((debug != null) && (debug.isOn(strings[3]))) {
                System.out.println(Thread.currentThread().getName()
                        + strings[2]
                        + strings[4] + (count - 2));
            }
        } else {
            buf[0] = contentType;
            buf[1] = version.major;
            buf[2] = version.minor;
            // Length not including the header.
            buf[3] = (byte) (length >> 8);
            buf[4] = (byte) length;
        }
        firstMessage = false;
        
        int available = 0;
        for (int i = 0; i < dsts.length; i++) {
            available += dsts[i].remaining();
        }
        
        if (available < count) {
            reset();
            throw (IOException) (new IOException())
                    .initCause(new BufferOverflowException());
        }
        final int totalWritten = count;
        int srcIdx = 0;
        written = count;
        for (int i = 0; i < dsts.length; i++) {
            final int remaining = dsts[i].remaining();
            final int currentPos = dsts[i].position();
            if (written > remaining) {
                // Write what we can.
                dsts[i].put(buf, srcIdx, remaining);
                srcIdx += remaining;
                written -= remaining;
            } else if (written > 0) {
                // Write the rest.
                dsts[i].put(buf, srcIdx, written);
                written = 0;
            }
            // Now reset buffers limit so ready for use externally
            dsts[i].limit(dsts[i].position());
            dsts[i].position(currentPos);
        }
        
        reset();
        
        return totalWritten;
    }
    
    void writeRaw(final OutputStream output, final byte[] buffer, final int offset, final int length) throws IOException {
        output.write(buffer, offset, length);
        output.flush();
        if ((debug != null) && (debug.isOn(strings[9]))) {
            try {
                final HexDumpEncoder encoder = new HexDumpEncoder();
                final ByteBuffer bb = ByteBuffer.wrap(buffer, offset, length);
                System.out.println(strings[10] + bb.remaining());
                final ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                encoder.encodeBuffer(bb, tmp);
                System.out.println(tmp.toString(strings[8]));
            } catch (final IOException ioException1) {
                // Eat.
            }
        }
    }
    
    /**
     * True for the first handshake record when it holds a client hello
     * without a session id and an SSLv2 hello is wanted.
     */
    private boolean needsV2Hello() {
        return firstMessage && helloVersion == ProtocolVersion.SSL20_HELLO && contentType == 22
                && buf[5] == 1 && buf[43] == 0;
    }
    
    /**
     * Rewrites the buffered client hello as an SSLv2 style client hello with a
     * two byte header.
     * 
     * @param clientHello
     *                - the client hello body, starting at the client version.
     * @throws SSLException
     *             - emitted in case of encoding error.
     */
    private void rewriteClientHello(final byte[] clientHello) throws SSLException {
        // Skip by the session id length.
        int pos = 34 + (clientHello[34] + 1);

        final int cipher_len = ((((clientHello[pos]) & 0xff) << 8) + (((clientHello[pos + 1]) & 0xff)));

        int max_ciphers = cipher_len / 2;

        pos += 2; // cipher data starts 2 bytes after the length field.

        int actual_raw_cipher_spec_len = 0;
        byte hiCipher = 0;
        byte loCipher = 0;
        
        // Cipher specs follow the 2 byte header and 9 bytes of fixed fields.
        count = 2 + 9;
        for (int i = 0; i < max_ciphers; i++, pos += 2) {
            hiCipher = clientHello[pos];
            loCipher = clientHello[pos + 1];
            actual_raw_cipher_spec_len += writeCipherSuite(hiCipher, loCipher);
        }
        buf[2] = 1; // client hello message type

        // Copy the client version into bytes 3 and 4 of the v2 hello.
        buf[3] = clientHello[0];
        buf[4] = clientHello[1];

        // cipher spec len
        buf[5] = (byte) (actual_raw_cipher_spec_len >>> 8);
        buf[6] = (byte) (actual_raw_cipher_spec_len >>> 0);

        // sessionid len
        buf[7] = 0;
        buf[8] = 0;

        // challenge len
        buf[9] = 0;
        buf[10] = 32;

        // The 32 random bytes become the challenge.
        System.arraycopy(clientHello, 2, buf, count, 32);
        
        count += 32;
        
        count -= 2; // the header is not part of the length
        
        // Enter the header length; the high bit marks a 2 byte header.
        buf[0] = (byte) (count >>> 8);
        buf[0] |= 0x80;
        buf[1] = (byte) count;
        count += 2;
        
    }

    /**
     * Writes one cipher suite as a v2 cipher spec and returns the number of
     * bytes written.
     */
    private int writeCipherSuite(final byte hi, final byte lo) {
        buf[count++] = 0;
        
        buf[count++] = hi;
        buf[count++] = lo;
        
        if ((lo & 0xff) > 10) return 3;
        if (v2CipherFirstBytes[lo & 0xff] == -1) return 3;
        buf[count++] = (byte) v2CipherFirstBytes[lo & 0xff];
        buf[count++] = 0;
        buf[count++] = (byte) v2CipherLastBytes[lo & 0xff];

        return 6;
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
        c[0] ^= 0x3a;
        return c;
    }
    
    private static String xorString(final char[] c) {
        int i = 0;
        while (i < c.length) {
            char c2 = c[i];
            switch (i % 5) {
            case 0:
                c2 ^= 2;
                break;
                
            case 1:
                c2 ^= 72;
                break;
                
            case 2:
                c2 ^= 107;
                break;
                
            case 3:
                c2 ^= 55;
                break;
                
            default:
                c2 ^= 58;
                break;
                
            }
            c[i++] = c2;
        }
        
        return new String(c).intern();
    }
    
    static final Debug debug;
    private static final String[] strings;
    static {
        final String[] decoded = new String[11];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = xorString(xorChars(""));
        }
        strings = decoded;
        debug = Debug.getInstance(xorString(xorChars("")));
        v2CipherFirstBytes = new int[] { -1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07 };
        v2CipherLastBytes = new int[] { -1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xc0 };
    }

}
