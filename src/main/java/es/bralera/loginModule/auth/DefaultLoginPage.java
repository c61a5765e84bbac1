/*
 * Supplies default login-page settings. The login method comes from the web context's login
 * configuration and the language from the request's locales, while the text, style and URL getters
 * return null and setLanguage ignores its argument. setContext must be called before
 * getLoginMethod, and setRequest before getLanguage, since these read the stored fields.
 */
package es.bralera.loginModule.auth;

import es.bralera.loginModule.util.LoginPage;

import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.LoginConfig;

public class DefaultLoginPage implements LoginPage {
	Context ctx;
	HttpServletRequest req;

	public void setRequest(HttpServletRequest request) {
		this.req = request;
	}

	public int getLoginMethod() {
		LoginConfig config = ctx.getLoginConfig();
		// The comparison is case-sensitive, so "form" is not treated as FORM.
		if (config.getAuthMethod().equals("FORM"))
			return FORM;
		else if (config.getAuthMethod().equals("BASIC"))
			return BASIC;
		else if (config.getAuthMethod().equals("CLIENT-CERT"))
			return CLIENT_CERT;
		else
			// Leave it with BASIC METHOD as last resort
			return BASIC;
	}

	public Locale getLanguage() {
		// Takes the first Catalan or Spanish entry in the client's preference order, so "en,
		// es-ES, ca" yields es-ES; with neither present it answers Catalan.
		Enumeration locales = req.getLocales();
		while (locales.hasMoreElements()) {
			Locale lang = (Locale) locales.nextElement();
			if (lang.getLanguage().equals("ca"))
				return lang;
			if (lang.getLanguage().equals("es"))
				return lang;
		}
		return new Locale("ca");
	}
	

	public void setLanguage(Locale language) {
	}

	public String getHeader() {
		return null;
	}

	public String getStyleSheet() {
		return null;
	}

	public String getCertMessage() {
		return null;
	}

	public String getUserPasswordMessage() {
		return null;
	}

	public String getAnonymousMessage() {
		return null;
	}

	public String getServerNameUrl() {
		return null;
	}

	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

}
