package es.bralera.loginModule.auth;

import java.security.Principal;
import java.util.List;

import org.apache.catalina.realm.RealmBase;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Realm de Tomcat que acepta el identificador de sesión y la clave que SeyconAuthenticator
 * registra: reconstruye el controlador de sesión, lo verifica y devuelve el principal con los roles
 * del dominio del servicio SeyconRealm.
 */
public class SeyconRealm extends RealmBase {

	private static Log log = LogFactory.getLog(SeyconRealm.class);

	@Override
	public Principal authenticate(String username, String credentials) {
		try {
			// The username and credentials carry the two halves of a session identifier; any
			// failure to rebuild or verify it returns null, so the request is unauthenticated.
			ControladorSesion controlador = new ControladorSesion(username, credentials);
			if (!controlador.verify())
				return null;
			Principal principal = controlador.obtenerPrincipal();
			// Roles are requested only for the realm name that the controller's MBean reports.
			List roles = controlador.obtenerRoles(new String[] { controlador.getMBean().getRealmName() });
			return new SeyconGenericPrincipal(this, principal.getName(), credentials, roles, principal);
		} catch (Exception e) {
			log.debug("Sesión no válida", e);
			return null;
		}
	}

	@Override
	protected String getName() {
		return "SeyconRealm";
	}

	@Override
	protected String getPassword(String username) {
		return null;
	}

	@Override
	protected Principal getPrincipal(String username) {
		return null;
	}
}
