package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Queues the engine's encrypted outbound records.
 */
final class EngineWriter {
    private final ArrayDeque<ByteBuffer> records = new ArrayDeque<>();

    synchronized void enqueue(final ByteBuffer record) {
        records.add(record);
    }

    /**
     * Takes the oldest queued record out, or null when none is queued.
     */
    synchronized ByteBuffer poll() {
        return records.poll();
    }
}
