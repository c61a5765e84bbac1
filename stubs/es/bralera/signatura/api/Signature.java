/*
 * Stand-in for the outside signature API (es.bralera.signatura.api), which is not served here:
 * only the member that this program calls, the certificate of the signer.
 */
package es.bralera.signatura.api;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public interface Signature extends Serializable {

    X509Certificate getCert();
}
