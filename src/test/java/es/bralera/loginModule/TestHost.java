/*
 * Starts the server once per test VM and offers small HTTP and request helpers. start picks free
 * loopback ports and passes them, with URLs built from them, as settings. It then starts the
 * server and the SeyconRealm service and seeds users through the SeyconDS data source. Later calls
 * return the same realm, and the static ports hold values only after the first call. get, body and
 * read drive plain HTTP requests against that port, and request fakes a servlet request from
 * cookies.
 */
package es.bralera.loginModule;

import es.bralera.loginModule.jmx.SeyconRealmServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import standin.JBossAS;

/**
 * The JBoss stand-in started once for the test VM, with its users: maria (person 12345678Z,
 * groups usuaris and admin), empresa (company B07123456, group usuaris) and canvi (groups usuaris and
 * SEYCON_CHANGE_PASSWORD), password "secret".
 */
public class TestHost {

	/**
	 * Cached after the first start; null means nothing has been started yet.
	 */
	private static SeyconRealmServer realm;
	public static int httpPort;
	public static int jnpPort;

	/** The whole stand-in, on free loopback ports. */
	public static synchronized SeyconRealmServer start() throws Exception {
		// The check runs under the class lock, so concurrent tests start the server only once.
		if (realm == null) {
			Properties settings = new Properties();
			settings.setProperty("jboss.server.home.dir", "target/jboss-test");
			httpPort = freePort();
			jnpPort = freePort();
			settings.setProperty("http.port", Integer.toString(httpPort));
			settings.setProperty("jnp.port", Integer.toString(jnpPort));
			settings.setProperty("jnp.rmi.port", Integer.toString(freePort()));
			// These URLs use the HTTP port chosen above, so they must be set after httpPort.
			settings.setProperty("realm.X509AuthUrl", "http://localhost:" + httpPort + "/cert");
			settings.setProperty("realm.ServerNameUrl", "http://localhost:" + httpPort);
			settings.setProperty("realm.IdentityManagementModuleUrl", "");
			JBossAS.start(settings);
			realm = JBossAS.startRealm(settings);
			// Users are inserted directly into the tables that createIdentity queries, through the
			// data source bound in JNDI.
			Connection c = ((DataSource) new InitialContext().lookup("java:/SeyconDS")).getConnection();
			user(c, "maria", "secret", null, "12345678Z", new String[] { "usuaris", "admin" });
			user(c, "empresa", "secret", null, "B07123456", new String[] { "usuaris" });
			user(c, "canvi", "secret", null, "56789012B", new String[] { "usuaris", "SEYCON_CHANGE_PASSWORD" });
			c.close();
		}
		return realm;
	}

	static int freePort() throws Exception {
		// Port 0 asks for any free port. The socket is closed at once so the server can bind the
		// port later.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	public static void user(Connection c, String codi, String pass, Date caducitat, String nif, String[] grups) throws Exception {
		// Columns are in table order: code, password, expiry date (which may be null), full name
		// and NIF. The full name is "Nom " plus the code, and createIdentity returns it as the
		// full name.
		PreparedStatement ps = c.prepareStatement("insert into sc_wl_usuari values (?, ?, ?, ?, ?)");
		ps.setString(1, codi);
		ps.setString(2, pass);
		ps.setDate(3, caducitat);
		ps.setString(4, "Nom " + codi);
		ps.setString(5, nif);
		ps.executeUpdate();
		ps.close();
		// One sc_wl_usugru row per group.
		for (int i = 0; i < grups.length; i++) {
			ps = c.prepareStatement("insert into sc_wl_usugru values (?, ?)");
			ps.setString(1, codi);
			ps.setString(2, grups[i]);
			ps.executeUpdate();
			ps.close();
		}
	}

	/** A request that carries only these cookies. */
	public static HttpServletRequest request(final Cookie... cookies) {
		return (HttpServletRequest) Proxy.newProxyInstance(TestHost.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Every method except getCookies returns null, so calling a method with a
						// primitive result on this proxy fails with NullPointerException.
						return method.getName().equals("getCookies") ? cookies : null;
					}
				});
	}

	/** A GET with header name/value pairs; no redirects followed. */
	public static HttpURLConnection get(String path, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + httpPort + path).openConnection();
		c.setInstanceFollowRedirects(false);
		// Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		// Reading the status sends the request now, so callers get a connection that has already
		// been answered.
		c.getResponseCode();
		return c;
	}

	public static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null stream, which getErrorStream can return, yields an empty array.
		if (in != null) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
			in.close();
		}
		return out.toByteArray();
	}

	public static String body(HttpURLConnection c) throws Exception {
		// Statuses of 400 and above are read from the error stream and the rest from the input
		// stream, both decoded as UTF-8.
		return new String(read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()), "UTF-8");
	}
}
