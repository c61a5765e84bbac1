/*
 * HTTP Basic variant of the authenticator. processNewSession decodes user and password from the
 * Authorization header and logs the controller in, adding its cookie on success. A missing or
 * malformed header or rejected credentials get a 401 with a WWW-Authenticate challenge naming the
 * configured realm. showLoginPage sends the same challenge, carrying the controller's last
 * authentication failure as the message when there is one. restoreRedirect does nothing, password
 * and signature credentials are accepted, and an anonymous user is never required.
 */
package es.bralera.loginModule.auth;

import es.bralera.loginModule.client.AuthenticationFailureException;
import es.bralera.loginModule.client.SeyconPrincipal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;

import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.mx.util.MBeanProxyCreationException;
import org.jboss.util.Base64;


public class SeyconBasicAuthenticator extends SeyconAuthenticator {

    /**
     * Hides the base class field so getInfo reports this class.
     */
    protected static final String info = "es.bralera.loginModule.auth.SeyconBasicAuthenticator/1.0";

    public String getInfo() {
        return (info);
    }

    public void start() throws LifecycleException {
        super.start();
    }

    public void stop() throws LifecycleException {
        super.stop();
    }


    private static Log log = LogFactory.getLog(SeyconBasicAuthenticator.class);
    
    
    /**
     * Takes the full header value, matching the scheme without regard to case. The text after the
     * six-character "Basic " prefix is Base64-decoded as UTF-8 and cut at the first colon, so
     * "user:pa:ss" gives "user". Returns null for a missing header, another scheme, or no colon.
     */
    protected String parseUsername(String authorization) throws UnsupportedEncodingException
    {
        if (authorization == null)
        {
            return null;
        }
        if (!authorization.toLowerCase().startsWith("basic "))
        {
            return null;
        }
        authorization = authorization.substring(6).trim();

        String unencoded = new String(Base64.decode(authorization), "UTF-8");
        int colon = unencoded.indexOf(':');
        if (colon < 0)
        {
            return null;
        }
        return unencoded.substring(0, colon);
    }

    /**
     * Decodes the header the same way as parseUsername but keeps everything after the first colon,
     * so "user:pa:ss" gives "pa:ss" and "user:" gives an empty string.
     */
    protected String parsePassword(String authorization) throws UnsupportedEncodingException
    {
        if (authorization == null)
        {
            return null;
        }
        if (!authorization.toLowerCase().startsWith("basic "))
        {
            return null;
        }
        authorization = authorization.substring(6).trim();

        String unencoded = new String(Base64.decode(authorization), "UTF-8");
        int colon = unencoded.indexOf(':');
        if (colon < 0)
        {
            return null;
        }
        return unencoded.substring(colon + 1);
    }
    
	@Override
	protected void restoreRedirect(ControladorSesion controladorSesion,
			Request request, Response response, LoginConfig config) throws IOException
	{
	}

	@Override
	protected void showLoginPage(ControladorSesion controladorSesion,
			Request request, Response response, LoginConfig config) throws IOException {
		HttpServletResponse hres = response.getResponse ();
		AuthenticationFailureException lastException = controladorSesion.getCause();
		
        // The challenge header is set before sendError, which commits the response.
        hres.setHeader("WWW-Authenticate", "Basic realm=\"" + config.getRealmName() + "\"");           
        if (lastException == null)
			hres.sendError(HttpServletResponse.SC_UNAUTHORIZED,
			        sm.getString("authenticator.unauthorized"));
		else
			hres.sendError(HttpServletResponse.SC_UNAUTHORIZED,
					lastException.toString());
	}
	
    /**
     * Sends the same challenge as showLoginPage, using the exception's toString as the 401 message
     * when one is given.
     */
    protected void fail(HttpServletResponse response, LoginConfig config, Exception e)
        throws IOException
    {                            
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + config.getRealmName() + "\"");           
        if (e == null)
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
			        sm.getString("authenticator.unauthorized"));
		else
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
					e.toString());
    }

	@Override
	protected int processNewSession(ControladorSesion controladorSesion,
			Request request, Response response, LoginConfig config) throws IOException {
		HttpServletResponse hres = response.getResponse ();
        // The parse methods expect the full header including the "Basic " prefix
        String authorization = request.getHeader("Authorization");

        String username = parseUsername(authorization);
        // Both values come from separate decodes of the same header, so they are either both null
        // or both set.
        String password = parsePassword(authorization);

        if (username != null && password != null)
        {
            try
            {
                // On success the token gains a password, which lets authenticate go on to
                // createPrincipal.
                controladorSesion.autenticar(username, password);
                controladorSesion.addCookie(hres);
                return ACTION_SUCCESS;
            }
            catch(AuthenticationFailureException e)
            {
                log.info(e);
                fail(hres, config, e);
                return ACTION_FAIL;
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
        }
        else
        {
            // No usable credentials in the request, so the client is challenged.
            fail(hres, config, null);
            return ACTION_FAIL;
        }
    }

	@Override
	protected boolean isValidMethod(Request request, LoginConfig loginConfig,
			int authenticationMethod)
	{
		// Principals of any other credential type are refused, and the base class then discards
		// their controller.
		return (authenticationMethod == SeyconPrincipal.PASSWORD_CREDENTIAL) ||
				(authenticationMethod == SeyconPrincipal.SIGNATURE_CREDENTIAL);
	}

	@Override
	protected boolean requiresAnonymUser(Request request, LoginConfig loginConfig)
	{
		return false;
	}
}
