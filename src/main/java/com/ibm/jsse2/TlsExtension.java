package com.ibm.jsse2;

import java.io.IOException;

/**
 * A hello extension: its type and the body as read, written back unchanged.
 */
abstract class TlsExtension {
    final CodeName type;
    private final byte[] body;

    TlsExtension(final ByteSource input, final int length, final CodeName type) throws IOException {
        this.type = type;
        body = new byte[length];
        input.read(body, 0, length);
    }

    /**
     * The encoded length: type, length and body.
     */
    int length() {
        return 4 + body.length;
    }

    void encodeTo(final ByteSink output) {
        output.putInt16(type.code);
        output.putInt16(body.length);
        output.write(body, 0, body.length);
    }

    void encodeTo(final OutputWriter writer) throws IOException {
        writer.putInt16(type.code);
        writer.putInt16(body.length);
        writer.write(body, 0, body.length);
    }

    @Override
    public String toString() {
        return "extension " + type.code + " " + type + ", " + body.length + " bytes";
    }
}
