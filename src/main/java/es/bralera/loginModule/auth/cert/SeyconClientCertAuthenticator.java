/*
 * Authenticates web requests by client X.509 certificate, taken from the connector's TLS
 * certificate attribute or, failing that, from a text header set by a front proxy.
 * processNewSession hands off to authenticateCert, which builds the certificate array, passes it
 * to the session controller and, on success, adds the controller's cookie to the response.
 * Authentication and certificate-parsing failures end in a 401 through fail. JMX, RMI, I/O and
 * class-loading errors are logged and reported as ACTION_ERROR with no response written. There is
 * no login page or redirect, and only the signature credential method is accepted.
 */
package es.bralera.loginModule.auth.cert;

import es.bralera.loginModule.auth.ControladorSesion;
import es.bralera.loginModule.auth.SeyconAuthenticator;
import es.bralera.loginModule.client.AuthenticationFailureException;
import es.bralera.loginModule.client.SeyconPrincipal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Globals;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.mx.util.MBeanProxyCreationException;

public class SeyconClientCertAuthenticator extends SeyconAuthenticator
{
    private static Hashtable trustedProxies;

    protected static final String info = "es.bralera.loginModule.auth.SeyconClientCertAuthenticator/1.0";
    private static Log log = LogFactory.getLog(SeyconClientCertAuthenticator.class);

    public String getInfo() {
        return info;
    }

    /**
     * Returns ACTION_SUCCESS after the cookie is set, ACTION_FAIL once fail has already sent the
     * 401, or ACTION_ERROR for infrastructure errors.
     */
    protected int authenticateCert(ControladorSesion ctrl, Request request, Response response, LoginConfig config)
            throws IOException {
        HttpServletResponse hres = response.getResponse();

        try {
            // The connector fills this attribute only when the TLS handshake carried a client
            // certificate, so it is null when TLS ends at a proxy in front.
            X509Certificate[] certs = (X509Certificate[]) request.getAttribute(Globals.CERTIFICATES_ATTR);
            if (certs == null) {
                // If neither source yields a certificate, certs stays null and is passed to
                // autenticar as null.
                X509Certificate cert = getEmbeddedCertificate(request);
                if (cert != null)
                    certs = new X509Certificate[] { cert };
            }
            ctrl.autenticar(certs);
            // The cookie is only added when autenticar returned without throwing.
            hres.addCookie(ctrl.getCookie());
            return ACTION_SUCCESS;
        } catch (AuthenticationFailureException e) {
            log.info(e);
            fail(hres, e);
        } catch (CertificateException e) {
            log.info(e);
            fail(hres, e);
        } catch (InstanceNotFoundException e) {
            log.warn(e);
            return ACTION_ERROR;
        } catch (MalformedObjectNameException e) {
            log.warn(e);
            return ACTION_ERROR;
        } catch (MBeanProxyCreationException e) {
            log.warn(e);
            return ACTION_ERROR;
        } catch (RemoteException e) {
            log.warn(e);
            return ACTION_ERROR;
        } catch (IOException e) {
            log.warn(e);
            return ACTION_ERROR;
        } catch (ClassNotFoundException e) {
            log.warn(e);
            return ACTION_ERROR;
        }

        // Reached only from the AuthenticationFailureException and CertificateException branches.
        return ACTION_FAIL;
    }

    /**
     * Returns null when the header is absent; text that is not a valid certificate throws
     * CertificateException, which authenticateCert turns into a 401.
     */
    public X509Certificate getEmbeddedCertificate(HttpServletRequest request)
            throws CertificateException {
        String s = getDerClientCertificate(request);

        if (s == null) {
            return null;
        }

        log.debug("Embedded cert = " + s);
        // getBytes uses the platform default charset, which keeps plain ASCII certificate text
        // byte for byte.
        InputStream is = new ByteArrayInputStream(s.getBytes());
        CertificateFactory cf = CertificateFactory.getInstance(
                "X.509" );
        X509Certificate cert = (X509Certificate)cf.generateCertificate( is );

        log.debug("Embedded cert = " + cert);

        // Closing a ByteArrayInputStream has no effect, so the ignored IOException cannot hide a
        // lost resource.
        try {
            is.close();
        } catch (IOException e) {
        }

        return cert;
    }

    /**
     * A header value cannot hold raw newlines, so the proxy-sent text carries line breaks as '~';
     * every '~' is turned back into '\n' before parsing.
     */
    public String getDerClientCertificate(HttpServletRequest request) {
        String s = request.getHeader("x-ssl-client-cert");

        if (s == null) {
            return null;
        }

        return s.replace('~', '\n');
    }

    public void start()
            throws LifecycleException
    {
        super.start();
    }

    public void stop()
            throws LifecycleException
    {
        super.stop();
    }

    /**
     * Left empty because certificate login has no saved form request to restore.
     */
    protected void restoreRedirect(ControladorSesion ctrl, Request request, Response response, LoginConfig config)
            throws IOException {
    }

    protected void showLoginPage(ControladorSesion ctrl, Request request, Response response, LoginConfig config)
            throws IOException {
        HttpServletResponse hres = response.getResponse();
        // A null exception makes fail send the generic localized unauthorized message.
        fail(hres, null);
    }

    /**
     * Always answers 401; with an exception, its toString becomes the error message.
     */
    protected void fail(HttpServletResponse response, Exception e)
            throws IOException {
        if (e == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, sm.getString("authenticator.unauthorized"));
        }
        else response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.toString());
    }

    protected int processNewSession(ControladorSesion ctrl, Request request, Response response, LoginConfig config)
            throws IOException {
        return authenticateCert(ctrl, request, response, config);
    }

    protected boolean isValidMethod(Request request, LoginConfig config, int method) {
        return method == SeyconPrincipal.SIGNATURE_CREDENTIAL;
    }

    /**
     * Returning false means this authenticator never falls back to an anonymous user.
     */
    protected boolean requiresAnonymUser(Request request, LoginConfig config) {
        return false;
    }
}
