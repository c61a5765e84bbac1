package es.bralera.loginModule.auth;

import java.security.Principal;
import java.util.List;

import org.apache.catalina.Realm;
import org.apache.catalina.realm.GenericPrincipal;

/**
 * Principal de Tomcat con los roles de la sesión, que lleva el SeyconPrincipal del usuario como
 * principal del llamante.
 */
public class SeyconGenericPrincipal extends GenericPrincipal {

	public SeyconGenericPrincipal(Realm realm, String name, String password, List roles,
			Principal callerPrincipal) {
		super(realm, name, password, roles, callerPrincipal);
	}

	/**
	 * Returns the callerPrincipal given to the constructor, or null when none was given.
	 */
	public Principal getCallerPrincipal() {
		return userPrincipal;
	}
}
