package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The application's source buffers and the network buffer of one wrap.
 */
final class TransferArgs {
    private final ByteBuffer[] sources;
    final ByteBuffer outBuffer;

    TransferArgs(final ByteBuffer[] sources, final ByteBuffer outBuffer) {
        this.sources = sources;
        this.outBuffer = outBuffer;
    }

    int remaining() {
        int remaining = 0;
        for (final ByteBuffer source : sources) {
            remaining += source.remaining();
        }
        return remaining;
    }

    /**
     * Copies len bytes from the source buffers, in order, into outBuffer.
     */
    void transfer(int len) {
        for (int i = 0; i < sources.length && len > 0; i++) {
            final ByteBuffer source = sources[i];
            final int n = Math.min(len, source.remaining());
            final ByteBuffer part = source.duplicate();
            part.limit(part.position() + n);
            outBuffer.put(part);
            source.position(source.position() + n);
            len -= n;
        }
    }
}
