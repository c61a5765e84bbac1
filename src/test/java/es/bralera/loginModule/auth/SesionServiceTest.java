/*
 * Drives ControladorSesion directly. It authenticates by password, certificate or another
 * session's token and issues a cookie named "es.bralera.loginModule/seycon". The cookie's value
 * has three colon-separated parts: the second a Base64 signature and the third the session key.
 * getControlador finds the controller again from a request carrying that cookie, and returns null
 * once the cookie no longer verifies, whether altered, expired or logged out. Failures arrive as
 * AuthenticationFailureException carrying the numeric code as a string. The realm duration, shared
 * with the other tests, is restored in finally.
 */
package es.bralera.loginModule.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.bralera.loginModule.TestHost;
import es.bralera.loginModule.client.AuthenticationFailureException;
import es.bralera.loginModule.client.AuthorizationToken;
import es.bralera.loginModule.client.Base64Utils;
import es.bralera.loginModule.client.SeyconPrincipal;
import es.bralera.loginModule.client.TestCerts;
import es.bralera.loginModule.ejb.interfaces.SesionEJB;
import es.bralera.loginModule.jmx.SeyconRealmServer;

import java.util.Arrays;

import javax.servlet.http.Cookie;

import org.junit.BeforeClass;
import org.junit.Test;

public class SesionServiceTest {

	static SeyconRealmServer realm;

	@BeforeClass
	public static void host() throws Exception {
		realm = TestHost.start();
	}

	/**
	 * Builds a request carrying the cookie and looks up its controller. The result is null when
	 * the cookie is not accepted.
	 */
	static ControladorSesion found(Cookie cookie) throws Exception {
		return ControladorSesion.getControlador(TestHost.request(cookie));
	}

	/**
	 * Error codes are compared as the decimal string of the int constant.
	 */
	static void assertCode(int code, AuthenticationFailureException e) {
		assertEquals(Integer.toString(code), e.getErrorCode());
	}

	@Test
	public void newSessionCookieIsFoundAgain() throws Exception {
		// A new controller issues a cookie before any login. It is found again and holds no
		// password yet.
		Cookie cookie = new ControladorSesion().getCookie();
		assertEquals("es.bralera.loginModule/seycon", cookie.getName());
		ControladorSesion c = found(cookie);
		assertNotNull(c);
		assertNull(c.getToken().getPassword());
	}

	@Test
	public void passwordLoginGivesCookieThatTheRealmAccepts() throws Exception {
		ControladorSesion c = new ControladorSesion();
		// autenticar returns the session key, and the cookie value ends with ":" plus that key.
		// The realm then accepts the user with the key as password and rejects any other key.
		String key = c.autenticar("maria", "secret");
		Cookie cookie = c.getCookie();
		assertTrue(cookie.getValue().endsWith(":" + key));
		ControladorSesion again = found(cookie);
		assertEquals(key, again.getToken().getPassword());

		SeyconGenericPrincipal p = (SeyconGenericPrincipal) new SeyconRealm().authenticate(again.getToken().getUser(), key);
		assertEquals("maria", p.getName());
		assertTrue(Arrays.asList(p.getRoles()).containsAll(Arrays.asList("usuaris", "admin", "ciutada")));
		assertEquals(SeyconPrincipal.PASSWORD_CREDENTIAL, ((SeyconPrincipal) p.getCallerPrincipal()).getCredentialType());
		assertNull(new SeyconRealm().authenticate(again.getToken().getUser(), "otra"));
	}

	@Test
	public void wrongPasswordIsTheCause() throws Exception {
		ControladorSesion c = new ControladorSesion();
		try {
			c.autenticar("maria", "wrong");
			fail("logged in with a wrong password");
		} catch (AuthenticationFailureException e) {
			assertCode(AuthenticationFailureException.WRONG_PASSWORD, e);
			// The failure is also kept on the controller as its cause.
			assertSame(e, c.getCause());
		}
	}

	@Test
	public void alteredSignatureIsRefused() throws Exception {
		ControladorSesion c = new ControladorSesion();
		c.autenticar("maria", "secret");
		// Flipping the low bit of byte 5 of the decoded signature and re-encoding it must make the
		// lookup fail. The other two parts stay unchanged.
		String[] parts = c.getCookie().getValue().split(":");
		byte[] signature = Base64Utils.fromb64(parts[1]);
		signature[5] ^= 1;
		Cookie altered = new Cookie(c.getCookie().getName(), parts[0] + ":" + Base64Utils.tob64(signature) + ":" + parts[2]);
		assertNull(found(altered));
	}

	@Test
	public void expiredSessionNoLongerVerifies() throws Exception {
		ControladorSesion c = new ControladorSesion();
		c.autenticar("maria", "secret");
		Cookie cookie = c.getCookie();
		// With duration 0 and a 20 ms wait the session has expired. Duration 1800 is put back so
		// later tests keep their sessions.
		realm.setDuration(0);
		try {
			Thread.sleep(20);
			assertNull(found(cookie));
		} finally {
			realm.setDuration(1800);
		}
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		ControladorSesion c = new ControladorSesion();
		c.autenticar("maria", "secret");
		Cookie cookie = c.getCookie();
		found(cookie).logout();
		assertNull(found(cookie));
	}

	@Test
	public void certificateLoginAndItsErrors() throws Exception {
		ControladorSesion c = new ControladorSesion();
		// A certificate login carries the signature credential type. An expired certificate gives
		// INVALID_CERT, and a String passed where a certificate is expected gives
		// CANNOT_RETRIEVE_CERT.
		c.autenticar(TestCerts.cert("persona"));
		SeyconPrincipal p = (SeyconPrincipal) found(c.getCookie()).obtenerPrincipal();
		assertEquals("12345678Z", p.getName());
		assertEquals(SeyconPrincipal.SIGNATURE_CREDENTIAL, p.getCredentialType());
		try {
			new ControladorSesion().autenticar(TestCerts.cert("caducat"));
			fail("expired certificate accepted");
		} catch (AuthenticationFailureException e) {
			assertCode(AuthenticationFailureException.INVALID_CERT, e);
		}
		try {
			new ControladorSesion().autenticar((Object) "no certificate");
			fail("no certificate accepted");
		} catch (AuthenticationFailureException e) {
			assertCode(AuthenticationFailureException.CANNOT_RETRIEVE_CERT, e);
		}
	}

	@Test
	public void tokenOfAnotherSessionIsTakenOver() throws Exception {
		// A second session authenticates with the first session's cookie value as token, and takes
		// over its user and roles. A token of the same user with a wrong key gives INVALID_TOKEN.
		ControladorSesion a = new ControladorSesion();
		a.autenticar("empresa", "secret");
		SesionEJB b = new ControladorSesion().getSesionEJB();
		b.autenticar(new AuthorizationToken(a.getCookie().getValue()));
		assertEquals("empresa", b.obtenerPrincipal().getName());
		assertTrue(b.obtenerRoles(new String[] { "seycon" }).contains("entitat"));
		try {
			b.autenticar(new AuthorizationToken(a.getToken().getUser() + ":otra"));
			fail("token with a wrong key accepted");
		} catch (AuthenticationFailureException e) {
			assertCode(AuthenticationFailureException.INVALID_TOKEN, e);
		}
	}

	@Test
	public void anonymousSessionHasNoRolesAndIdentitiesComeFromTheDatabase() throws Exception {
		SesionEJB s = new ControladorSesion().getSesionEJB();
		// An anonymous login returns a key that verifies but yields no principal, and asking for
		// roles then gives USER_REQUIRED. createIdentity still looks up accounts in the database
		// and gives USER_UNKNOWN for a name that is not there.
		String key = s.autenticar();
		assertTrue(s.verify(key));
		assertNull(s.obtenerPrincipal());
		try {
			s.obtenerRoles(new String[] { "seycon" });
			fail("roles without a user");
		} catch (AuthenticationFailureException e) {
			assertCode(AuthenticationFailureException.USER_REQUIRED, e);
		}
		assertEquals("B07123456", s.createIdentity("empresa").getNif());
		try {
			s.createIdentity("ningu");
			fail("identity of an unknown user");
		} catch (AuthenticationFailureException e) {
			assertCode(AuthenticationFailureException.USER_UNKNOWN, e);
		}
		assertFalse(s.verify("otra"));
	}
}
