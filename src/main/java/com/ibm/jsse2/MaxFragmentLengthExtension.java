/*
 * Keeps a hello extension's raw body of the given length under a fixed CodeName constant.
 */
package com.ibm.jsse2;

import java.io.IOException;

final class MaxFragmentLengthExtension extends TlsExtension {

    MaxFragmentLengthExtension(final ByteSource input, final int length) throws IOException {
        super(input, length, CodeName.ELLIPTIC_CURVES);
    }
}
