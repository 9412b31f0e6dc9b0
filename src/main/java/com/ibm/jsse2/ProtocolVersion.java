/*
 * A fixed set of protocol versions, each holding its major and minor bytes, their packed value and
 * a display name; the private constructor allows identity comparison.
 */
package com.ibm.jsse2;

final class ProtocolVersion {
    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0, 2, "SSLv2Hello");
    static final ProtocolVersion TLS10 = new ProtocolVersion(3, 1, "TLSv1");
    static final ProtocolVersion DEFAULT = TLS10;
    /**
     * DEFAULT and DEFAULT_HELLO name the same TLS10 object.
     */
    static final ProtocolVersion DEFAULT_HELLO = TLS10;

    final int value; // major << 8 | minor
    final byte major;
    final byte minor;
    private final String name;

    private ProtocolVersion(final int major, final int minor, final String name) {
        // For TLS10, 3 << 8 | 1 = 769 (0x0301); for SSL20_HELLO, 0 << 8 | 2 = 2.
        this.value = major << 8 | minor;
        this.major = (byte) major;
        this.minor = (byte) minor;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
