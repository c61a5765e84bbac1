/*
 * Maps a client certificate chain to a SeyconPrincipal for the JBoss certificate login, using only
 * the first array element. toPrincipal is the interface method and forwards to toPrinicipal.
 */
package es.bralera.loginModule.auth.cert;

import es.bralera.loginModule.client.SeyconPrincipal;

import java.security.Principal;
import java.security.cert.X509Certificate;

import org.jboss.logging.Logger;
import org.jboss.security.CertificatePrincipal;

public class SeyconMapping implements CertificatePrincipal
{
  Logger log;

  public SeyconMapping() {
    this.log = Logger.getLogger(SeyconMapping.class);
  }
  /**
   * Any exception, including one from a null or empty array, is logged as fatal and makes the
   * method return null instead of throwing.
   */
  public Principal toPrinicipal(X509Certificate[] certs) {
    try {
      SeyconPrincipal principal = new SeyconPrincipal(certs[0]);
      if (this.log.isDebugEnabled()) {
        this.log.debug("Creado SeyconPrincipal  " + principal);
      }

      return principal;
    } catch (Exception e) {
      this.log.fatal(e);
    }return null;
  }

  public Principal toPrincipal(X509Certificate[] certs) {
    return toPrinicipal(certs);
  }
}
