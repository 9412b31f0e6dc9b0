package com.ibm.jsse2;

import java.io.IOException;

/**
 * Reads and keeps an extension body of the given length, tagged with a fixed CodeName passed to
 * TlsExtension.
 */
final class SignatureAlgorithmsExtension extends TlsExtension {

    SignatureAlgorithmsExtension(final ByteSource input, final int length) throws IOException {
        super(input, length, CodeName.EC_POINT_FORMATS);
    }
}
