/*
 * Deploys four Catalina contexts on the shared host, each with a login method and a PaginaValve
 * that answers every request by rendering the context's login page. Query parameters choose the
 * error text, challenge, autologin and applet flags, and an optional saved request. The tests read
 * the resulting HTML. Other tests check the realm's 403 and password-change pages, with a redirect
 * once an identity-management URL is set, and the localized messages of
 * AuthenticationFailureException.
 */
package es.bralera.loginModule.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.bralera.loginModule.TestHost;
import es.bralera.loginModule.client.AuthenticationFailureException;
import es.bralera.loginModule.jmx.SeyconRealmServer;
import es.bralera.loginModule.util.LoginPage;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.authenticator.SavedRequest;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.valves.ValveBase;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.JBossAS;

public class PagesTest {

	/**
	 * Shared with the other test classes through TestHost.start(). The identity-management URL
	 * changed here is reset in finally.
	 */
	static SeyconRealmServer realm;

	/** Writes the login page of the request's context, as an authenticator does. */
	public static class PaginaValve extends ValveBase {
		public void invoke(Request request, Response response) throws IOException, ServletException {
			// A "desada" parameter puts a SavedRequest with that URI into the session under the
			// note name Catalina authenticators use. The page then reflects the saved URI rather
			// than the current one, as applicationLoginPageAndSavedRequest shows.
			if (request.getParameter("desada") != null) {
				SavedRequest saved = new SavedRequest();
				saved.setRequestURI(request.getParameter("desada"));
				request.getSessionInternal(true).setNote("org.apache.catalina.authenticator.REQUEST", saved);
			}
			// generatePage receives the error text, the challenge from "desafio", and autologin
			// and applet flags that are true only for the exact string "true".
			LoginPage page = new LoginPageLoader().getLoginPage(request);
			new HtmlGenerator().generatePage(request, response, page, request.getParameter("error"),
					request.getParameter("desafio"), "true".equals(request.getParameter("autologin")),
					"true".equals(request.getParameter("applet")));
		}
	}

	/** The application's own login page, named by the context parameter. */
	public static class ProvaLoginPage extends DefaultLoginPage {
		/**
		 * Reporting FORM makes the page include the password field even though its context is
		 * deployed with BASIC.
		 */
		public int getLoginMethod() {
			return LoginPage.FORM;
		}

		public String getHeader() {
			// req comes from DefaultLoginPage. The header shows the request URI and how many
			// x-prova headers arrived.
			return "Capçalera de " + req.getRequestURI() + " amb " + Collections.list(req.getHeaders("x-prova")).size();
		}
	}

	static void deploy(String path, String method, String loginPage) {
		StandardContext ctx = new StandardContext();
		ctx.setPath(path);
		// Each context gets its own document directory, with slashes replaced by '-'. For example,
		// "/pagines-form" becomes ".../context-pagines-form".
		File docBase = new File("target/jboss-test/web/context" + path.replace('/', '-'));
		docBase.mkdirs();
		ctx.setDocBase(docBase.getAbsolutePath());
		ctx.setDisplayName("Proves");
		ctx.addLifecycleListener(new ContextConfig());
		LoginConfig login = new LoginConfig();
		login.setAuthMethod(method);
		ctx.setLoginConfig(login);
		// The context parameter names the LoginPage class to use. Without it the default page is
		// used.
		if (loginPage != null)
			ctx.addParameter("es.bralera.loginModule.util.LoginPage", loginPage);
		ctx.addValve(new PaginaValve());
		JBossAS.getHost().addChild(ctx);
	}

	@BeforeClass
	public static void host() throws Exception {
		realm = TestHost.start();
		deploy("/pagines-form", "FORM", null);
		deploy("/pagines-basic", "BASIC", null);
		deploy("/pagines-cert", "CLIENT-CERT", null);
		deploy("/pagines-propia", "BASIC", ProvaLoginPage.class.getName());
	}

	@Test
	public void loginPagePerMethod() throws Exception {
		// The test accepts the content type with or without a space before "charset" by
		// normalizing it first.
		HttpURLConnection c = TestHost.get("/pagines-form/x?error=Contrasenya+incorrecta&autologin=true");
		assertEquals("text/html; charset=UTF-8", c.getContentType().replace(";charset", "; charset"));
		String form = TestHost.body(c);
		assertTrue(form, form.contains("<title>Proves</title>"));
		assertTrue(form.contains("action=\"j_security_check\"") && form.contains("name=\"j_password\""));
		assertTrue(form.contains("<p class=\"error\">Contrasenya incorrecta</p>"));
		assertTrue(form.contains("id=\"autologin\" value=\"true\""));
		// The certificate link goes to /cert/identify with URL-encoded success and failure
		// addresses. The '&' between them is escaped as &amp; in the HTML.
		assertTrue(form.contains("href=\"http://localhost:" + TestHost.httpPort + "/cert/identify?success=http%3A%2F%2Flocalhost%3A"));
		assertTrue(form.contains("&amp;failure="));
		assertTrue(form.contains("href=\"/nouUsuari.jsp?urlDestination=http%3A%2F%2Flocalhost"));
		assertTrue(form.contains("href=\"j_security_check_resource/login.css\""));
		// No template tag may be left unfilled in the output.
		assertFalse(form.contains("<#"));

		// The error "+" decodes to a single space, and no error paragraph appears for it. A BASIC
		// page has no password field.
		String basic = TestHost.body(TestHost.get("/pagines-basic/x?error=+"));
		assertFalse(basic.contains("j_password"));
		assertFalse(basic.contains("class=\"error\""));
		String cert = TestHost.body(TestHost.get("/pagines-cert/x?desafio=abc123"));
		assertTrue(cert.contains("id=\"challenge\" value=\"abc123\"") && !cert.contains("j_password"));
		assertTrue(TestHost.body(TestHost.get("/pagines-form/x?applet=true&desafio=abc")).contains("<param name=\"challenge\" value=\"abc\">"));
	}

	@Test
	public void applicationLoginPageAndSavedRequest() throws Exception {
		// The custom page sees one x-prova header. Later, with a saved request and no such header,
		// it shows the saved URI and a count of 0.
		String page = TestHost.body(TestHost.get("/pagines-propia/x", "x-prova", "1"));
		assertTrue(page, page.contains("Capçalera de /pagines-propia/x amb 1"));
		assertTrue(page.contains("j_password"));
		page = TestHost.body(TestHost.get("/pagines-propia/x?desada=/pagines-propia/desada"));
		assertTrue(page, page.contains("Capçalera de /pagines-propia/desada amb 0"));
	}

	/**
	 * The password is always "secret". Only the user name varies.
	 */
	static String basic(String user) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes());
	}

	@Test
	public void unauthorizedPages() throws Exception {
		// maria gets 403 with the not-authorized page. User canvi gets the password-change page
		// instead, or a 302 to the identity-management URL once one is set. That URL is reset to
		// "" afterwards.
		HttpURLConnection c = TestHost.get("/admin/pagina", "Authorization", basic("maria"));
		assertEquals(403, c.getResponseCode());
		assertTrue(TestHost.body(c).contains("Accés no autoritzat"));
		c = TestHost.get("/admin/pagina", "Authorization", basic("canvi"));
		assertTrue(TestHost.body(c).contains("Canvi de contrasenya"));
		realm.setIdentityManagementModuleUrl("http://localhost/identitats/");
		try {
			c = TestHost.get("/admin/pagina", "Authorization", basic("canvi"));
			assertEquals(302, c.getResponseCode());
			assertEquals("http://localhost/identitats/", c.getHeaderField("Location"));
		} finally {
			realm.setIdentityManagementModuleUrl("");
		}
	}

	@Test
	public void userMessageOfAFailure() {
		// Messages follow the locale passed in. With a null error code the generic "Bad password"
		// is returned.
		AuthenticationFailureException e = new AuthenticationFailureException(AuthenticationFailureException.WRONG_PASSWORD);
		assertEquals("La contrasenya no és correcta", e.getUserMessage(new Locale("ca")));
		assertEquals("El compte està bloquejat temporalment",
				new AuthenticationFailureException(AuthenticationFailureException.LOCKED_USER).getUserMessage(new Locale("es")));
		e.setErrorCode(null);
		assertEquals("Bad password", e.getUserMessage(new Locale("ca")));
	}
}
