/*
 * Exercises the login module over HTTP against a server that TestHost.start() brings up once, and
 * that returns the realm server the tests read and reconfigure. Most tests log in as maria with
 * Basic credentials, take the session cookie from Set-Cookie and send it back in a Cookie header.
 * Pages answer with key=value lines that line() reads. Other tests call the session servlet, whose
 * replies are Java-serialized objects, run RemoteLogin in a child JVM against the jnp port, and
 * check InvokerInterceptor locality through the JBoss Registry. Realm settings changed by a test
 * are put back in a finally block, because the realm is shared by every test.
 */
package es.bralera.loginModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.bralera.loginModule.auth.SeyconRealm;
import es.bralera.loginModule.client.InvokerInterceptor;
import es.bralera.loginModule.client.RemoteLogin;
import es.bralera.loginModule.client.SessionIdentifier;
import es.bralera.loginModule.client.SeyconPrincipal;
import es.bralera.loginModule.client.TestCerts;
import es.bralera.loginModule.jmx.SeyconRealmServer;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.util.Base64;
import java.util.List;

import org.jboss.invocation.Invocation;
import org.jboss.system.Registry;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebJobsTest {

	/**
	 * Shared by all tests, so any setting changed on it must be restored before the test ends.
	 */
	static SeyconRealmServer realm;
	/**
	 * Header value built as in RFC 7617: the scheme, a space, then Base64 of "user:password", here
	 * for maria with password secret.
	 */
	static final String BASIC_MARIA = "Basic " + Base64.getEncoder().encodeToString("maria:secret".getBytes());

	@BeforeClass
	public static void host() throws Exception {
		// Runs once before any test in the class. The server and realm it returns are reused by
		// every test.
		realm = TestHost.start();
	}

	/** The session cookie the response sets, as name=value for a Cookie header. */
	static String cookie(HttpURLConnection c) {
		// getHeaderFields yields null for a header that is absent, which the loop condition guards
		// against.
		List<String> set = c.getHeaderFields().get("Set-Cookie");
		for (int i = 0; set != null && i < set.size(); i++) {
			// Only the session cookie is taken, matched by its name prefix. Splitting on ';' drops
			// attributes such as Path, leaving "name=value" as a Cookie header needs. The method
			// returns null when the response sets no such cookie, as on a 401.
			if (set.get(i).startsWith("es.bralera.loginModule/seycon="))
				return set.get(i).split(";")[0];
		}
		return null;
	}

	/**
	 * Returns the text after "key=" on the first matching line, and accepts both \n and \r\n
	 * endings. For example, body "sesion=ab\r\nuser=maria\r\n" with key "user" gives "maria". It
	 * returns null when no line matches.
	 */
	static String line(String body, String key) {
		for (String l : body.split("\\r?\\n"))
			if (l.startsWith(key + "="))
				return l.substring(key.length() + 1);
		return null;
	}

	static String login(String... headers) throws Exception {
		String[] all = new String[headers.length + 2];
		all[0] = "Authorization";
		all[1] = BASIC_MARIA;
		System.arraycopy(headers, 0, all, 2, headers.length);
		HttpURLConnection c = TestHost.get("/protegit/pagina", all);
		assertEquals(200, c.getResponseCode());
		return cookie(c);
	}

	@Test
	public void basicLogin() throws Exception {
		// A request without credentials must draw a 401 with a Basic challenge.
		HttpURLConnection c = TestHost.get("/protegit/pagina");
		assertEquals(401, c.getResponseCode());
		assertTrue(c.getHeaderField("WWW-Authenticate").startsWith("Basic realm="));

		String cookie = login();
		// The value is what follows the name, with any quotes removed, and it must have three
		// colon-separated parts. SesionServiceTest reads the second as a Base64 signature and the
		// third as the session key.
		String value = cookie.substring(cookie.indexOf('=') + 1).replace("\"", "");
		assertEquals(3, value.split(":").length);
		c = TestHost.get("/protegit/pagina", "Cookie", cookie);
		assertEquals(200, c.getResponseCode());
		assertEquals("maria", line(TestHost.body(c), "user"));

		// A wrong password gives 401, and the body carries the failure message.
		c = TestHost.get("/protegit/pagina", "Authorization", "Basic " + Base64.getEncoder().encodeToString("maria:wrong".getBytes()));
		assertEquals(401, c.getResponseCode());
		assertTrue(TestHost.body(c).contains("Bad password"));

		// A valid session cookie alone does not open /admin, which answers 403.
		assertEquals(403, TestHost.get("/admin/pagina", "Cookie", cookie).getResponseCode());
	}

	@Test
	public void clientIPRoute() throws Exception {
		// The session is bound to the client address taken from X-Forwarded-For. Replaying the
		// cookie with a different forwarded address gives 400 and a message containing "ha
		// cambiado".
		String cookie = login("X-Forwarded-For", "10.1.1.1");
		assertEquals(200, TestHost.get("/protegit/pagina", "Cookie", cookie, "X-Forwarded-For", "10.1.1.1").getResponseCode());
		HttpURLConnection c = TestHost.get("/protegit/pagina", "Cookie", cookie, "X-Forwarded-For", "10.2.2.2");
		assertEquals(400, c.getResponseCode());
		assertTrue(TestHost.body(c).contains("ha cambiado"));

		// With localhost trusted as a proxy, the forwarded address alone becomes both clientIP and
		// clientIPRoute. Compare sessionServlet, where no proxy is trusted and the route also
		// lists 127.0.0.1.
		realm.setTrustedProxies(new String[] { "localhost" });
		try {
			c = TestHost.get("/protegit/pagina", "Authorization", BASIC_MARIA, "X-Forwarded-For", "10.9.9.9");
			String body = TestHost.body(c);
			assertEquals("10.9.9.9", line(body, "clientIP"));
			assertEquals("10.9.9.9", line(body, "clientIPRoute"));
		} finally {
			// Put back to null so other tests see untrusted forwarding.
			realm.setTrustedProxies(null);
		}
	}

	@Test
	public void loginResources() throws Exception {
		// Login-page resources under j_security_check_resource are served without credentials even
		// inside the protected path. A path that climbs out with ".." and a file that does not
		// exist both give 404.
		HttpURLConnection c = TestHost.get("/protegit/j_security_check_resource/login.css");
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/css"));
		assertTrue(TestHost.body(c).contains("body"));
		assertEquals(404, TestHost.get("/protegit/j_security_check_resource/../resources/login.css").getResponseCode());
		assertEquals(404, TestHost.get("/protegit/j_security_check_resource/absent.css").getResponseCode());
	}

	@Test
	public void clientCertificate() throws Exception {
		// The PEM test certificate goes in a single header line, so its newlines become '~'. Under
		// /cert the user name is the identity number from the certificate. A request without the
		// header, or with only a password-session cookie, gets 401.
		String pem = new String(TestCerts.pem("persona"), "US-ASCII").trim().replace('\n', '~');
		HttpURLConnection c = TestHost.get("/cert/protegit/pagina", "x-ssl-client-cert", pem);
		assertEquals(200, c.getResponseCode());
		assertEquals("12345678Z", line(TestHost.body(c), "user"));
		assertEquals(401, TestHost.get("/cert/protegit/pagina").getResponseCode());
		assertEquals(401, TestHost.get("/cert/protegit/pagina", "Cookie", login()).getResponseCode());
	}

	/**
	 * Requires 200 and reads exactly one serialized object from the response body.
	 */
	static Object call(String sesion, String query) throws Exception {
		HttpURLConnection c = TestHost.get("/session/" + sesion + "?" + query);
		assertEquals(200, c.getResponseCode());
		return new ObjectInputStream(c.getInputStream()).readObject();
	}

	@Test
	public void sessionServlet() throws Exception {
		String cookie = login("X-Forwarded-For", "10.3.3.3");
		// The session page must be fetched with the same forwarded address used at login, or it
		// answers 400 as clientIPRoute shows.
		String sesion = line(TestHost.body(TestHost.get("/protegit/pagina", "Cookie", cookie, "X-Forwarded-For", "10.3.3.3")), "sesion");
		// The session key is the third colon-separated part of the cookie value.
		String key = cookie.replace("\"", "").split(":")[2];
		assertEquals(Boolean.TRUE, call(sesion, "method=verify&key=" + key));
		assertEquals(Boolean.FALSE, call(sesion, "method=verify&key=otra"));
		// With no trusted proxy, the route is the forwarded address followed by the connecting
		// address.
		assertEquals("10.3.3.3, 127.0.0.1", call(sesion, "method=getIPRoute"));
		assertEquals("maria", ((SeyconPrincipal) call(sesion, "method=obtenerPrincipal")).getName());
		assertTrue(((List) call(sesion, "method=obtenerRoles&realm=seycon")).contains("usuaris"));
		assertTrue(((SessionIdentifier) call(sesion, "method=getSessionIdentifier")).verify(realm.getPublicKey()));
		assertEquals("B07123456", ((SeyconPrincipal) call(sesion, "method=createIdentity&username=empresa")).getNif());

		// An unrecognised method name is reported as a 500 whose body names the method.
		HttpURLConnection c = TestHost.get("/session/" + sesion + "?method=otro");
		assertEquals(500, c.getResponseCode());
		assertTrue(TestHost.body(c).contains("Unknown method otro"));

		// After remove, the same session id is no longer served and a verify call fails with 500.
		assertNull(call(sesion, "method=remove"));
		assertEquals(500, TestHost.get("/session/" + sesion + "?method=verify&key=" + key).getResponseCode());
	}

	@Test
	public void logout() throws Exception {
		String cookie = login();
		// The logout request must send the session cookie back already expired, by Max-Age=0 or an
		// Expires date. The old cookie is then refused with 401.
		HttpURLConnection c = TestHost.get("/protegit/pagina?accion=logout", "Cookie", cookie);
		assertEquals(200, c.getResponseCode());
		String expired = null;
		for (String set : c.getHeaderFields().get("Set-Cookie"))
			if (set.startsWith("es.bralera.loginModule/seycon="))
				expired = set;
		assertTrue(expired, expired.contains("Max-Age=0") || expired.contains("Expires="));
		assertEquals(401, TestHost.get("/protegit/pagina", "Cookie", cookie).getResponseCode());
	}

	static String remoteLogin(String password) throws Exception {
		// Starts RemoteLogin in a new JVM using the same java binary and class path, passing user,
		// password and the JNDI URL on TestHost.jnpPort. Standard error is merged into the output.
		// The output is read before waitFor so a full pipe does not stall the child. The method
		// returns that output on exit code 0 and null otherwise.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), RemoteLogin.class.getName(),
				"maria", password, "jnp://localhost:" + TestHost.jnpPort).redirectErrorStream(true).start();
		String out = new String(TestHost.read(p.getInputStream()), "UTF-8");
		return p.waitFor() == 0 ? out : null;
	}

	@Test
	public void remoteClient() throws Exception {
		String out = remoteLogin("secret");
		assertNotNull(out);
		// The name and key printed by the child, passed to the realm as user and password, must
		// yield a principal.
		assertNotNull(new SeyconRealm().authenticate(line(out, "name"), line(out, "password")));
		assertNull(remoteLogin("wrong"));
	}

	@Test
	public void invokerInterceptorIsLocalForALocalTarget() throws Exception {
		// isLocal is true for an object name bound in the Registry and false for one that is not
		// bound.
		Registry.bind("jboss.test:service=local", new Object());
		Invocation invocation = new Invocation();
		invocation.setObjectName("jboss.test:service=local");
		assertTrue(new InvokerInterceptor().isLocal(invocation));
		invocation.setObjectName("jboss.test:service=absent");
		assertFalse(new InvokerInterceptor().isLocal(invocation));
	}
}
