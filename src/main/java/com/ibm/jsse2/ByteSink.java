package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/**
 * Collects an encoded handshake message in memory.
 */
final class ByteSink extends ByteArrayOutputStream {

    void putInt16(final int value) {
        write(value >> 8);
        write(value);
    }
}
