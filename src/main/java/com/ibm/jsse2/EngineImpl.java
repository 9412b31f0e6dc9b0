package com.ibm.jsse2;

/**
 * The engine's side that the record classes use: its queue of outbound records.
 */
final class EngineImpl {
    final EngineWriter writer = new EngineWriter();
}
