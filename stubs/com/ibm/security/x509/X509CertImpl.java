/*
 * Plain stand-in for the outside certificate implementation class. No
 * certificate here is of this type; the JDK's certificate factory makes
 * the certificates.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.security.cert.X509Certificate;

public abstract class X509CertImpl extends X509Certificate {

    public abstract Object getExtension(ObjectIdentifier id);
}
