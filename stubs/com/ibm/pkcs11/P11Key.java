/*
 * Plain stand-in for a PKCS#11 token's key, a device that is not here.
 */
package com.ibm.pkcs11;

import java.security.Key;

public abstract class P11Key implements Key {

    /** Removes the key from the token. */
    public abstract void rm();
}
