package com.ibm.jsse2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the big-endian fields of a handshake message to a stream.
 */
final class OutputWriter extends DataOutputStream {

    OutputWriter(final OutputStream out) {
        super(out);
    }

    void putInt16(final int value) throws IOException {
        writeShort(value);
    }
}
