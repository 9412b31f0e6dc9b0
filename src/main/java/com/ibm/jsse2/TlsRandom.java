/*
 * Holds a 32-byte value whose first four bytes are big-endian whole seconds since the epoch and
 * whose other 28 bytes are random. One constructor generates the value from a SecureRandom; the
 * other reads 32 bytes from a ByteSource. Both write methods emit all 32 bytes. print turns the
 * time back into an int and lists the random bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

final class TlsRandom {
    private static final String[] strings;
    byte[] bytes;

    TlsRandom(final SecureRandom generator) {
        final long currentTimeSeconds = System.currentTimeMillis() / 1000L;
        // Clamps the seconds so the count tops out at Integer.MAX_VALUE instead of wrapping to a
        // negative int.
        final int time = (currentTimeSeconds < Integer.MAX_VALUE) ? ((int) currentTimeSeconds) : Integer.MAX_VALUE;
        this.bytes = new byte[32];
        // Fills all 32 bytes first, then overwrites bytes 0 to 3 with the time, leaving 28 random
        // bytes. For example, 1,700,000,000 seconds is 0x6553F100, which gives bytes 0x65, 0x53,
        // 0xF1 and 0x00.
        generator.nextBytes(this.bytes);
        this.bytes[0] = (byte) (time >> 24);
        this.bytes[1] = (byte) (time >> 16);
        this.bytes[2] = (byte) (time >> 8);
        this.bytes[3] = (byte) time;
    }

    TlsRandom(final ByteSource src) throws IOException {
        src.read(this.bytes = new byte[32], 0, 32);
    }

    void write(final ByteSink dst) throws IOException {
        dst.write(this.bytes, 0, 32);
    }

    void write(final OutputWriter out) throws IOException {
        out.write(this.bytes, 0, 32);
    }

    void print(final PrintStream ps) {
        // Masking with 0xFF undoes sign extension, so the byte 0xF1 counts as 241, not -15. The
        // shifted parts don't overlap, so + acts like OR. A time with the top bit set prints as a
        // negative int.
        final int time = ((this.bytes[0] & 0xFF) << 24) + ((this.bytes[1] & 0xFF) << 16) + ((this.bytes[2] & 0xFF) << 8) + (this.bytes[3] & 0xFF);
        ps.print(TlsRandom.strings[1] + time + " ");
        ps.print(TlsRandom.strings[0]);
        // Starts after the four time bytes and prints strings[3] before every byte except the
        // first, so separators appear only between values.
        for (int i = 4; i < 32; ++i) {
            if (i != 4) {
                ps.print(TlsRandom.strings[3]);
            }
            ps.print(this.bytes[i] & 0xFF);
        }
        ps.println(TlsRandom.strings[2]);
    }

    // Removes the cyclic XOR mask from an embedded string constant.
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

    static {
        // The four constants print, per index: 1 before the time, 0 before the byte list, 3
        // between bytes, and 2 at the end.
        strings = new String[] { decode(""), decode(""), decode(""), decode("") };
    }
}
