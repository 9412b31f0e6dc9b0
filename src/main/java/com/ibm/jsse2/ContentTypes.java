/*
 * Maps a TLS record content type byte to its name for trace output, falling back to the number.
 */
package com.ibm.jsse2;

final class ContentTypes {

    private ContentTypes() {
    }

    static String nameOf(final byte type) {
        switch (type) {
            case 20:
                return "change_cipher_spec";
            case 21:
                return "alert";
            case 22:
                return "handshake";
            case 23:
                return "application_data";
            default:
                // Unknown bytes print as signed decimals, so (byte) 0x80 prints as -128.
                return Integer.toString(type);
        }
    }
}
