package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/**
 * Receives the handshake messages as their record is flushed and keeps them
 * for the handshake hash; reset() forgets them.
 */
class RecordTransport extends ByteArrayOutputStream {
}
