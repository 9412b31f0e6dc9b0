/*
 * Checks that TlsRandom puts the current time in seconds in its first four bytes. It also checks
 * that writing it to a ByteSink and reading it back through ByteSource gives the same bytes, and
 * that print output starts with that time.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.SecureRandom;

import org.junit.Test;

public class TlsRandomTest {

    @Test
    public void carriesTimeAndRoundTrips() throws Exception {
        final long before = System.currentTimeMillis() / 1000L;
        final TlsRandom random = new TlsRandom(new SecureRandom());
        // The first four bytes are read as a big-endian unsigned count of seconds. Masking the top
        // byte with 0xffL makes its shift by 24 a long, so values at or above 2^31 stay positive.
        final long time = ((random.bytes[0] & 0xffL) << 24) | ((random.bytes[1] & 0xff) << 16)
                | ((random.bytes[2] & 0xff) << 8) | (random.bytes[3] & 0xff);
        // The time must fall between the clock read before construction and the clock read after
        // it, both cut to whole seconds.
        assertTrue(time >= before && time <= System.currentTimeMillis() / 1000L);

        final ByteSink sink = new ByteSink();
        random.write(sink);
        final TlsRandom read = new TlsRandom(new ByteSource(new ByteArrayInputStream(sink.toByteArray())));
        assertArrayEquals(random.bytes, read.bytes);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        random.write(new OutputWriter(out));
        // Through OutputWriter the output is just the raw bytes, with no length prefix.
        assertArrayEquals(random.bytes, out.toByteArray());

        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        random.print(new PrintStream(printed, true));
        assertTrue(printed.toString().startsWith(time + " "));
    }
}
