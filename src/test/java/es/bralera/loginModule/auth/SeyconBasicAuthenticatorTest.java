/*
 * Checks that SeyconBasicAuthenticator parses a Basic header. The user is the decoded text before
 * the first colon, and the password is everything after it, further colons included. Either
 * spelling of the scheme is accepted. Text without a colon, another scheme, or a null header gives
 * null.
 */
package es.bralera.loginModule.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Base64;

import org.junit.Test;

public class SeyconBasicAuthenticatorTest {

	/**
	 * Returns the scheme, a space and the Base64 of the UTF-8 text.
	 */
	private static String header(String scheme, String text) throws Exception {
		return scheme + " " + Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
	}

	@Test
	public void parsesBothSchemeSpellings() throws Exception {
		SeyconBasicAuthenticator authenticator = new SeyconBasicAuthenticator();
		String[] schemes = { "Basic", "basic" };
		for (int i = 0; i < schemes.length; i++) {
			// "maria:se:cret" splits at the first colon only, giving "maria" and "se:cret".
			String h = header(schemes[i], "maria:se:cret");
			assertEquals("maria", authenticator.parseUsername(h));
			assertEquals("se:cret", authenticator.parsePassword(h));
		}
	}

	@Test
	public void noColonOrOtherScheme() throws Exception {
		SeyconBasicAuthenticator authenticator = new SeyconBasicAuthenticator();
		String h = header("Basic", "maria");
		assertNull(authenticator.parseUsername(h));
		assertNull(authenticator.parsePassword(h));
		// A Digest header yields no password even though its text has a colon.
		assertNull(authenticator.parsePassword(header("Digest", "maria:secret")));
		assertNull(authenticator.parseUsername(null));
	}
}
