package es.bralera.loginModule.client;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

/**
 * A remote client in its own VM: RemoteLogin user password jnp://host:port prints the session
 * identifier and key that SeyconCallbackHandler fills in.
 */
public class RemoteLogin {

	public static void main(String[] args) throws Exception {
		NameCallback name = new NameCallback("user");
		PasswordCallback password = new PasswordCallback("password", false);
		new SeyconCallbackHandler(args[0], args[1], args[2]).handle(new Callback[] { name, password });
		System.out.println("name=" + name.getName());
		System.out.println("password=" + new String(password.getPassword()));
	}
}
