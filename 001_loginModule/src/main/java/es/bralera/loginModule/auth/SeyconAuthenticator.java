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
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.HttpRequest;
import org.apache.catalina.HttpResponse;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.mx.util.MBeanProxyCreationException;

/**
 * Base valve for the session-controller login. It reuses or replaces the browser's
 * ControladorSesion, asks the subclass to process credentials, and registers a principal with the
 * realm. Subclasses supply the login page, credential parsing, redirect restore and the accepted
 * credential types.
 */
public abstract class SeyconAuthenticator extends AuthenticatorBase {


    /**
     * Constant that declares the name of the session attribute that contains the route of the
     * first request from an untrusted IP
     */
	private static final String IPROUTE_SESSION_ATTRIBUTE = "$$seycon$$-UntrustedIPRoute";
	
    /**
     * Abstract action code
     */
    protected final int ACTION_FAIL = 1;
    protected final int ACTION_SUCCESS = 2;
    /**
     * Codes returned by processNewSession. In authenticate, 0 means processNewSession was not
     * called on this request.
     */
    protected final int ACTION_REDIRECT = 3;
    protected final int ACTION_ERROR = 4;

    private static Log log = LogFactory.getLog(SeyconAuthenticator.class);
    /**
     * This is read once when the class loads, so changing the log level later does not affect the
     * messages guarded by it.
     */
    private static boolean debug = log.isDebugEnabled();

    static final String RESOURCES_DIR = "j_security_check_resource";

    protected static final String info = "es.bralera.loginModule/Autenticador/1.0";

    public String getInfo() {
        return (info);
    }
    
    public boolean authenticate(HttpRequest request, HttpResponse response, LoginConfig config) throws IOException{

        HttpServletRequest hreq = (HttpServletRequest)request.getRequest();
        HttpServletResponse hres = (HttpServletResponse)response.getResponse();

        boolean invalidAuthenticationMethod = false;
        Principal principal = ((HttpServletRequest)request.getRequest()).getUserPrincipal();
        // An existing principal is accepted only if its credential type still passes
        // isValidMethod. Otherwise the current controller is discarded below and the user must log
        // in again.
        if (principal != null) {
            if (validateAuthenticationMethod (request, config, principal))
            {
            	// el usuario ya está identificado
                if (log.isTraceEnabled()){
	                log.trace ("Already authenticated '" + principal.getName()+"'");	                
	                
	                // This is tracing only; any failure here is ignored so logging cannot reject
	                // an already authenticated request.
	                try {
	                	ControladorSesion controladorSesion = ControladorSesion.getControlador(hreq);
	                	if (controladorSesion != null)
	                	{
	       	                log.trace("id="+controladorSesion.getToken().getUser());
	       	                // Only whether a password is present is logged, never its value.
	       	                log.trace("pass="+(controladorSesion.getToken().getPassword() == null ? null : "****"));
	                	}
	                }
                	catch(Exception e){
                	}
                	
                }
                return true;
            }
            else
            {
            	// el usuario ya estaba identificado. Pero se va reidentificar con otro método de autenticación (otro algoritmo, ....)
            	invalidAuthenticationMethod = true;
            }
        }

        ControladorSesion controladorSesion = null;
        // This stays 0 when the controller already held a password. That value later selects
        // restoreRedirect.
        int action = 0;
        
        try {
            // Intentamos recuperar controlados de sesión
            try {
                // If the lookup throws, the session is treated as expired, and a null controller
                // leads to a fresh one.
                controladorSesion = ControladorSesion.getControlador (hreq);
                // When the principal's method was insufficient, the old controller is deleted so
                // its stored password cannot authenticate again.
                if (invalidAuthenticationMethod
                    && controladorSesion != null)
                {
                    // Eliminar la sesión
                    deleteSesion (
                        (HttpServletRequest) request.getRequest(),
                        (HttpServletResponse) response.getResponse(),
                        controladorSesion);
                    controladorSesion = null;
                }
                if (debug) log.debug("Sesion existente");
            } catch (Exception e){
                if (debug) log.debug("Sesion expirada");
            }
            if (controladorSesion == null) {
                // No existe sesión en el proveedor para ese navegador: Lo creamos
                controladorSesion = createSesion(hres);
            }
            else 
                if (controladorSesion.getToken().getPassword() == null){
  
                    // Comprobar que el usuario tenga la sesion con el proveedor
                    try {
                        // A controller without a password must still have a live provider session.
                        // If verify returns false or throws, it is replaced.
                        if (!controladorSesion.getSessionEJB().verify(null)) {
                            controladorSesion = createSesion(hres);
                        }
                    } catch (Exception e){
                        // No hay sesión con el proveedor: Lo recreamos
                        controladorSesion = createSesion(hres);
                    }
                }

            // FAIL and ERROR end the request here. SUCCESS and REDIRECT fall through to the
            // password check below.
            if (controladorSesion.getToken().getPassword() == null) {
                // No existe password en el controlador de sesión: El usuario aún no se ha autenticado
                if (debug) log.debug("No existe cookie de autenticación y redireccionamos a login");

                // Processar POST de nueva conexión
                action = processNewSession (controladorSesion, request, response, config);
                if (action == ACTION_FAIL) return false;
                else 
                if (action == ACTION_ERROR){
                     sendErrorResponse (controladorSesion, request, response);
                     return false;
                }
            }

            // The password is read again because processNewSession may have just set it.
            if (controladorSesion.getToken().getPassword() != null)
            {
                // The IP check runs before any principal is registered. A true result means an
                // error response has already been sent.
                if (detectIPChange (request, response, controladorSesion)) return false;
                else
                if (createPrincipal (request, response, controladorSesion, config)) {
                    // REDIRECT means the subclass has already answered, so the pipeline stops. On
                    // 0 the saved redirect is restored first. SUCCESS continues to the resource.
                    if (action == ACTION_REDIRECT) return false;
                    else if (action == 0) {
                        restoreRedirect (controladorSesion, request, response, config);
                        return true;
                    }
                    else return true;
                } else {
                    deleteSesion (hreq, hres, controladorSesion);
                    controladorSesion = createSesion(hres);
                }
            }

            // This is reached when no password was obtained or the realm rejected it. In the
            // second case the controller has just been deleted and replaced.
            if (debug) log.debug("Autenticación incorrecta y redireccionamos a login");

            showLoginPage (controladorSesion, request, response, config);
            return false;

        } catch (Exception e){
        	
            // Excepción durante el proceso
            log.error("Error en proceso de login", e);

            // Intentar mostrar pantalla de login
            try
            {
                // Without a controller no login page can be shown, so a 500 error is sent. If the
                // login page itself fails, the 500 error is sent as well.
                if (controladorSesion == null)
                    sendErrorResponse (controladorSesion, request, response);
                else
                    showLoginPage (controladorSesion, request, response, config);// Hemos podido mostrar la pantalla de login con el error
            } catch (Exception ex)
            {
                log.error ("No se puede mostrar pantalla de login tras excepción en proceso de login", ex);
                sendErrorResponse (controladorSesion, request, response);
                return false;
            }
        }
        // Every exception path ends with the request not authenticated.
        return false;
    }


    /**
     * Detect IP changes
     * @param request
     * @param response
     * @return true si la sesión se ha eliminado y se ha enviado un error
     */
    private boolean detectIPChange (
        HttpRequest request,
        HttpResponse response,
        ControladorSesion controlador) throws IOException
    {
    	// Obtiene la ruta de una IP no confiable
    	String untrustedRoute = ClientIPValve.getUntrustedIPRoute();
    	// A null route means the client IP is trusted and is never compared.
    	if (untrustedRoute == null) {
    		//Si la IP es confiable, se asume que no hubo cambio de IP
    		return false;
    	}

        HttpServletRequest hreq = (HttpServletRequest) request.getRequest();

        HttpServletResponse hres = (HttpServletResponse) response.getResponse();

        try {
        	
        	// The route stored when the controller was created must equal the current one. A
        	// mismatch deletes the session and answers 400.
        	String current = controlador.getSessionEJB().getIPRoute();
        	if (untrustedRoute.equals(current)){
                // Validamos que la sesión no ha cambiado de IP
                return false;
            }
                
        	log.warn("User "+controlador.getSessionEJB().obtenerPrincipal().getIntranetUser()+
        			" has changed from IP "+current+" to "+untrustedRoute);
            // Borrar la sesión del navegador
            deleteSesion (hreq, hres, controlador);
            hres.sendError (HttpServletResponse.SC_BAD_REQUEST, "Su dirección IP ha cambiado.");
            return true;

        } catch (Exception e){
            // Failing to read the stored route is treated as an expired session, with the same
            // deletion and 400.
            deleteSesion (hreq, hres, controlador);
            hres.sendError (HttpServletResponse.SC_BAD_REQUEST,
                    "Su sesión ha caducado. Por favor, identifíquese de nuevo");
            return true;
        }
    }


    /**
     * Elimina una sesión
     * @param hreq
     * @param hres
     * @param controlador
     */
    private void deleteSesion (
        HttpServletRequest hreq,
        HttpServletResponse hres,
        ControladorSesion controlador)
    {
        // This is best effort: the first failing step skips the rest and nothing is reported.
        try {
            HttpSession s = hreq.getSession(false);
            if (s != null) s.invalidate();
            Cookie cookie = controlador.getCookie();
            // A max age of 0 makes the browser discard the cookie.
            cookie.setMaxAge(0);
            hres.addCookie(cookie);
            if(controlador!=null) controlador.getSessionEJB().remove();
        } catch (Exception e)
        {
            return;
        }
    }


    /**
     * Crea una nueva sesión
     * @param hres
     * @return ControladorSesion creado
     * @throws IOException
     * @throws NamingException
     * @throws CreateException
     * @throws ClassNotFoundException
     * @throws InstanceNotFoundException
     * @throws MalformedObjectNameException
     * @throws MBeanProxyCreationException
     */
    private ControladorSesion createSesion(
            HttpServletResponse hres)
    throws IOException, NamingException, CreateException, ClassNotFoundException, InstanceNotFoundException,
    MalformedObjectNameException, MBeanProxyCreationException {

    	// The cookie goes out immediately so the browser presents this controller on its next
    	// request.
    	ControladorSesion controladorSesion = new ControladorSesion();
        hres.addCookie(controladorSesion.getCookie());
        
        //Restaura la IP original del request para asociarla a la sesión
       	String untrustedRoute = ClientIPValve.getUntrustedIPRoute();
       	// Only untrusted clients get a route stored, which detectIPChange later compares.
       	if (untrustedRoute != null)
       		controladorSesion.getSessionEJB().setIPRoute(untrustedRoute);
       	
       	return controladorSesion;	
    }

    
    /**
     * Recuperaría un redireccionamiento de página
     * @param controladorSesion
     * @param request
     * @param response
     * @param loginConfig
     * @throws IOException
     * @throws ClassNotFoundException 
     */
    protected abstract void restoreRedirect(
            ControladorSesion controladorSesion,
            HttpRequest request,
            HttpResponse response,
            LoginConfig loginConfig)
    throws IOException, ClassNotFoundException;


    
    /**
     * Mostrar página de login
     * @param controladorSesion controlador de la sesión a reusar
     * @param request
     * @param response
     * @param loginConfig
     * @throws IOException
     * @throws ClassNotFoundException 
     * @throws ServletException
     */
    protected abstract void showLoginPage(
            ControladorSesion controladorSesion,
            HttpRequest request,
            HttpResponse response,
            LoginConfig loginConfig)
    throws IOException, ClassNotFoundException, ServletException;


    /**
     * Processar una nueva conexión
     * @param controladorSesion
     * @param request
     * @param response
     * @param loginConfig
     * @return código de acción
     * @throws IOException
     * @throws ClassNotFoundException 
     * @throws ServletException
     */
    protected abstract int processNewSession(
            ControladorSesion controladorSesion,
            HttpRequest request,
            HttpResponse response,
            LoginConfig loginConfig)
    throws IOException, ClassNotFoundException, ServletException;


    /**
     * Determina si el método de autenticación es válido para el usuario
     * @param request Request HTTP
     * @param config LoginConfig
     * @param method Método de autenticación indicado por el usuario
     * @return true si el método es válido
     */
    protected abstract boolean isValidMethod(
            HttpRequest request,
            LoginConfig config,
            int method);
    
    /**
     * Determina si se debe utilizar el usuario anonimo para la autenticacion
     * del usuario
     */
    protected abstract boolean requiresAnonymUser(HttpRequest request, LoginConfig loginConfig);

    /**
     * Creación y autenticación de un nuevo principal en el contexto
     * @param request Request
     * @param response Response
     * @param controladorSesion Controlador de la sesión
     * @param loginConfig Login Config
     * @return true si el usuario se ha autenticado
     * @throws IOException
     * @throws AuthenticationFailureException
     */
    protected boolean createPrincipal (
        HttpRequest request,
        HttpResponse response,
        ControladorSesion controladorSesion,
        LoginConfig loginConfig)
    throws IOException, AuthenticationFailureException,
        InstanceNotFoundException, MalformedObjectNameException,
        MBeanProxyCreationException, NamingException, CreateException
    {
        // Tratar de autenticar el usuario
        String usrAut = controladorSesion.getToken().getUser();
        String pasAut = controladorSesion.getToken().getPassword();
        Principal principal = null;
        
        // Credentials from a separate, freshly authenticated controller replace the session's own.
        // Those anonymous credentials are the ones validated and registered below.
        if( requiresAnonymUser( request,loginConfig))
        {
        	ControladorSesion s = new ControladorSesion();
        	s.autenticar();
            usrAut = s.getToken().getUser();
            pasAut = s.getToken().getPassword();        	
        }

        // Autenticar contra el realm
        principal = context.getRealm().authenticate(usrAut, pasAut);
        // A realm principal must also pass the credential-type check, or the login counts as
        // failed.
        if ( (principal != null) && validateAuthenticationMethod (request, loginConfig, principal))
        {
            // Hemos autenticado con el realm. Grabar el principal en la sesión y retornar
            if (debug)
                log.debug("Autenticación correcta de usuario "+
                       principal.getName());

            // Save the authenticated Principal in our session
            getSession(request, true).setNote(Constants.FORM_PRINCIPAL_NOTE, principal);
            register(request, response, principal, loginConfig.getAuthMethod(), usrAut, pasAut);
            return true;
        }

        // No se ha autenticado el usuario
        return false;
    }
    
    /**
     * Valida el método de autenticación del usuario
     * @param request
     * @param loginConfig
     * @param principal
     * @return true si el método de autenticación es suficiente
     */
    private boolean validateAuthenticationMethod (
        HttpRequest request,
        LoginConfig loginConfig,
        Principal principal)
    {
        // Principals that carry no credential type are treated as password logins.
        int authenticationMethod = SeyconPrincipal.PASSWORD_CREDENTIAL;

        // The generic wrapper is unwrapped so the caller principal's credential type is checked.
        if (principal instanceof SeyconGenericPrincipal)
        {
            SeyconGenericPrincipal p = (SeyconGenericPrincipal)principal;
            principal = p.getCallerPrincipal();
        }

        if (principal instanceof SeyconPrincipal)
        {
            SeyconPrincipal p = (SeyconPrincipal)principal;
            authenticationMethod = p.getCredentialType();
        }

        if (! isValidMethod (request, loginConfig, authenticationMethod) )
        {
            log.info ("Authentication insufficient for user "+
                    principal.getName());
            return false;
        }

        return true;
    }

    /**
     * Send error response to user
     * @param controladorSesion Controlador de la sesión
     * @param request HTTP request
     * @param response HTTP response
     * @throws IOException
     */
    protected void sendErrorResponse (
        ControladorSesion controladorSesion,
        HttpRequest request,
        HttpResponse response)
    throws IOException
    {
        try
        {
            HttpServletResponse hres = (HttpServletResponse) response.getResponse();
            HttpServletRequest hreq = (HttpServletRequest) request.getRequest();

            deleteSesion (hreq, hres, controladorSesion);

            // A null controller means the session controller service could not be reached at all.
            if (controladorSesion == null)
            {
                // Esto sucede si no se puede conectar con el servicio de
                // controladores de sesión
                hres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Servicio temporalmente no disponible. Disculpe las molestias");
            } else {
                hres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No se puede realizar proceso de login. Cierre el navegador e intentelo de nuevo");
            }
        } catch (Exception ex)
        {
            // No se ha podido mandar el error de vuelta
            log.error(ex);
            // Any failure while sending the error surfaces as an IOException to the caller.
            throw new IOException ("Excepción controlando error");
        }
    }
}
