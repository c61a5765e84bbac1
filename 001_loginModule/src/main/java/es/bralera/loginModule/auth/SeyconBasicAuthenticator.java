package es.bralera.loginModule.auth;

import es.bralera.loginModule.client.AuthenticationFailureException;
import es.bralera.loginModule.client.SeyconPrincipal;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.HttpRequest;
import org.apache.catalina.HttpResponse;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.util.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.mx.util.MBeanProxyCreationException;

/**
 * Authenticator and Valve implementation of HTTP BASIC Authentication.
 */
public class SeyconBasicAuthenticator
    extends SeyconAuthenticator {
    // ----------------------------------------------------- Instance Variables

    /**
     * Descripcion
     */
    protected static final String info =
            "es.bralera.loginModule.auth.SeyconBasicAuthenticator/1.0";

    /**
     * This logger is separate from the base class's private one.
     */
    private static Log log = LogFactory.getLog(SeyconBasicAuthenticator.class);

    // ------------------------------------------------------------- Properties

    /**
     * Return descriptive information about this Valve implementation.
     */
    public String getInfo() {

        return (info);

    }

    public void start() throws LifecycleException {

        super.start();
    }

    public void stop() throws LifecycleException {
        super.stop();
    }


    /**
     * Return the username, if any, used for authentication.
     *
     * @param authorization Authorization header value
     */
    protected String parseUsername(String authorization) {

        // Returns null for a missing header, a scheme other than Basic, or decoded text without a
        // colon. "basic " is matched case-insensitively, and substring(6) drops exactly those six
        // characters. Decoding uses the platform default charset.
        if (authorization == null)
            return (null);


        // Validate the authorization credentials format
        if (!authorization.toLowerCase().startsWith("basic "))
            return (null);

        // Parsing authorization
        authorization = authorization.substring(6).trim();

        // Decode and parse the authorization credentials
        String unencoded = new String(Base64.decode(authorization.getBytes()));
        int colon = unencoded.indexOf(':');
        if (colon < 0)
            return (null);

        // The split is at the first colon, so decoded "user:pa:ss" yields username "user".
        return unencoded.substring(0, colon);

    }

    /**
     * Return the password, if any, used for authentication.
     *
     * @param authorization Authorization header value
     */
    protected String parsePassword(String authorization) {

        if (authorization == null)
            return (null);


        // Validate the authorization credentials format
        if (!authorization.toLowerCase().startsWith("basic "))
            return (null);

        // Parsing authorization
        authorization = authorization.substring(6).trim();

        // Decode and parse the authorization credentials
        String unencoded = new String(Base64.decode(authorization.getBytes()));
        int colon = unencoded.indexOf(':');
        if (colon < 0)
            return (null);

        // Everything after the first colon is the password, so "user:pa:ss" yields "pa:ss", and
        // "user:" yields an empty password rather than null.
        return unencoded.substring(colon + 1);
    }

    /**
     * Basic authentication keeps no saved request, so a controller that already has a password
     * simply proceeds.
     */
    @Override
    protected void restoreRedirect(
            ControladorSesion controladorSesion,
            HttpRequest request,
            HttpResponse response,
            LoginConfig loginConfig)
    throws IOException {

    }

    @Override
    protected void showLoginPage(
            ControladorSesion controladorSesion,
            HttpRequest request,
            HttpResponse response,
            LoginConfig loginConfig)
    throws IOException {
        HttpServletResponse hres = (HttpServletResponse) response.getResponse();

        // When the last authentication failed, its text becomes the 401 message. Otherwise the
        // standard unauthorized message is used.
        AuthenticationFailureException lastException = controladorSesion.getCause();
        hres.setHeader("WWW-Authenticate","Basic realm=\"" + loginConfig.getRealmName() + "\"");
        if (lastException == null){
            hres.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                    sm.getString("authenticator.unauthorized"));
        }
        else{
            hres.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                    lastException.toString());
        }
    }

    /**
     * This sends the same challenge as showLoginPage. It is used while credentials are being
     * processed and a failure must be reported.
     */
    protected void fail(
            HttpServletResponse response,
            LoginConfig config,
            Exception e)
    throws IOException{
        response.setHeader("WWW-Authenticate",
                "Basic realm=\"" + config.getRealmName() + "\"");
        if (e == null)
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                sm.getString("authenticator.unauthorized"));
        else
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                e.toString());
    }

    /**
     * Process a new connection
     * @param controladorSesion
     * @param request
     * @param response
     * @return ACTION_SUCCESS, ACTION_FAIL or ACTION_ERROR
     * @throws IOException
     */
    protected int processNewSession(
            ControladorSesion controladorSesion,
            HttpRequest request,
            HttpResponse response,
            LoginConfig loginConfig)
    throws IOException {
        HttpServletRequest hreq = (HttpServletRequest) request.getRequest();
        HttpServletResponse hres = (HttpServletResponse) response.getResponse();

        // Obtener usuario y password de la llamada
        String authorization = request.getAuthorization();
        String username = parseUsername(authorization);
        String password = parsePassword(authorization);

        // A missing or unparsable header triggers a 401 challenge so the browser prompts for
        // credentials.
        if ((username == null) || (password == null)) {
            fail (hres, loginConfig, null);
            return ACTION_FAIL;
        }

        // Login to the session controller
        try {
            controladorSesion.autenticar (username, password);
            // The cookie is sent again after a successful login so the browser keeps this
            // controller.
            hres.addCookie (controladorSesion.getCookie());
            return ACTION_SUCCESS;
        } catch (AuthenticationFailureException e) {
            // Wrong credentials answer with a challenge. The remaining failures send nothing here,
            // and ERROR makes the base class send a 500.
            log.info(e);
            fail (hres, loginConfig, e);
            return ACTION_FAIL;
        } catch (InstanceNotFoundException e){
            // Error de recuperación de sesión
            log.warn(e);
            return ACTION_ERROR;
        } catch (MalformedObjectNameException e) {
            // Error de recuperación de sesión
            log.warn(e);
            return ACTION_ERROR;
        } catch (MBeanProxyCreationException e) {
            // Error de recuperación de sesión
            log.warn(e);
            return ACTION_ERROR;
        } catch (RemoteException e) {
            // Error de recuperación de sesión
            log.warn(e);
            return ACTION_ERROR;
        } catch (IOException e) {
            // Error de recuperación de sesión
            log.warn(e);
            return ACTION_ERROR;
        } catch (ClassNotFoundException e) {
            // Error de recuperación de sesión
            log.warn(e);
            return ACTION_ERROR;
        }

    }

    /**
     * Acepta credenciales de contraseña o de firma
     */
    protected boolean isValidMethod(HttpRequest request, LoginConfig config,
            int authenticationMethod) {
    	// Password and signature credentials are accepted. Any other type fails, forcing an
    	// existing principal to log in again.
    	return  authenticationMethod == SeyconPrincipal.PASSWORD_CREDENTIAL
        || authenticationMethod == SeyconPrincipal.SIGNATURE_CREDENTIAL;
    }

    @Override
    protected boolean requiresAnonymUser(HttpRequest request, LoginConfig loginConfig)
    {
    	// The realm always receives the credentials from the Authorization header, never anonymous
    	// ones.
    	return false;    	
    }

}
