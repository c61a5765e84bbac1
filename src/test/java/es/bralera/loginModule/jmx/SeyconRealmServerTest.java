/*
 * Tests the realm service on the host that TestHost starts once for the class. The tests cover key
 * pair creation and loading from files, a client fetching the public key through the session bean,
 * purging of session files, the masked session dump in the log, and parsing of trusted proxies and
 * domain data sources. The purge test changes the shared realm's duration and restores 1800 in
 * finally. Session files are located under jboss.server.home.dir/work/seyconSession, named by
 * session number.
 */
package es.bralera.loginModule.jmx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.bralera.loginModule.TestHost;
import es.bralera.loginModule.auth.ControladorSesion;
import es.bralera.loginModule.ejb.interfaces.SesionEJB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

public class SeyconRealmServerTest {

	static SeyconRealmServer realm;

	@BeforeClass
	public static void host() throws Exception {
		realm = TestHost.start();
	}

	static File tempFile(String name) throws IOException {
		// createTempFile reserves a unique name, and deleting the file leaves a path that does not
		// exist yet.
		File f = File.createTempFile(name, ".key");
		f.delete();
		return f;
	}

	static File sessionFile(SesionEJB ejb) throws Exception {
		return new File(System.getProperty("jboss.server.home.dir") + "/work/seyconSession/" + ejb.obtenerSesion());
	}

	@Test
	public void keysAreCreatedOnceOrMustExist() throws Exception {
		SeyconRealmServer server = new SeyconRealmServer();
		server.setPrivateKeyFile(tempFile("private").getPath());
		server.setPublicKeyFile(tempFile("public").getPath());
		// With key creation on, asking for a key creates the pair and writes both files.
		server.setCreateNewKey(true);
		assertEquals("RSA", server.getPublicKey().getAlgorithm());
		assertTrue(new File(server.getPrivateKeyFile()).canRead());
		assertEquals("RSA", server.getPrivateKey().getAlgorithm());
		try {
			// Once the key files exist, generating again throws IOException instead of overwriting
			// them.
			server.generateNewKeys();
			fail("key pair overwritten");
		} catch (IOException expected) {
		}
		SeyconRealmServer without = new SeyconRealmServer();
		without.setPrivateKeyFile(tempFile("private").getPath());
		try {
			// Without key creation, a missing private key file gives FileNotFoundException.
			without.getPrivateKey();
			fail("key read from a missing file");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void clientFetchesThePublicKeyFromASession() throws Exception {
		SeyconRealmClient client = new SeyconRealmClient();
		// The client's key file does not exist, so the client must get the key through the realm's
		// bean and then write the file.
		client.setBean(realm.getBean());
		File f = tempFile("client");
		client.setPublicKeyFile(f.getPath());
		assertEquals(realm.getPublicKey(), client.getPublicKey());
		assertTrue(f.canRead());
	}

	@Test
	public void purgeDeletesExpiredAndUnreadableSessionsAfterARestart() throws Exception {
		realm.setDuration(1);
		try {
			realm.jbossInternalLifecycle("stop");
			// The stop and start restart the service with the one-second duration before any
			// session is created.
			realm.jbossInternalLifecycle("start");
			File old = sessionFile(realm.createNewSesion());
			// Waiting 1.1 s leaves the first session older than the one-second duration, while the
			// second is created fresh.
			Thread.sleep(1100);
			File alive = sessionFile(realm.createNewSesion());
			File garbage = new File(old.getParentFile(), "garbage");
			FileWriter w = new FileWriter(garbage);
			w.write("not a session");
			w.close();
			// The test relies on the interrupt making the purge thread run a pass now.
			realm.purgeThread.interrupt();
			// This polls at most 50 times, 100 ms apart, so about 5 s, until both files are gone.
			for (int i = 0; i < 50 && (old.exists() || garbage.exists()); i++)
				Thread.sleep(100);
			assertFalse(old.exists());
			assertFalse(garbage.exists());
			assertTrue(alive.exists());
		} finally {
			realm.setDuration(1800);
		}
	}

	@Test
	public void dumpMasksTheKey() throws Exception {
		ControladorSesion c = new ControladorSesion();
		// Authenticating a test user creates a live session whose key the dump must hide.
		String key = c.autenticar("maria", "secret");
		final List<String> lines = new ArrayList<String>();
		Logger logger = Logger.getLogger(SeyconRealmServer.class.getName());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				lines.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// Level.ALL lets the dump's records reach the handler whatever level the logger had
		// before.
		logger.setLevel(Level.ALL);
		logger.addHandler(handler);
		try {
			realm.dumpActiveSessions();
		} finally {
			logger.removeHandler(handler);
		}
		String dump = lines.toString();
		assertTrue(dump, dump.contains(" id=" + c.getSesionEJB().obtenerSesion()));
		assertTrue(dump.contains(" key=********"));
		assertTrue(dump.contains(" user=maria"));
		assertFalse(dump.contains(key));
	}

	@Test
	public void trustedProxiesAndDomains() throws Exception {
		SeyconRealmServer server = new SeyconRealmServer();
		// The entries carry a leading space and a host name, and the expected result has them
		// trimmed, with localhost as 127.0.0.1.
		server.setTrustedProxies(new String[] { " localhost", "127.0.0.2" });
		assertTrue(Arrays.asList(server.getTrustedProxies()).containsAll(Arrays.asList("127.0.0.1", "127.0.0.2")));
		Properties domains = new Properties();
		// The comma-and-space list is expected to split into the trimmed names ds1 and ds2.
		domains.setProperty("seycon", "ds1, ds2");
		server.setDomains(domains);
		assertArrayEquals(new String[] { "ds1", "ds2" }, server.getDomainDS("seycon"));
	}
}
