package com.ibm.jsse2;

import java.io.IOException;

/**
 * Holds the extension body read from the source, under a fixed CodeName given to the base class.
 */
final class SupportedGroupsExtension extends TlsExtension {

    SupportedGroupsExtension(final ByteSource input, final int length) throws IOException {
        super(input, length, CodeName.RENEGOTIATION_INFO);
    }
}
