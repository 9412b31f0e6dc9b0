package com.ibm.jsse2;

import static com.ibm.jsse2.TestCiphers.aes;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs in a JVM of its own (Surefire forks one for each test class), so the
 * record classes load with javax.net.debug set.
 */
public class DebugTraceTest {
    static {
        System.setProperty("javax.net.debug", "all");
    }

    @Test
    public void recordClassesTraceTheirRecords() throws Exception {
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream trace = new ByteArrayOutputStream();
        System.setOut(new PrintStream(trace, true));
        try {
            final RecordOutputStream record = new RecordOutputStream((byte) 22);
            record.setTransport(new RecordTransport());
            record.write(new byte[] { 14, 0, 0, 0 });
            record.encrypt(RecordMac.NULL);
            record.encodePayload(aes(ProtocolVersion.TLS10, true));
            record.writeTo(new ByteArrayOutputStream());
        } finally {
            System.setOut(stdout);
        }
        // The labels of the lines are hidden (empty) strings: the lengths stand alone.
        final List<String> lines = Arrays.asList(trace.toString().split("\\R"));
        assertTrue(lines.toString(), lines.contains("4")); // handshake bytes flushed to the transport
        assertTrue(lines.toString(), lines.contains("16")); // the padded length encrypted
        assertTrue(lines.toString(), lines.contains(Thread.currentThread().getName() + "TLSv1 handshake16"));
        assertTrue(lines.toString(), lines.contains("21")); // the record written
    }
}
