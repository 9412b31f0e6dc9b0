/*
 * Stand-in for the outside Kerberos principal name: the JDK's
 * sun.security.krb5.PrincipalName does the work.
 */
package com.ibm.security.krb5;

import sun.security.krb5.RealmException;

public class PrincipalName extends sun.security.krb5.PrincipalName {

    public PrincipalName(final String name, final int type) throws RealmException {
        super(name, type);
    }
}
