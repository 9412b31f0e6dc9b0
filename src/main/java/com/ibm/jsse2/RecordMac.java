/*
 * Each instance holds its own sequence number, which every compute call uses and then increments,
 * so records must be MACed in the order they are sent. Both compute overloads feed the same
 * 13-byte header through updateHeader before the data. They then call doFinal, which also resets
 * the Mac for the next record. NULL has no Mac and reports size 0, so compute must not be called
 * on it.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The TLS record MAC: an HMAC over the sequence number, content type,
 * version, length and data of each record. NULL computes no MAC.
 */
final class RecordMac {
    static final RecordMac NULL = new RecordMac();

    private final Mac mac;
    private final ProtocolVersion version;
    private long sequenceNumber;

    private RecordMac() {
        mac = null;
        version = null;
    }

    RecordMac(final ProtocolVersion version, final String algorithm, final SecretKey key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        this.version = version;
        mac = Mac.getInstance(algorithm);
        mac.init(key);
    }

    int size() {
        return mac == null ? 0 : mac.getMacLength();
    }

    /**
     * Computes the MAC of the buffer's remaining bytes, consuming them.
     */
    byte[] compute(final byte type, final ByteBuffer bb) {
        // The length is taken before update consumes the buffer, which leaves its position at the
        // limit.
        updateHeader(type, bb.remaining());
        mac.update(bb);
        return mac.doFinal();
    }

    byte[] compute(final byte type, final byte[] buf, final int offset, final int len) {
        updateHeader(type, len);
        mac.update(buf, offset, len);
        return mac.doFinal();
    }

    private void updateHeader(final byte type, final int len) {
        final byte[] header = new byte[13];
        // Post-increment: the first record is MACed with sequence 0.
        final long seq = sequenceNumber++;
        // Big-endian: sequence 258 gives bytes 0 to 5 as zero, byte 6 as 1 and byte 7 as 2.
        for (int i = 0; i < 8; i++) {
            header[i] = (byte) (seq >>> (56 - 8 * i));
        }
        header[8] = type;
        header[9] = version.major;
        header[10] = version.minor;
        // Length 300 gives header[11] = 1 and header[12] = 44; only the low 16 bits of len are
        // kept.
        header[11] = (byte) (len >> 8);
        header[12] = (byte) len;
        mac.update(header);
    }
}
