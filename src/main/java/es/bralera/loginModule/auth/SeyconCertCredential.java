/*
 * Holds one X.509 certificate as a credential, set by the constructor and returned by the getter.
 */
package es.bralera.loginModule.auth;

import java.security.cert.X509Certificate;

public class SeyconCertCredential {
    private transient X509Certificate cert;

    public SeyconCertCredential(X509Certificate cert) {
        // No null check is made here, so getCert returns null if null was passed.
        this.cert = cert;
    }

    public X509Certificate getCert() {
        return this.cert;
    }
}
