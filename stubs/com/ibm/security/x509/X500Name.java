/*
 * Stand-in for the outside X.500 name: the JDK's sun.security.x509.X500Name
 * does the work.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

/**
 * Extends the JDK X.500 name; attribute lookup passes on the JDK identifier held in the wrapper.
 */
public class X500Name extends sun.security.x509.X500Name {
    public static final ObjectIdentifier commonName_oid =
        new ObjectIdentifier(sun.security.x509.X500Name.commonName_oid);

    public X500Name(final byte[] encoded) throws IOException {
        super(encoded);
    }

    public DerValue findMostSpecificAttribute(final ObjectIdentifier attribute) {
        final sun.security.util.DerValue value = findMostSpecificAttribute(attribute.oid);
        return value == null ? null : new DerValue(value);
    }
}
