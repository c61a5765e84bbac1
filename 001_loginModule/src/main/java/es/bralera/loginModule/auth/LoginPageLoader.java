package es.bralera.loginModule.auth;

import es.bralera.loginModule.util.LoginPage;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.HttpRequest;
import org.apache.catalina.Manager;
import org.apache.catalina.Session;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.SavedRequest;

/**
 * Esta clase se encarga de obtener y adaptar una LoginPage. Se crea un objeto
 * del tipo indicado en el Contexto, para poder pasarle el Request.
 * 
 */
public class LoginPageLoader
{
	/**
	 * Context init parameter naming the LoginPage class to use. When it is absent,
	 * DefaultLoginPage is used.
	 */
	private static final String CAIB_LOGIN_PAGE_ENVIRONMENT =
		"es.bralera.loginModule.util.LoginPage";

	/**
	 * Obtiene la sesión
	 */
	private Session getSession(HttpRequest request)
	{
		HttpServletRequest hreq = (HttpServletRequest) request.getRequest();
		// Passing true creates a session if none exists, so the Catalina lookup has an id.
		HttpSession hses = hreq.getSession(true);
		if (hses == null)
			return null;
		Manager manager = request.getContext().getManager();
		if (manager == null)
			return null;
		try
		{
			// The Catalina Session holds the notes where the authenticator saves the request.
			// Lookup failure yields null.
			return manager.findSession(hses.getId());
		}
		catch (IOException e)
		{
			return null;
		}

	}

	/**
	 * Obtiene la LoginPage (que es creada como un objeto, por lo que no necesita
	 * inicialización) correspondiente y le asigna el Request real o el guardado.
	 * 
	 * @param request
	 *          HttpRequest a usar para agregar al LoginPage.
	 * @return Clase LoginPage.
	 * @throws ServletException 
	 */
	public LoginPage getLoginPage(HttpRequest request) throws ServletException
	{
		Context ctx = request.getContext();
		String className = ctx.getServletContext().getInitParameter(
				CAIB_LOGIN_PAGE_ENVIRONMENT);
		LoginPage page;
		if (className == null)
		{
			DefaultLoginPage default_page = new DefaultLoginPage();
			default_page.setContext(ctx);
			page = default_page;
		} 
		else
		{
			//Obtenemos la clase
			try
			{
				// Loaded through the web application's class loader, so classes deployed in the
				// application are visible. The class needs a public no-argument constructor.
				Class clazz = ctx.getLoader().getClassLoader().loadClass(className);
				page = (LoginPage) clazz.newInstance();
			}
			catch (ClassNotFoundException e)
			{
				throw new ServletException(e);
			}
			catch (InstantiationException e)
			{
				throw new ServletException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new ServletException(e);
			}
		}
		
		HttpServletRequest realRequest = (HttpServletRequest) request.getRequest();
		
		//Obtenemos el request virtual
        if (realRequest.getUserPrincipal() == null)
		{
			getSession(request);
			HttpServletRequest virtualRequest = getVirtualRequest(request);
			
			if (virtualRequest == null)
				page.setRequest(realRequest);
			else
				page.setRequest(virtualRequest);
		} 
		else
			page.setRequest(realRequest);
		
		// Obtenemos el Locale
		Locale lang = getLanguage(realRequest);
		// A session locale wins. Otherwise the page's own language is stored in the session, so
		// later getLanguage calls return it.
		if (lang != null)
		{
			page.setLanguage(lang);
		} 
		else
		{
			setLanguage(realRequest, page.getLanguage());
		}
		
		return page;
	}
	
	
	
	
	public void setLanguage(HttpServletRequest hreq, Locale lang)
	{
		// getSession() creates a session when none exists. The same attribute key is read by
		// getLanguage.
		hreq.getSession().setAttribute(
				"es.bralera.loginModule.authenticator.locale", lang);
	}
	
	public Locale getLanguage(HttpServletRequest hreq)
	{
		// Null when no locale has been stored for this session.
		Locale l =
			(Locale) hreq.getSession().getAttribute("es.bralera.loginModule.authenticator.locale");
		return l;
	}
	

	/**
	 * Obtiene el Request virtual que provoca esta llamada.
	 * 
	 * @return el Request virtual.
	 */
	protected HttpServletRequest getVirtualRequest(HttpRequest request)
	{
		SavedRequest saved = (SavedRequest) getSession(request).getNote(
				Constants.FORM_REQUEST_NOTE);
		if (saved == null)
			return null;
		return new MyWrapper(saved, (HttpServletRequest) request.getRequest());
	}
}
