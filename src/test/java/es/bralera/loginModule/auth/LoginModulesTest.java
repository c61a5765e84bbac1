/*
 * Drives three JAAS login modules through LoginContext against a database filled once before the
 * tests. The database holds five accounts, and all three modules share one set of options: data
 * source name, hex password hashes, a two-failure limit, a 500 lockout period and a role mapping
 * of admin to Administrators. Each test names a configuration entry and passes a user, a password
 * or a credential object through SesionCallbackHandler. It then checks the SeyconPrincipal and the
 * "Roles" group in the resulting Subject. The accounts persist across tests, and only
 * lockoutAndItsEnd changes the failure state of "bloqueig".
 */
package es.bralera.loginModule.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.bralera.loginModule.TestHost;
import es.bralera.loginModule.auth.cert.SeyconMapping;
import es.bralera.loginModule.auth.cert.X509CertificateChain;
import es.bralera.loginModule.client.SeyconPrincipal;
import es.bralera.loginModule.client.TestCerts;
import es.bralera.loginModule.ejb.SesionCallbackHandler;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.acl.Group;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

import org.jboss.security.SimplePrincipal;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.JBossAS;

public class LoginModulesTest {

	/**
	 * JNDI name of the test data source. The same string is handed to the modules as dsJndiName.
	 */
	static final String DS = "java:/LoginModulesDS";

	@BeforeClass
	public static void database() throws Exception {
		DataSource ds = JBossAS.createDatabase(DS, "loginModules");
		// MD5 of "secret" as 32 lowercase hex digits. %032x restores the leading zeros that
		// BigInteger drops. It is stored below behind a "{MD5}" prefix, matching hashEncoding hex.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("secret".getBytes("UTF-8"))));
		Connection c = ds.getConnection();
		TestHost.user(c, "maria", "secret", null, "12345678Z", new String[] { "usuaris", "admin" });
		TestHost.user(c, "hash", "{MD5}" + md5, null, "23456789D", new String[0]);
		// The expiry is one day (86400000 ms) in the past, so this account must fail to log in.
		TestHost.user(c, "caducat", "secret", new Date(System.currentTimeMillis() - 86400000L), "34567890V", new String[0]);
		TestHost.user(c, "empresa", "secret", null, "B07123456", new String[] { "usuaris" });
		TestHost.user(c, "bloqueig", "secret", null, "45678901G", new String[0]);
		c.close();
		Map<String, Object> options = new HashMap<String, Object>();
		options.put("dsJndiName", DS);
		options.put("hashEncoding", "hex");
		// With a 700 ms sleep shown to outlast the lockout in lockoutAndItsEnd, the period here is
		// counted in milliseconds.
		options.put("maxFails", "2");
		options.put("lockoutPeriod", "500");
		Map<String, String> mapping = new HashMap<String, String>();
		mapping.put("admin", "Administrators");
		// The mapping applies to the seycon entry as well: maria's password login in
		// passwordLoginGivesPrincipalAndRoles gains Administrators.
		options.put("weblogic-security-role-assignment", mapping);
		JBossAS.addLoginModule("seycon", SeyconLoginModule.class.getName(), options);
		JBossAS.addLoginModule("cert", SeyconCertLoginModule.class.getName(), options);
		JBossAS.addLoginModule("weblogic", WeblogicLoginModule.class.getName(), options);
	}

	/**
	 * Throws LoginException when any configured module rejects the callbacks.
	 */
	static Subject login(String entry, String user, String password, Object credential) throws LoginException {
		LoginContext lc = new LoginContext(entry, new SesionCallbackHandler(user, password, credential));
		lc.login();
		return lc.getSubject();
	}

	/**
	 * Returns true only for a LoginException. Any other exception propagates and fails the test.
	 */
	static boolean fails(String entry, String user, String password, Object credential) {
		try {
			login(entry, user, password, credential);
			return false;
		} catch (LoginException expected) {
			return true;
		}
	}

	/**
	 * Returns the first Group principal with that name, or null when the Subject has none.
	 */
	static Group group(Subject s, String name) {
		for (Principal p : s.getPrincipals()) {
			if (p instanceof Group && p.getName().equals(name))
				return (Group) p;
		}
		return null;
	}

	static SeyconPrincipal seyconPrincipal(Subject s) {
		// Takes the first SeyconPrincipal in the Subject and throws NoSuchElementException when
		// there is none.
		return s.getPrincipals(SeyconPrincipal.class).iterator().next();
	}

	/**
	 * Every name in "in" must be a member of the Roles group and no name in "out" may be.
	 */
	static void assertRoles(Subject s, String[] in, String[] out) {
		Group roles = group(s, "Roles");
		for (int i = 0; i < in.length; i++)
			assertTrue(in[i], roles.isMember(new SimplePrincipal(in[i])));
		for (int i = 0; i < out.length; i++)
			assertFalse(out[i], roles.isMember(new SimplePrincipal(out[i])));
	}

	@Test
	public void passwordLoginGivesPrincipalAndRoles() throws Exception {
		Subject s = login("seycon", "maria", "secret", null);
		SeyconPrincipal p = seyconPrincipal(s);
		assertEquals("maria", p.getName());
		assertEquals(SeyconPrincipal.PASSWORD_CREDENTIAL, p.getCredentialType());
		// maria gets ciutada but not entitat, while empresa gets entitat but not ciutada.
		assertRoles(s, new String[] { "usuaris", "admin", "Administrators", "ciutada" }, new String[] { "entitat" });
		assertRoles(login("seycon", "empresa", "secret", null), new String[] { "usuaris", "entitat" }, new String[] { "ciutada" });
	}

	@Test
	public void plainAndHashedPasswordsAndExpiry() throws Exception {
		assertEquals("hash", seyconPrincipal(login("seycon", "hash", "secret", null)).getName());
		// A password sent in the stored "{MD5}" form is refused. Only the plain text "secret"
		// matches the hash.
		assertTrue(fails("seycon", "hash", "{MD5}x", null));
		assertTrue(fails("seycon", "maria", "wrong", null));
		assertTrue(fails("seycon", "caducat", "secret", null));
		assertTrue(fails("seycon", "ningu", "secret", null));
	}

	@Test
	public void lockoutAndItsEnd() throws Exception {
		assertTrue(fails("seycon", "bloqueig", "wrong", null));
		assertTrue(fails("seycon", "bloqueig", "wrong", null));
		assertNotNull(login("seycon", "bloqueig", "secret", null));
		for (int i = 0; i < 3; i++)
			assertTrue(fails("seycon", "bloqueig", "wrong", null));
		assertTrue(fails("seycon", "bloqueig", "secret", null));
		Thread.sleep(700);
		assertNotNull(login("seycon", "bloqueig", "secret", null));
	}

	@Test
	public void certificateLogin() throws Exception {
		X509Certificate cert = TestCerts.cert("persona");
		// The seycon entry accepts a single certificate or an array of them, with no user or
		// password. The principal name is the certificate's identity number, and the credential
		// type is signature.
		Object[] credentials = { cert, new X509Certificate[] { cert } };
		for (int i = 0; i < credentials.length; i++) {
			Subject s = login("seycon", null, null, credentials[i]);
			SeyconPrincipal p = seyconPrincipal(s);
			assertEquals("12345678Z", p.getName());
			assertEquals(SeyconPrincipal.SIGNATURE_CREDENTIAL, p.getCredentialType());
			assertRoles(s, new String[] { "usuaris", "admin", "ciutada" }, new String[0]);
		}
		// An expired certificate and one without an identity number are both refused.
		assertTrue(fails("seycon", null, null, TestCerts.cert("caducat")));
		assertTrue(fails("seycon", null, null, TestCerts.cert("sensenif")));
	}

	@Test
	public void certLoginModuleTakesAChain() throws Exception {
		X509Certificate cert = TestCerts.cert("persona");
		// The cert entry needs an X509CertificateChain. The same certificate passed bare fails.
		// This entry's roles include the mapped Administrators, which the certificate login
		// through seycon above does not expect.
		Subject s = login("cert", null, null, new X509CertificateChain(new X509Certificate[] { cert }));
		assertEquals("12345678Z", seyconPrincipal(s).getName());
		assertRoles(s, new String[] { "usuaris", "admin", "Administrators", "ciutada" }, new String[0]);
		assertTrue(fails("cert", null, null, cert));
		assertTrue(fails("cert", null, null, new X509CertificateChain(new X509Certificate[] { TestCerts.cert("caducat") })));
	}

	@Test
	public void weblogicRenamesRoleSets() throws Exception {
		// Writes a weblogic.xml that assigns role Gestors to principal name Roles, and exposes its
		// directory through the context class loader. After login the Subject has a Gestors group
		// and no Roles group. The old loader is restored in finally.
		File dir = new File("target/weblogic-app");
		new File(dir, "WEB-INF").mkdirs();
		FileWriter w = new FileWriter(new File(dir, "WEB-INF/weblogic.xml"));
		w.write("<weblogic-web-app><security-role-assignment><role-name>Gestors</role-name>"
				+ "<principal-name>Roles</principal-name></security-role-assignment></weblogic-web-app>");
		w.close();
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, old));
		try {
			Subject s = login("weblogic", "maria", "secret", null);
			assertEquals("maria", seyconPrincipal(s).getName());
			assertNotNull(group(s, "Gestors"));
			assertNull(group(s, "Roles"));
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
	}

	@Test
	public void mappingTakesFirstCertificate() throws Exception {
		SeyconMapping mapping = new SeyconMapping();
		// With the entity certificate first in the chain, the principal is the entity's identity
		// number. A certificate without one maps to null.
		X509Certificate[] chain = { TestCerts.cert("entitat"), TestCerts.cert("persona") };
		assertEquals("B07123456", mapping.toPrincipal(chain).getName());
		assertNull(mapping.toPrincipal(new X509Certificate[] { TestCerts.cert("sensenif") }));
	}
}
