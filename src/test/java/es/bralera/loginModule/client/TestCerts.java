package es.bralera.loginModule.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Test certificates in src/test/resources/certs: persona (SERIALNUMBER 12345678Z), entitat
 * (CN with NIF B07123456), sensenif (no NIF), caducat (expired, 12345678Z).
 */
public class TestCerts {

	public static byte[] pem(String name) throws Exception {
		// getResourceAsStream gives null for a missing file, so an unknown name fails with
		// NullPointerException at readAllBytes.
		InputStream in = TestCerts.class.getResourceAsStream("/certs/" + name + ".pem");
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	public static X509Certificate cert(String name) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem(name)));
	}
}
