/*
 * Stand-in for the outside DER input stream: the JDK's
 * sun.security.util.DerInputStream does the work.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerInputStream extends sun.security.util.DerInputStream {

    public DerInputStream(final byte[] data) throws IOException {
        super(data);
    }
}
