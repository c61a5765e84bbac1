/*
 * Builds the LoginPage that describes a web application's login screen and keeps the chosen locale
 * in an HTTP session attribute that HtmlGenerator also reads. getLoginPage instantiates the class
 * named by a context init parameter, or a DefaultLoginPage. When a FORM authenticator saved the
 * request the user originally asked for, the page is given that request. It then syncs language: a
 * session locale overrides the page's, otherwise the page's language is stored in the session.
 */
package es.bralera.loginModule.auth;

import es.bralera.loginModule.util.LoginPage;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.Manager;
import org.apache.catalina.Session;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.SavedRequest;
import org.apache.catalina.connector.Request;

public class LoginPageLoader {
	
private static final String CAIB_LOGIN_PAGE_ENVIRONMENT = "es.bralera.loginModule.util.LoginPage";

	
	/**
	 * Creates the HTTP session if needed and looks up Catalina's own Session by its id. Returns
	 * null without a manager or when the lookup throws.
	 */
	private Session getSession (Request request)
	{
		HttpServletRequest hreq = request.getRequest();
		HttpSession hses = hreq.getSession (true);
		if (hses == null)
			return null;
		Manager manager = request.getContext().getManager();
		if (manager == null)
			return null;
		try {
			return manager.findSession (hses.getId());
		} catch (IOException e) {
			return null;
		}
	}

	public LoginPage getLoginPage (Request request) throws ServletException
	{
		Context ctx = request.getContext();
		String className = ctx.getServletContext().getInitParameter (CAIB_LOGIN_PAGE_ENVIRONMENT);
		LoginPage page;
		if (className == null)
		{
			DefaultLoginPage default_page = new DefaultLoginPage ();
			default_page.setContext (ctx);
			page = default_page;
		}
		else
		{
			try {
			    // Loaded through the web application's class loader and built with its no-argument
			    // constructor; any loading failure becomes a ServletException.
			    Class clazz =  ctx.getLoader().getClassLoader().loadClass (className);
				page = (LoginPage) clazz.newInstance();
			} catch (ClassNotFoundException e) {
				throw new ServletException (e);
			} catch (InstantiationException e) {
				throw new ServletException (e);
			} catch (IllegalAccessException e) {
				throw new ServletException (e);
			}
		}

		HttpServletRequest realRequest = request.getRequest ();
		if (realRequest.getUserPrincipal() == null)
		{
			// Unauthenticated resources; make sure the session exists
			getSession (request);
			HttpServletRequest virtualRequest = getVirtualRequest (request);
			if (virtualRequest == null)
			    page.setRequest (realRequest);
			else
			    page.setRequest (virtualRequest);

		} else {
			// Authenticated resources are on the real request
			page.setRequest (realRequest);
		}
		Locale lang = getLanguage(realRequest);
		if (lang != null)
		{
			page.setLanguage(lang);
		}
		else
		{
			setLanguage(realRequest,page.getLanguage());
		}
		return page;
	}
	
	public void setLanguage (HttpServletRequest hreq, Locale lang)
	{	
		hreq.getSession().setAttribute("es.bralera.loginModule.authenticator.locale", lang);
	}

	public Locale getLanguage (HttpServletRequest hreq)
	{
		return (Locale) hreq.getSession().getAttribute("es.bralera.loginModule.authenticator.locale");
	}


	/**
	 * Returns the request saved under FORM_REQUEST_NOTE wrapped as a live request, or null when
	 * none was saved, so the page sees the original URI and parameters rather than the login post.
	 */
	protected HttpServletRequest getVirtualRequest (Request request)
	{
		// Request saved by the FORM authenticator
		SavedRequest saved = (SavedRequest) request.getSessionInternal().getNote (Constants.FORM_REQUEST_NOTE);
		if (saved == null)
			return null;
		else
			return new MyWrapper (saved, request.getRequest());
	}
}
