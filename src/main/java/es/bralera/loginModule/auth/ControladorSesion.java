/*
 * Ties a web login to a remote session bean. Each instance holds an AuthorizationToken and, for
 * brand-new sessions only, the SesionEJB created through the SeyconRealm MBean. The no-argument
 * constructor creates the session, while getControlador rebuilds one from the request cookie and
 * keeps it only if verify accepts it. The autenticar methods store the string the bean returns as
 * the token password, and getCookie writes the identifier and that password back to the browser.
 * Failures are wrapped by rethrow and kept for getCause.
 */
package es.bralera.loginModule.auth;

import es.bralera.loginModule.client.AuthenticationFailureException;
import es.bralera.loginModule.client.AuthorizationToken;
import es.bralera.loginModule.client.SesionEJBProxy;
import es.bralera.loginModule.ejb.interfaces.SesionEJB;
import es.bralera.loginModule.jmx.SeyconRealmClientMBean;
import es.bralera.signatura.api.Signature;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.RemoveException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanProxyCreationException;
import org.jboss.mx.util.MBeanServerLocator;

/**
 * Logic code linking the Web Login Module and the Sesion EJB to support access
 * to the EJB methods via Login Module credentials. A cookie is generated with
 * the session identifier.
 * 
 */
public class ControladorSesion implements Serializable {
	// Variables persistentes durante la vida del objeto
	private AuthenticationFailureException lastException;
	/**
	 * Carries the session identifier and, after authentication, the password string that goes into
	 * the cookie.
	 */
	private AuthorizationToken token;
	/**
	 * Set only by the no-argument constructor; it stays null for controllers rebuilt from a cookie
	 * or from user and password.
	 */
	private SesionEJB ejb;
	/**
	 * Once true, getCookie emits a deleting cookie instead of the session one.
	 */
	boolean logout = false;

	// Constructor: Cuando se genera una sesion nueva.
	public ControladorSesion() throws InstanceNotFoundException, MalformedObjectNameException,
			MBeanProxyCreationException, RemoteException, NamingException, CreateException {
		SeyconRealmClientMBean mbean = getMBean();
		// Asks the realm MBean for a new session bean and copies its identifier into a fresh
		// token, so the cookie can later name this session.
		ejb = mbean.createNewSesion();
		token = new AuthorizationToken();
		token.setIdentifier(ejb.getSessionIdentifier());
	}

	// Constructor: Cuando se recupera una sesion previa a partir del valor de la cookie.
	public ControladorSesion(String value) throws IOException {
		// The cookie value goes to AuthorizationToken unchanged; nothing remote happens until
		// verify or getProxy.
		token = new AuthorizationToken(value);
	}

	// Constructor: Cuando se recupera una sesion previa del usuario y
	// el password.
	public ControladorSesion(String user, String pass) throws ClassNotFoundException, InvalidKeyException,
			SignatureException, NoSuchAlgorithmException, InstanceNotFoundException, MalformedObjectNameException,
			MBeanProxyCreationException, IOException, NamingException, CreateException {
		token = new AuthorizationToken(user, pass);
	}

	// Metodos de Proxy para el acceso remoto al EJB.
	public SesionEJBProxy getProxy() throws IOException, ClassNotFoundException {
		// A new session talks to its own bean directly, while a rebuilt one gets a proxy from the
		// identifier in its token.
		if (ejb != null)
			return new SesionEJBProxy(ejb);
		return token.getIdentifier().getProxy();
	}

	// Metodo para generar la cookie al exterior
	public Cookie getCookie() throws InstanceNotFoundException, MalformedObjectNameException,
			MBeanProxyCreationException, RemoteException, IOException, ClassNotFoundException {
		Cookie c = new Cookie("DummyCookie", "IgnoreMe");
		try {
			if (!logout) {
				// The value is the session identifier, followed by ":" and the password once
				// authenticated. getControlador later reads it back through the one-argument
				// constructor.
				String id = getProxy().getSessionIdentifier().toString();
				if (token.getPassword() != null)
					id += ":" + token.getPassword();
				c = new Cookie(getCookieName(), id);
				// Max age -1 makes it a browser-session cookie that is not kept after the browser
				// closes.
				c.setMaxAge(-1);
			}
		} catch (Exception e) {
			// Any failure while building the value, such as an unreachable session, switches this
			// instance to logout mode for good.
			logout = true;
		}
		if (logout) {
			// An empty value with max age 0 tells the browser to delete the cookie. Name, domain
			// and path must match the stored cookie, which is why both branches share them.
			c = new Cookie(getCookieName(), "");
			c.setMaxAge(0);
		}
		if (getMBean().getDomain() != null)
			c.setDomain(getMBean().getDomain());
		c.setPath("/");
		return c;
	}

	/**
	 * Static so getControlador can compute it before any instance exists. The realm name in it
	 * keeps each realm's cookie apart.
	 */
	private static String getCookieName() throws InstanceNotFoundException, MalformedObjectNameException,
			MBeanProxyCreationException {
		return "es.bralera.loginModule/" + getStaticMBean().getRealmName();
	}

	// Metodo estatico de generacion del controlador a partir de la cookie
	// generada previamente.
	public static ControladorSesion getControlador(HttpServletRequest request) throws InvalidKeyException,
			InstanceNotFoundException, MalformedObjectNameException, SignatureException, NoSuchAlgorithmException,
			MBeanProxyCreationException, ClassNotFoundException, IOException, NamingException, CreateException {
		Cookie[] cookies = request.getCookies();
		String cookieName = getCookieName();
		// Returns the first cookie with the realm's name whose token verifies. Cookies that fail
		// or throw AuthenticationFailureException are skipped, and null means no usable session,
		// including when the request has no cookies at all.
		for (int i = 0; ((cookies != null) && (i < cookies.length)); i++) {
			if (cookies[i].getName().equals(cookieName)) {
				ControladorSesion c = new ControladorSesion(cookies[i].getValue());
				try {
					if (c.verify())
						return c;
				} catch (AuthenticationFailureException e) {
				}
			}
		}
		return null;
	}

	// Objetos de acceso al JBOSS MBean Server.
	private SeyconRealmClientMBean mbean = null;

	/**
	 * Cached per instance only, so every controller rebuilt from a cookie looks the MBean up
	 * again.
	 */
	public SeyconRealmClientMBean getMBean() throws InstanceNotFoundException, MalformedObjectNameException,
			MBeanProxyCreationException {
		if (mbean == null) {
			MBeanServer mbeanServer = MBeanServerLocator.locateJBoss();
			ObjectInstance obj = mbeanServer.getObjectInstance(new ObjectName("jboss.security", "service", "SeyconRealm"));
			mbean = (SeyconRealmClientMBean) MBeanProxy.get(SeyconRealmClientMBean.class, obj.getObjectName(), mbeanServer);
		}
		return mbean;
	}

	/**
	 * Unlike getMBean, looks the service up on every call.
	 */
	public static SeyconRealmClientMBean getStaticMBean() throws InstanceNotFoundException,
			MalformedObjectNameException, MBeanProxyCreationException {
		MBeanServer mbeanServer = MBeanServerLocator.locateJBoss();
		ObjectInstance obj = mbeanServer.getObjectInstance(new ObjectName("jboss.security", "service", "SeyconRealm"));
		return (SeyconRealmClientMBean) MBeanProxy.get(SeyconRealmClientMBean.class, obj.getObjectName(), mbeanServer);
	}

	// Metodos tipicos
	public AuthenticationFailureException getCause() {
		return lastException;
	}

	public AuthorizationToken getToken() {
		return token;
	}

	protected static boolean isValidHandle(String username, String password) {
		// True when either string is longer than 80 characters and has its first colon after
		// position 20; && binds tighter than ||, so each pair is tested on its own.
		return (username.indexOf(":") > 20 && username.length() > 80 || password.indexOf(":") > 20 && password.length() > 80);
	}

	/**
	 * Makes two checks in order. First it checks the identifier against the realm's public key
	 * locally, returning false without contacting the bean if that fails. Then the session bean
	 * checks the password. Any exception becomes an AuthenticationFailureException.
	 */
	public boolean verify() throws AuthenticationFailureException {
		try {
			PublicKey pkey = this.getMBean().getPublicKey();
			if (!token.getIdentifier().verify(pkey))
				return false;
		} catch (Exception e1) {
			throw rethrow(e1);
		}

		try {
			return token.getIdentifier().getProxy().verify(token.getPassword());
		} catch (RemoteException e) {
			throw rethrow(e);
		} catch (IOException e) {
			throw rethrow(e);
		} catch (ClassNotFoundException e) {
			throw rethrow(e);
		}
	}

	/**
	 * Returns instead of throwing so callers can write "throw rethrow(e)", and saves the same
	 * object for getCause. An AuthenticationFailureException is kept as is; anything else is
	 * wrapped.
	 */
	private AuthenticationFailureException rethrow(Exception e) {
		if (e instanceof AuthenticationFailureException) {
			lastException = (AuthenticationFailureException) e;
		} else {
			lastException = new AuthenticationFailureException(e);
		}
		return lastException;
	}

	public Principal obtenerPrincipal() throws AuthenticationFailureException {
		try {
			return getProxy().obtenerPrincipal();
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	public List obtenerRoles(String[] domains) throws AuthenticationFailureException {
		try {
			return getProxy().obtenerRoles(domains);
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	public String autenticar(String username, String password) throws AuthenticationFailureException {
		try {
			// Needs the bean from the no-argument constructor. On a rebuilt controller
			// getSesionEJB is null, and the resulting exception is reported as an
			// AuthenticationFailureException. The returned value becomes the password written into
			// the next cookie.
			token.setPassword(getSesionEJB().autenticar(username, password));
			return token.getPassword();
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	public String autenticar() throws AuthenticationFailureException {
		try {
			token.setPassword(getSesionEJB().autenticar());
			return token.getPassword();
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	public String autenticar(Signature signature) throws AuthenticationFailureException {
		try {
			token.setPassword(getSesionEJB().autenticar(signature));
			return token.getPassword();
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	public String autenticar(Object obj) throws AuthenticationFailureException {
		try {
			token.setPassword(getSesionEJB().autenticar(obj));
			return token.getPassword();
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	public String autenticar(X509Certificate[] certificateChain) throws AuthenticationFailureException {
		try {
			token.setPassword(getSesionEJB().autenticar(certificateChain));
			return token.getPassword();
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	public void addCookie(HttpServletResponse response) throws InstanceNotFoundException,
			MalformedObjectNameException, MBeanProxyCreationException, RemoteException, IOException,
			ClassNotFoundException {
		// A null response is accepted and nothing is added.
		if (response != null)
			response.addCookie(getCookie());
	}

	public void logout() throws RemoteException, RemoveException, IOException, ClassNotFoundException,
			AuthenticationFailureException {
		// The thrown exception lands in the same catch, so the method prints a stack trace and
		// returns normally whether or not remove succeeded.
		try {
			getProxy().remove();
			throw new Exception("Closing token");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public SesionEJB getSesionEJB() {
		return ejb;
	}

	public boolean isNewSession() {
		// True only for controllers built by the no-argument constructor, the only place ejb is
		// set.
		return ejb != null;
	}

	public boolean isValidSession() {
		// True once the token carries a password.
		return token.getPassword() != null;
	}

	public void expireCookie(HttpServletResponse hres) throws InstanceNotFoundException,
			MalformedObjectNameException, MBeanProxyCreationException, RemoteException, IOException,
			ClassNotFoundException {
		// Removal and authentication failures are ignored here so that the cookie from getCookie
		// is still added.
		try {
			this.logout();
		} catch (RemoveException e) {
		} catch (AuthenticationFailureException e) {
		}
		hres.addCookie(this.getCookie());
	}

}
