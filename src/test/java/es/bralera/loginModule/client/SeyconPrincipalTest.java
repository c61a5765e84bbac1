/*
 * Checks how a principal is built, either from an X.509 test certificate or from plain user, name
 * and tax-number values. The tests cover which number it keeps, whether it counts as a natural or
 * a legal person, and which credential type it reports.
 */
package es.bralera.loginModule.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.cert.CertificateException;

import org.junit.Test;

public class SeyconPrincipalTest {

	@Test
	public void personFromSerialNumber() throws Exception {
		// This certificate carries the number in its subject serial number, and the principal uses
		// that number as its name, with no intranet user.
		SeyconPrincipal p = new SeyconPrincipal(TestCerts.cert("persona"));
		assertEquals("12345678Z", p.getName());
		assertEquals("12345678Z", p.getNif());
		assertNull(p.getIntranetUser());
		assertEquals(SeyconPrincipal.SIGNATURE_CREDENTIAL, p.getCredentialType());
		assertTrue(p.isPersonaFisica());
		assertFalse(p.isPersonaJuridica());
	}

	@Test
	public void companyFromCommonName() throws Exception {
		// Here the number is read from the common name instead, and this number counts as a legal
		// person.
		SeyconPrincipal p = new SeyconPrincipal(TestCerts.cert("entitat"));
		assertEquals("B07123456", p.getNif());
		assertTrue(p.isPersonaJuridica());
		assertFalse(p.isPersonaFisica());
	}

	@Test
	public void certificateWithoutNifIsRefused() throws Exception {
		try {
			// A certificate from which no number can be read fails with CertificateException.
			new SeyconPrincipal(TestCerts.cert("sensenif"));
			fail("principal built without NIF");
		} catch (CertificateException expected) {
		}
	}

	@Test
	public void nieIsAPerson() {
		// The three-value constructor reports a password credential, and a number of this
		// X-prefixed form counts as a natural person.
		SeyconPrincipal p = new SeyconPrincipal("usuari", "Usuari", "X1234567L");
		assertTrue(p.isPersonaFisica());
		assertEquals(SeyconPrincipal.PASSWORD_CREDENTIAL, p.getCredentialType());
		// In this case the principal equals one with the same user and null name and number.
		assertEquals(new SeyconPrincipal("usuari", null, null), p);
	}
}
