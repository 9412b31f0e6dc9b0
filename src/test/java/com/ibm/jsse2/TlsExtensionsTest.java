/*
 * Tests TlsExtensions on a fixed block of five extensions. Parsing must give the expected item
 * classes in order, and findItem must look one up by its CodeName. Encoding through either
 * ByteSink or OutputWriter must reproduce the input bytes exactly. Other tests cover adding to an
 * empty block, CodeName.fromCode for registered and unregistered codes, and the refusal of inner
 * lengths that overrun the block length.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

import org.junit.Test;

public class TlsExtensionsTest {
    /**
     * A two-byte block length of 34 is followed by five extensions, each a two-byte code and a
     * two-byte length. Their codes are 0 (7 data bytes), 10 (4), 11 (2), 65281 (1) and 35 (0), so
     * 11+8+6+5+4 = 34 and the array is 36 bytes long.
     */
    private static final byte[] BLOCK = {
        0, 34,
        0, 0, 0, 7, 0, 5, 0, 0, 2, 'a', 'b', // server_name
        0, 10, 0, 4, 0, 2, 0, 23,
        0, 11, 0, 2, 1, 0,
        (byte) 0xff, 1, 0, 1, 0, // 65281
        0, 35, 0, 0 };

    private static ByteSource source(final byte[] bytes) {
        return new ByteSource(new ByteArrayInputStream(bytes));
    }

    @Test
    public void parsesAndEncodesBackTheSameBytes() throws Exception {
        final TlsExtensions extensions = new TlsExtensions(source(BLOCK));
        final List<TlsExtension> items = extensions.getItems();
        assertEquals(5, items.size());
        assertTrue(items.get(0) instanceof ServerNameExtension);
        assertTrue(items.get(1) instanceof MaxFragmentLengthExtension);
        assertTrue(items.get(2) instanceof SignatureAlgorithmsExtension);
        assertTrue(items.get(3) instanceof SupportedGroupsExtension);
        assertTrue(items.get(4) instanceof UnknownExtension);
        // Code 35 is kept as an UnknownExtension that remembers its code, and that is what lets
        // the encoding below write it back.
        assertEquals(35, items.get(4).type.code);
        assertSame(items.get(0), extensions.findItem(CodeName.SERVER_NAME));
        // encodedLength includes the two-byte block length, so here it is 36 and not 34.
        assertEquals(BLOCK.length, extensions.encodedLength());

        final ByteSink sink = new ByteSink();
        extensions.encodeTo(sink);
        assertArrayEquals(BLOCK, sink.toByteArray());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // OutputWriter over a plain stream must give the same bytes as ByteSink.
        extensions.encodeTo(new OutputWriter(out));
        assertArrayEquals(BLOCK, out.toByteArray());

        final ByteArrayOutputStream dump = new ByteArrayOutputStream();
        extensions.dump(new PrintStream(dump, true));
        // The dump is expected to print one line per extension, so five lines here.
        assertEquals(5, dump.toString().split("\\R").length);
    }

    @Test
    public void addsItemToEmptyExtensions() throws Exception {
        final TlsExtensions extensions = new TlsExtensions();
        // With no items the encoded length is 0, not 2, so an empty block is written as nothing at
        // all rather than as a zero length field.
        assertEquals(0, extensions.encodedLength());
        // The extension reads its 2 data bytes from the source, and is given code 35.
        extensions.addItem(new UnknownExtension(source(new byte[] { 1, 2 }), 2, CodeName.fromCode(35)));
        final ByteSink sink = new ByteSink();
        extensions.encodeTo(sink);
        // Block length 6 counts code 35, length 2 and two data bytes, and with the 2 length bytes
        // in front that makes 8 in all.
        assertArrayEquals(new byte[] { 0, 6, 0, 35, 0, 2, 1, 2 }, sink.toByteArray());
        assertEquals(8, extensions.encodedLength());
    }

    @Test
    public void fromCodeGivesRegisteredOrNewCodeName() {
        assertSame(CodeName.ELLIPTIC_CURVES, CodeName.fromCode(10));
        assertSame(CodeName.RENEGOTIATION_INFO, CodeName.fromCode(65281));
        final CodeName unknown = CodeName.fromCode(35);
        assertEquals(35, unknown.code);
        // For an unregistered code, fromCode makes a new CodeName on each call, so two lookups of
        // 35 agree in code but are not the same object.
        assertNotSame(unknown, CodeName.fromCode(35));
    }

    @Test(expected = SSLProtocolException.class)
    public void refusesLengthsThatDoNotAddUp() throws Exception {
        // The block length of 6 covers code 35 and a declared length of 4, but only 2 of those
        // data bytes fit inside the 6. The bytes 3 and 4 that follow lie beyond the block, so the
        // parse must check against the block length and not against the stream.
        new TlsExtensions(source(new byte[] { 0, 6, 0, 35, 0, 4, 1, 2, 3, 4 }));
    }
}
