/*
 * Stand-in for the outside Netscape certificate type extension: the JDK's
 * sun.security.x509.NetscapeCertTypeExtension does the work.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

public class NetscapeCertTypeExtension extends sun.security.x509.NetscapeCertTypeExtension {
    public static final ObjectIdentifier NetscapeCertType_Id =
        new ObjectIdentifier(sun.security.x509.NetscapeCertTypeExtension.NetscapeCertType_Id);

    public NetscapeCertTypeExtension(final byte[] bitString) throws IOException {
        super(bitString);
    }
}
