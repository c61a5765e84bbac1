/*
 * Tomcat authenticator base that, for each request, either accepts an existing principal or finds
 * or creates a ControladorSesion session controller and drives a login through subclass hooks.
 * authenticate first accepts a principal already on the request if validateAuthenticationMethod
 * approves its credential type. Otherwise it looks for a controller from the request, then from
 * the Tomcat session note, and creates one when none is usable. A controller without a password is
 * handed to processNewSession, and one with a password passes detectIPChange before
 * createPrincipal checks it against the context realm. Failures end in deleteSesion plus a login
 * page or an error response.
 */
package es.bralera.loginModule.auth;

import es.bralera.loginModule.client.AuthenticationFailureException;
import es.bralera.loginModule.client.SeyconPrincipal;

import java.io.IOException;
import java.security.Principal;

import javax.ejb.CreateException;
import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.mx.util.MBeanProxyCreationException;

public abstract class SeyconAuthenticator extends AuthenticatorBase 
{
	/**
	 * Key of the Tomcat internal session note holding the controller, so it is still found on
	 * later requests when the request itself yields none.
	 */
	public static final String CONTROLER_NOTE = "es.bralera.loginModule.sessionControler";
	private static final String IPROUTE_SESSION_ATTRIBUTE = "$$seycon$$-UntrustedIPRoute";
	
    /**
     * Result codes of processNewSession; authenticate uses 0 for "no login attempt was made on
     * this request".
     */
    protected final int ACTION_FAIL =1; 
    protected final int ACTION_SUCCESS =2;
    protected final int ACTION_REDIRECT =3;
    protected final int ACTION_ERROR =4;

    private static Log log = LogFactory.getLog(SeyconAuthenticator.class);
    /**
     * Read once when the class loads, so later log level changes do not affect the debug guards.
     */
    private static boolean debug = log.isDebugEnabled();
    static final String RESOURCES_DIR = "j_security_check_resource";

    
    @Override
	public String getInfo() {
		return info;
	}
    
    @Override
	public boolean authenticate(Request request, Response response, LoginConfig config) throws IOException {    	
    	HttpServletRequest hreq = request.getRequest ();
    	HttpServletResponse hres = response.getResponse ();
    	boolean invalidAuthenticationMethod = false;
    	Principal principal = request.getRequest().getUserPrincipal();
    	if (principal != null)
    	{
    		// A principal whose credential type the subclass rejects is not accepted; the flag
    		// makes any existing controller be torn down below.
    		if (validateAuthenticationMethod(request, config, principal))
    		{
    			// The controller lookup here only feeds trace output, and any exception is
    			// swallowed so logging cannot fail an authenticated request.
    			if (log.isTraceEnabled())
    			{
    				log.trace ("Already authenticated '"+principal.getName()+"'");
    				try
    				{
		    			ControladorSesion controladorSesion = ControladorSesion.getControlador(hreq);
		    			if (controladorSesion != null)
		    			{
		    				log.trace("id="+controladorSesion.getToken().getUser());
		    			}
    				} catch (Exception e) {}
    			}
    			return true;
    		} else {
    			invalidAuthenticationMethod = true;
    		}
    	}
    	
    	ControladorSesion controladorSesion = null;
    	int action = 0;
    	try
    	{
	        try
	        {
	            controladorSesion = ControladorSesion.getControlador (hreq);
	            if (controladorSesion != null)
	                log.debug("Recibido token en cookie ");
	            
	            // Fall back to the controller stored in the Tomcat session note when the request
	            // gives none or an invalid one; getSessionInternal(true) creates the session if
	            // needed.
	            if ((controladorSesion==null || !controladorSesion.isValidSession()) && 
	            		request.getSessionInternal(true).getNote(CONTROLER_NOTE)!=null)
	            {
		            controladorSesion = (ControladorSesion) request.getSessionInternal(true).getNote(CONTROLER_NOTE);
	            	log.debug("Recogido token de sesión tomcat ");
	            }
	            // A controller left over from a rejected authentication method is ended so the
	            // user must log in again with a fresh one.
	            if (invalidAuthenticationMethod && controladorSesion != null)
	            {
	    			log.debug("Sesion existente con método de autenticación invalido");
	            	deleteSesion (request.getRequest(),response.getResponse(),controladorSesion);
	            	controladorSesion = null;
	            }
	            if (controladorSesion != null)
	            	log.debug("Token valido");
	        }
	        catch (Exception e)
	        {
	        	// Any failure while reading the token counts as having no controller, so a new one
	        	// is created next.
	        	if (debug)  log.debug("Token erroneo",e);
	        }
	        if (controladorSesion == null)
	        {
	            controladorSesion = createSesion (request, response);
	        } else {
	        	// A controller without a password has not finished logging in; unless it was just
	        	// created, or if isNewSession throws, it is replaced by a fresh one.
	        	if (controladorSesion.getToken().getPassword() == null)
	        	{
	        		try
	        		{
	        			if (! controladorSesion.isNewSession())
			        		controladorSesion = createSesion (request, response);
	        		}
	        		catch (Exception e)
	        		{
		        		controladorSesion = createSesion (request, response);
	        		}
	        	}
	        }
	        
	        
	        // Let the subclass log in from this request. ACTION_FAIL means it already wrote its
	        // response, and ACTION_ERROR sends a 500. ACTION_SUCCESS and ACTION_REDIRECT fall
	        // through to create the principal.
	        if (controladorSesion.getToken().getPassword() == null)
	        {

	        	if (debug)  log.debug("No existe cookie de autenticación y redireccionamos a login");
            	
            	action = processNewSession(controladorSesion, request, response, config);
            	if (action == ACTION_FAIL)
            		return false;
            	else if (action == ACTION_ERROR)
            	{
            		sendErrorResponse(controladorSesion, request, response);
            		return false;
            	}
	        }
        if (controladorSesion.getToken().getPassword() != null)
        {
        	// When an IP change is found, detectIPChange has already sent a 400 and ended the
        	// session.
        	if (detectIPChange(request, response, controladorSesion))
        	{
        		controladorSesion.expireCookie(hres);
        		return false;
        	}
        }
	        if (controladorSesion != null && controladorSesion.getToken().getPassword() != null)
	        {
	        	if (createPrincipal (request, response, controladorSesion, config))
	        	{
	        		// Examples: ACTION_REDIRECT returns false so the subclass's own response
	        		// stands. Action 0 means login finished on an earlier request, so
	        		// restoreRedirect runs before returning true. ACTION_SUCCESS returns true
	        		// directly.
	        		if (action == ACTION_REDIRECT)
	        			return false;
	        		else if (action == 0)
	        		{
		        		restoreRedirect (controladorSesion, request, response, config);
		        		return true;
	        		} else
	        			return true;
	        	} else {
	        		// The realm or the method check rejected the credentials, so the cookie is
	        		// dropped and a fresh controller backs the login page.
	        		controladorSesion.expireCookie(hres);
	        		controladorSesion = createSesion (request, response);
	        	}
	        }
        	// Reached when the controller still has no password after processNewSession, or after
        	// createPrincipal failed.
        	if (debug)  log.debug("Autenticación incorrecta y redireccionamos a login");

                showLoginPage (controladorSesion, request, response, config);
                return false;
    	}  catch (Exception e) {
    		// Unexpected error: a 500 if no controller exists, otherwise the login page, and a 500
    		// if showing that page also fails.
    		log.error ("Error en proceso de login", e);
    		try
    		{
	    		if (controladorSesion == null)
	    			sendErrorResponse(controladorSesion, request, response);
	    		else
	    			showLoginPage (controladorSesion, request, response, config);
    		} catch (Exception ex) {
    			log.error ("No se puede mostrar pantalla de login tras excepción en proceso de login", ex);
    			sendErrorResponse(controladorSesion, request, response);
    		}
			return false;
    	}
    }

	/**
	 * Returns true only when it has already answered with a 400 and ended the session. The check
	 * is skipped when ClientIPValve gives no route. The route reported by the controller's proxy
	 * must equal the current one, and any exception while reading it is treated as an expired
	 * session.
	 */
	private boolean detectIPChange(Request request, Response response,
			ControladorSesion controlador) throws IOException {
		String untrustedRoute = ClientIPValve.getUntrustedIPRoute();
		if (untrustedRoute == null)
			return false;
		HttpServletRequest hreq = request.getRequest ();
    	HttpServletResponse hres = response.getResponse ();
    	try 
    	{
    		String current = controlador.getProxy().getIPRoute();
    		if (untrustedRoute.equals(current))
    			return false;

    		log.warn("User "+controlador.getProxy().obtenerPrincipal().getIntranetUser()+" has changed from IP "+current+" to "+untrustedRoute);
    		deleteSesion(hreq, hres, controlador);
    		hres.sendError(HttpServletResponse.SC_BAD_REQUEST,
    				"Su dirección IP ha cambiado.");
    		return true;
    	} catch (Exception e)
    	{
    		log.debug("Error detecting IP", e);
    		deleteSesion(hreq, hres, controlador);
    		hres.sendError(HttpServletResponse.SC_BAD_REQUEST,
    				"Su sesión ha caducado. Por favor, identifíquese de nuevo");
    		return true;
    	}
	}

	
	/**
	 * Best-effort teardown: invalidates the HTTP session if one exists, expires the cookie and
	 * logs the controller out. The first exception stops the remaining steps and is ignored, so
	 * callers can still write their response.
	 */
	private void deleteSesion(HttpServletRequest hreq, 
			HttpServletResponse hres, ControladorSesion controlador)
	{
		try
		{
	        HttpSession s = hreq.getSession(false);
	        if (s != null)
	        s.invalidate();
            controlador.expireCookie(hres);
            controlador.logout();
		}
		catch (Exception e)
		{
		}
	}
	
    /**
     * Records the current IP route on the new controller's session bean when one is known, then
     * stores the controller in the session note for later requests.
     */
    private ControladorSesion createSesion (Request request, Response response) 
    	throws IOException, NamingException, CreateException, ClassNotFoundException, InstanceNotFoundException, MalformedObjectNameException, MBeanProxyCreationException
    {   
    	ControladorSesion controladorSesion = new ControladorSesion();
        String untrustedRoute = ClientIPValve.getUntrustedIPRoute();
        if (untrustedRoute != null)
        	controladorSesion.getSesionEJB().setIPRoute(untrustedRoute);
        request.getSessionInternal(true).setNote(CONTROLER_NOTE, controladorSesion);
        return controladorSesion;
    }

    /**
     * Called only after createPrincipal succeeds on a request where processNewSession did not run.
     */
    protected abstract void  restoreRedirect (ControladorSesion controladorSesion,
    		Request req, Response res, LoginConfig config) throws IOException, ClassNotFoundException;
    
    protected abstract void showLoginPage(ControladorSesion controladorSesion, Request req,
			Response res, LoginConfig config) throws IOException, ClassNotFoundException, ServletException;

	/**
	 * Called only while the controller's token has no password, and must return one of the ACTION_
	 * codes.
	 */
	protected abstract int processNewSession(ControladorSesion controladorSesion, Request request,
			Response response, LoginConfig loginConfig) throws IOException, ClassNotFoundException, ServletException;
	
	/**
	 * Receives the credential type taken from the principal by validateAuthenticationMethod.
	 */
	protected abstract boolean isValidMethod(Request request, LoginConfig loginConfig,
			int authenticationMethod);
	
	/**
	 * When true, createPrincipal authenticates with a fresh anonymous session's credentials
	 * instead of the token's.
	 */
	protected abstract boolean requiresAnonymUser (Request request, LoginConfig loginConfig);

	
	/**
	 * Checks the user and password against the context realm. On success it stores the principal
	 * under FORM_PRINCIPAL_NOTE and registers it with Tomcat. Returns false when the realm returns
	 * null or the credential type is rejected.
	 */
	protected boolean createPrincipal (Request request, Response response, 
			ControladorSesion controladorSesion, LoginConfig loginConfig) 
		throws IOException, AuthenticationFailureException, InstanceNotFoundException, MalformedObjectNameException, MBeanProxyCreationException, NamingException, CreateException
	{
        String  usrAut = controladorSesion.getToken().getUser();
        String pasAut = controladorSesion.getToken().getPassword();
        Principal principal = null;
        if (requiresAnonymUser(request, loginConfig))
        {
        	// Authenticate with the credentials of a fresh anonymous session
        	ControladorSesion s = new ControladorSesion();
        	s.autenticar();
        	usrAut = s.getToken().getUser();
        	pasAut = s.getToken().getPassword();
        }
        principal = context.getRealm().authenticate(usrAut, pasAut);
        if (principal != null && validateAuthenticationMethod(request, loginConfig, principal))
        {
        	if (debug)  log.debug("Autenticación correcta de usuario "+principal.getName());
            request.getSessionInternal(true).setNote(Constants.FORM_PRINCIPAL_NOTE,
            		principal);
            
            register (request, response, principal,
                loginConfig.getAuthMethod(),
                usrAut, 
                pasAut);
            return true;
        } else {
        	return false;
        }
    }

	/**
	 * Unwraps a SeyconGenericPrincipal to its caller principal and reads the credential type from
	 * a SeyconPrincipal. Any other principal type is checked as PASSWORD_CREDENTIAL.
	 */
	private boolean validateAuthenticationMethod(Request request, LoginConfig config,
			Principal principal) {
		int authenticationMethod = SeyconPrincipal.PASSWORD_CREDENTIAL;
		if (principal instanceof SeyconGenericPrincipal)
		{
			SeyconGenericPrincipal genericPrincipal = (SeyconGenericPrincipal) principal;
			principal = genericPrincipal.getCallerPrincipal();
		}
		if (principal instanceof SeyconPrincipal)
		{
			SeyconPrincipal seyconPrincipal = (SeyconPrincipal) principal;
			authenticationMethod = seyconPrincipal.getCredentialType();
		}
		if (! isValidMethod(request, config, authenticationMethod))
		{
			log.info("Authentication insufficient for user "+principal.getName());
            return false;
		}
		return true;
	}
	
    /**
     * Ends the session and sends a 500 whose message depends on whether a controller exists. A
     * failure here is logged and rethrown as IOException.
     */
    protected void sendErrorResponse(ControladorSesion controladorSesion, Request request, Response response) throws IOException{
    	try
    	{
	        HttpServletResponse hres = response.getResponse ();
	        HttpServletRequest hreq = request.getRequest ();

	        deleteSesion(hreq, hres, controladorSesion);
            if (controladorSesion == null)
    			hres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
			                    "Servicio temporalmente no disponible. Disculpe las molestias");
            else
    			hres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
			                    "No se puede realizar proceso de login. Cierre el navegador e intentelo de nuevo");
    	} catch (Exception ex) {
    		log.error(ex);
    		throw new IOException ("Excepción controlando error");
    	}
    }

    /**
     * Returned by getInfo; the subclass hides it with its own field.
     */
    protected static final String info = "es.bralera.loginModule/Autenticador/1.0";
}
