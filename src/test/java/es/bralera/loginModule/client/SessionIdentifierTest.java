/*
 * Tests that a session identifier signed with an RSA private key verifies only against the
 * matching public key and only while its signature is unchanged. It also tests how an
 * authorization token splits its text into user, password and identifier. The helpers make a fresh
 * 1024-bit key pair and a signed identifier with no session bean, and each test builds its own
 * pair.
 */
package es.bralera.loginModule.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.ejb.EJBObject;

import org.junit.Test;

public class SessionIdentifierTest {

	private static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static String signedIdentifier(KeyPair pair) throws Exception {
		// The cast picks the EJBObject constructor overload and passes no bean.
		SessionIdentifier id = new SessionIdentifier((EJBObject) null);
		id.sign(pair.getPrivate());
		return id.toString();
	}

	@Test
	public void signedIdentifierVerifiesUntilAltered() throws Exception {
		KeyPair pair = keys();
		String text = signedIdentifier(pair);
		assertTrue(new SessionIdentifier(text).verify(pair.getPublic()));

		// The identifier text is taken as two colon-separated parts: the identifier, then the
		// base64 signature.
		String[] parts = text.split(":");
		byte[] signature = Base64Utils.fromb64(parts[1]);
		// Flipping the lowest bit of byte 10 changes the signature by one bit, which must be
		// enough to fail verification.
		signature[10] ^= 1;
		SessionIdentifier altered = new SessionIdentifier(parts[0], Base64Utils.tob64(signature));
		assertFalse(altered.verify(pair.getPublic()));
		// An unaltered identifier must also fail against the public key of a different, freshly
		// generated pair.
		assertFalse(new SessionIdentifier(text).verify(keys().getPublic()));
	}

	@Test
	public void authorizationTokenParts() throws Exception {
		KeyPair pair = keys();
		String text = signedIdentifier(pair);

		AuthorizationToken token = new AuthorizationToken(text);
		// With no extra colon, the whole identifier text, itself holding one colon, is the user
		// and there is no password.
		assertEquals(text, token.getUser());
		assertNull(token.getPassword());
		assertTrue(token.getIdentifier().verify(pair.getPublic()));

		token = new AuthorizationToken(text + ":clave");
		assertEquals(text, token.getUser());
		assertEquals("clave", token.getPassword());
		// Only the colon after the identifier splits the text, so later colons stay inside the
		// password.
		token = new AuthorizationToken(text + ":clave:amb:dos-punts");
		assertEquals("clave:amb:dos-punts", token.getPassword());

		try {
			// Text without any colon is rejected with InvalidParameterException.
			new AuthorizationToken("solo");
			fail("one-part token accepted");
		} catch (InvalidParameterException expected) {
		}
	}
}
