/*
 * Builds outbound TLS records for an engine. Change cipher spec, alert and handshake records
 * (types 20, 21, 22) are collected in the inherited buffer, MACed and encrypted there. The
 * inherited writeTo then fills in the 5-byte header and calls the writeRaw override here, which
 * hands a copied ByteBuffer to the engine's writer queue. Application data is MACed, encrypted and
 * framed directly inside the caller's output buffer by fillAppRecord. A flush flag is raised by
 * deferFlush and cleared by flush; neither call writes data.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class EngineRecordOutputStream extends RecordOutputStream {
    /**
     * Taken from the engine at construction; writeRaw enqueues every finished record here.
     */
    private EngineWriter writer; // Encrypted data queue

    private boolean flushDeferred = false;

    /**
     * Allocate an output record of the type specified, and link it with the
     * engine's writer to hold the encrypted data.
     */
    EngineRecordOutputStream(final byte contentType, final EngineImpl engineImpl) {
        // The limit becomes the inherited buffer's initial size, and the superclass then reserves
        // the first 5 bytes for the record header.
        super(contentType, lengthLimitFor(contentType));
        this.writer = engineImpl.writer;
    }

    /**
     * Return a suitable limit on the length of outbound records based on the
     * contentType
     */
    private static int lengthLimitFor(final byte contentType) {
        switch (contentType) {
            case 20: // fall through
            case 21: // change cipher spec and alert share same size
                return 283;
            case 22:
                return 16665;
            case 23:
                // Application data does not go through the inherited buffer, because fillAppRecord
                // writes into the caller's buffer instead.
                return 0; // unused
            default:
                // Any other content type is rejected at construction, with its number appended to
                // the message.
                throw new RuntimeException(strings[5]
                        + contentType);
        }
    }

    /**
     * Defer flushing outbound data
     */
    void deferFlush() {
        flushDeferred = true;
    }

    /**
     * Only clears the deferred flag; nothing is written here.
     */
    @Override
    public void flush() throws IOException {
        flushDeferred = false;
    }

    /**
     * Return whether flush is deferred
     */
    boolean isFlushDeferred() {
        return flushDeferred;
    }

    /**
     * Appends the MAC computed over the current window; a zero-size handler adds nothing and
     * leaves the buffer untouched.
     */
    private void encryptInto(final RecordMac handler, final ByteBuffer byteBuffer) throws IOException {

        if (handler.size() != 0) {
            final byte[] macBytes = handler.compute(getContentType(), byteBuffer);
            // The limit grows by the MAC length first so the put has room; a 20-byte MAC raises it
            // by 20.
            byteBuffer.limit(byteBuffer.limit() + macBytes.length);
            byteBuffer.put(macBytes);
        }
    }

    /**
     * @param bulkCipher
     */
    void encodeInto(final BulkCipher bulkCipher, final ByteBuffer byteBuffer) {
        bulkCipher.encrypt(byteBuffer);
    }
    
    /**
     * @param outputStream
     * @param buffer
     * @param offset
     * @param length
     * @throws IOException
     */
    @Override
    void writeRaw(final OutputStream outputStream, final byte[] buffer, final int offset, final int length) throws IOException {
        
        // Copies the first length bytes because writeTo resets and reuses buf right after this
        // returns; flip leaves the copy readable from 0 to length. The stream argument is not
        // used, which is why writeTo(null) works.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(length).put(buffer, 0, length)
                .flip();
        writer.enqueue(byteBuffer);
        
    }
    
    /**
     * Finishes a buffered non-application record: MAC, then encryption in place, then writeTo,
     * which adds the header and queues the record. An empty buffer sends nothing, and any other
     * type raises an exception.
     */
    void sendRecord( final RecordMac handler, final BulkCipher bulkCipher) throws IOException {

        switch (getContentType()) {
        case 20:
        case 21:
        case 22:
            if (!isEmpty()) {
                encrypt(handler);
                encodePayload(bulkCipher);
                writeTo(null);
                
            }
            break;
        default:
            throw new RuntimeException(strings[4]);
        }
    }

    /**
     * Frames one application record in buffer.outBuffer at its current position, taking at most
     * 16384 bytes of pending data. Nothing happens when the handler is RecordMac.NULL or when no
     * data remains.
     */
    void fillAppRecord(final TransferArgs buffer, final RecordMac handler, final BulkCipher bulkCipher) throws IOException {
        assert (getContentType() == 23);
        if (handler == RecordMac.NULL) return;
        final int limit = Math.min(buffer.remaining(), 16384);
        if (limit == 0) return;
        final ByteBuffer byteBuffer = buffer.outBuffer;
        
        final int pos = byteBuffer.position();
        final int lim = byteBuffer.limit();
        
        // Leave room for the record header.
        final int fill = pos + 5;
        // Data starts after 5 header bytes, which are filled in last, once the encrypted length is
        // known.
        byteBuffer.position(fill);
        
        buffer.transfer(limit);
        // Narrows the window to exactly the plaintext so the MAC covers only that.
        byteBuffer.limit(byteBuffer.position());
        byteBuffer.position(fill);
        encryptInto(handler, byteBuffer);
        
        // Widens the window to plaintext plus MAC, so that encryption covers both.
        byteBuffer.limit(byteBuffer.position());
        byteBuffer.position(fill);
        
        encodeInto(bulkCipher, byteBuffer);
        
        // Prints when debug exists and either option strings[0] is on, or option strings[3] is on
        // and the type is 20.
        if ((debug != null) && (debug.isOn(strings[0]) || debug.isOn(strings[3]))
                && ((debug != null) && debug.isOn(strings[0]) || (getContentType() == 20))) {
            System.out.println(Thread.currentThread().getName()
                    + strings[2]
                    + version
                    + " " + ContentTypes.nameOf(getContentType())
                    + strings[1] + limit);
        }
        
        // Actual length of the data added to the buffer.
        final int length = byteBuffer.limit() - fill;
        
        // Now insert header.
        byteBuffer.put(pos, getContentType()); // type=application data.
        byteBuffer.put(pos + 1, version.major);
        byteBuffer.put(pos + 2, version.minor);
        
        // Big-endian 16-bit length: 120 bytes of encrypted output gives 0x00 then 0x78.
        byteBuffer.put(pos + 3, (byte) (length >> 8));
        byteBuffer.put(pos + 4, (byte) length);
        
        // Restores the caller's original limit.
        byteBuffer.limit(lim);
    }
    
    private static String xorString(final char[] c) {
        int i = 0;
        while (i < c.length) {
            char c2 = c[i];
            switch (i % 5) {
            case 0:
                c2 ^= 69;
                break;
                
            case 1:
                c2 ^= 97;
                break;
                
            case 2:
                c2 ^= 102;
                break;
                
            case 3:
                c2 ^= 94;
                break;
                
            default:
                c2 ^= 53;
                break;
                
            }
            c[i++] = c2;
        }
        
        return new String(c).intern();
    }
    
    private static final String[] strings;
    static {
        final String[] decoded = new String[6];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = xorString("".toCharArray());
        }
        strings = decoded;
    }

}
