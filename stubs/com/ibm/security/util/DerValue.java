/*
 * Stand-in for the outside DER value: hands on to the JDK's
 * sun.security.util.DerValue.
 */
package com.ibm.security.util;

import java.io.IOException;

import sun.security.util.BitArray;

/**
 * Wraps a JDK DerValue and forwards only these reads, unlike the library's full class.
 */
public class DerValue {
    private final sun.security.util.DerValue value;

    public DerValue(final byte[] encoded) throws IOException {
        this(new sun.security.util.DerValue(encoded));
    }

    public DerValue(final sun.security.util.DerValue value) {
        this.value = value;
    }

    public String getAsString() throws IOException {
        return value.getAsString();
    }

    public BitArray getUnalignedBitString() throws IOException {
        return value.getUnalignedBitString();
    }
}
