package com.ibm.jsse2;

import java.io.IOException;

/**
 * Keeps the body of an extension whose type is passed in by the caller, read unchanged.
 */
final class UnknownExtension extends TlsExtension {

    UnknownExtension(final ByteSource input, final int length, final CodeName type) throws IOException {
        super(input, length, type);
    }
}
