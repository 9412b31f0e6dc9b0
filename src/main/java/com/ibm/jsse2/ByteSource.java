/*
 * Wraps a stream in a DataInputStream and offers the two reads the extension parsers use: an
 * unsigned 16-bit field and a fixed-length run of bytes.
 */
package com.ibm.jsse2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the big-endian fields of a handshake message.
 */
final class ByteSource {
    private final DataInputStream in;

    ByteSource(final InputStream in) {
        this.in = new DataInputStream(in);
    }

    int getInt16() throws IOException {
        // Yields 0 to 65535; throws EOFException if the stream ends within the two bytes.
        return in.readUnsignedShort();
    }

    void read(final byte[] b, final int offset, final int len) throws IOException {
        // Blocks until len bytes arrive, or throws EOFException.
        in.readFully(b, offset, len);
    }
}
