/*
 * Wraps a certificate array; getCerts returns the same array reference the constructor received,
 * without copying.
 */
package es.bralera.loginModule.auth.cert;

import java.security.cert.X509Certificate;

public class X509CertificateChain
{
    private transient X509Certificate[] certs;

    public X509CertificateChain(X509Certificate[] certs) {
        this.certs = certs;
    }

    public X509Certificate[] getCerts() {
        return this.certs;
    }
}
