package com.ibm.jsse2;

import java.io.IOException;

/**
 * Keeps the raw body of the given length, read from the source, tagged with a fixed CodeName.
 */
final class ServerNameExtension extends TlsExtension {

    ServerNameExtension(final ByteSource input, final int length) throws IOException {
        super(input, length, CodeName.SERVER_NAME);
    }
}
