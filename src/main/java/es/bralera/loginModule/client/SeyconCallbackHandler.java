package es.bralera.loginModule.client;

import es.bralera.loginModule.ejb.interfaces.SesionEJB;
import es.bralera.loginModule.ejb.interfaces.SesionEJBHome;

import java.io.IOException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Clase CallBackHandler para la conexion de clientes JBoss
 * 
 */
public class SeyconCallbackHandler implements CallbackHandler {
	
	private String username;

	private String password;

	private String url = null;
	/**
	 * The three values are kept as given and used only when handle runs; the url also decides
	 * which naming context factory is used.
	 */
	public SeyconCallbackHandler(String username, String password, String url) {
		super();
		this.username=username;
		this.password=password;
		this.url=url;
	}

	/**
	 * The loop only collects callbacks; nothing is filled until a remote session has been created
	 * and authenticated, so each handle call opens a new session on the server.
	 */
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		NameCallback ncb = null;
		PasswordCallback pcb = null;

		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof NameCallback) {
				ncb = (NameCallback) callbacks[i];
			} else if (callbacks[i] instanceof PasswordCallback) {
				pcb = (PasswordCallback) callbacks[i];
			} else {
				// Any callback other than name or password aborts the request before the server is
				// contacted.
				throw new UnsupportedCallbackException(callbacks[i],
						"Unrecognized Callback");
			}
		}

		// If no NameCallback or PasswordCallback was passed, the null reference fails in this
		// block and comes out as the IOException below, like any naming or remote error.
		try {						
			// The name given to the login module is the signed session identifier in text form,
			// and the password is the key returned by autenticar, not the user's own password.
			Credenciales credenciales = obtenerCredenciales(this.username, this.password,this.url);
			ncb.setName(credenciales.getUsr());
			pcb.setPassword(credenciales.getPwd());
			System.out.println("Sesion="+credenciales.getUsr());
			credenciales = null;

		} catch (Exception exc) {
			// Only the message is kept; the original exception is not attached as a cause.
			throw new IOException(exc.getLocalizedMessage());
		}
	}


	/**
	 * Clase con las credenciales de una sesión (usuario y password).
	 * <b> Atención!. Usar con precaución. </b>
	 */
	private class Credenciales {

		/**
		 * Contraseña
		 */
		private char[] pwd;
		/**
		 * Usuario
		 */
		private String usr;

		/**
		 * Constructor
		 * 
		 * @param usr
		 *            Usuario
		 * @param pwd
		 *            Contraseña
		 */
		private Credenciales(String usr, char[] pwd) {
			this.usr = usr;
			this.pwd = pwd;
		}

		public char[] getPwd() {
			return pwd;
		}

		public void setPwd(char[] pwd) {
			this.pwd = pwd;
		}

		public String getUsr() {
			return usr;
		}

		public void setUsr(String usr) {
			this.usr = usr;
		}

	}
	
	
	/**
	 * Protocolo JNP<br>
	 * Java Naming and Directory Interface para JBoss.
	 */
	private static final String JNP_PROTOCOL = "jnp://";
	
	/**
	 * Protocolo HTTP
	 */
	private static final String HTTP_PROTOCOL = "http://";
	
	
	/**
	 * Factoria de contextos de Nombramiento JNP
	 */
	private static final String JNP_INITIAL_CONTEXT_FACTORY =
		"org.jnp.interfaces.NamingContextFactory";
	
	/**
	 * Factoria de contextos de Nombramiento HTTP
	 */
	private static final String HTTP_INITIAL_CONTEXT_FACTORY =
		 "org.jboss.naming.HttpNamingContextFactory";
	
	
	/**
	 * Esquema de las url.
	 */
	private static final String URL_PKG_PREFIXES ="org.jboss.naming:org.jnp.interfaces";
	

	/**
	 * Obtenemos las credenciales de una sesión
	 * 
	 * @return Objeto con las credenciales del sesión.
	 */
	private Credenciales obtenerCredenciales(String user,String pass,String url) throws Exception {
		

		Properties props = new Properties();
		props.put(Context.PROVIDER_URL, url);
		props.put(Context.INITIAL_CONTEXT_FACTORY, getInitialContextFactory(url));
		props.put(Context.URL_PKG_PREFIXES,URL_PKG_PREFIXES);
		
		
		InitialContext initialContext =  new InitialContext(props);
		

		Object objRef;
		try {
			// The context is closed in finally even when the lookup fails; the reference already
			// returned is used after the close.
			objRef = initialContext
					.lookup("es.bralera.loginModule.SesionEJB");
		} finally {
			initialContext.close();
		}

		SesionEJBHome homeSesion = (SesionEJBHome) PortableRemoteObject.narrow(
				objRef, SesionEJBHome.class);
		SesionEJB ejbSesion = homeSesion.create();

		SessionIdentifier id = ejbSesion.getSessionIdentifier();

		String password = ejbSesion.autenticar(user, pass);
		return new Credenciales(id.toString(), password
				.toCharArray());

		
	}
	
	/**
	 * Obtenemos la factoría de contextos de nombramiento según el protocolo utilizado por la url (JNP o HTTP)
	 * @param url 
	 * @return cadena con la class name de la factoría a utilizar
	 */
	private String getInitialContextFactory(String url)
	{
		// si la url empieza por http:// devolvemos la factoria de contextos
		// HTTP, en otro caso devolvemos la de JNP
		return (url.startsWith(HTTP_PROTOCOL) ?(HTTP_INITIAL_CONTEXT_FACTORY) : (JNP_INITIAL_CONTEXT_FACTORY));
	}

}
