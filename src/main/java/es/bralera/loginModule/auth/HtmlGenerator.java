/*
 * Renders the login HTML. It fills a template from the resources folder beside this class with a
 * map of text values and streams the result to the response as UTF-8. getResources turns the
 * loginPage bundle for a locale into a mutable map. Each generatePage overload then adds or
 * overrides entries before the TextFormatter merges map and template: title, page texts, errors,
 * challenge, the autologin flag and, without the applet, X.509 and account links built from the
 * SeyconRealm MBean. Formatter errors surface as IOException and JMX lookup errors as
 * ServletException.
 */
package es.bralera.loginModule.auth;

import es.bralera.loginModule.auth.textformatter.TextFormatException;
import es.bralera.loginModule.auth.textformatter.TextFormatter;
import es.bralera.loginModule.auth.textformatter.TextFormatterFactory;
import es.bralera.loginModule.jmx.SeyconRealmServerMBean;
import es.bralera.loginModule.util.LoginPage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanProxyCreationException;
import org.jboss.mx.util.MBeanServerLocator;

public class HtmlGenerator {
	
	private static Log log = LogFactory.getLog(HtmlGenerator.class);

	/**
	 * Copies every key of the loginPage bundle into a HashMap so callers can overwrite and add
	 * entries. A null locale falls back to "ca", and ResourceBundle applies its usual fallback
	 * when no bundle matches the locale exactly.
	 */
	private Map getResources (Locale language) 
	{
		ResourceBundle bundle = ResourceBundle.getBundle ("es/bralera/loginModule/auth/resources/loginPage", 
					(language == null ? new Locale("ca") :
							language),
					this.getClass().getClassLoader());
		
		Map result = new HashMap();
		Enumeration e = bundle.getKeys();
		while (e.hasMoreElements()) 
		{
			String key = (String) e.nextElement();
			result.put (key, bundle.getString (key));
		}
		return result;
	}
	
	/**
	 * Renders a named template for plain servlet use. The locale comes from the session attribute
	 * kept by LoginPageLoader, and the servlet context name replaces the bundle title. page is a
	 * file name under resources/, relative to this class's package.
	 */
	public void generatePage (ServletContext ctx, HttpServletRequest req, 
		HttpServletResponse resp, String page) throws IOException, ServletException {
			try {
			TextFormatter textFormatter = TextFormatterFactory.getInstance().getTextFormatter ();
			LoginPageLoader pageLoader = new LoginPageLoader();
			Map resources = getResources(pageLoader.getLanguage(req));
			String name = ctx.getServletContextName ();
			if (name != null) resources.put ("aplicacion.titulo", name);
			InputStream is = this.getClass().getResourceAsStream("resources/" + page);
			// The whole page is formatted into memory before the content type is set or any byte
			// is written, so a TextFormatException escapes before the response is touched.
			ByteArrayInputStream bis = new ByteArrayInputStream(
				textFormatter.formatTemplate (is, resources).getBytes("UTF-8"));
					
		        try {
				resp.setContentType("text/html; charset=UTF-8");
				copy (bis, resp.getOutputStream());
		        } finally {
				// Flushing in finally commits whatever was copied even if copy failed. Flush
				// errors are printed rather than thrown so they cannot replace the copy's own
				// exception.
				try {
					resp.flushBuffer();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (bis != null)
			    		bis.close();
			}
			} catch (TextFormatException e) {
				throw new IOException (e.toString());
			}
	}
		
	public void generatePage (Request req, Response resp, LoginPage page,
			String errorMessage, String desafio, boolean autologin, boolean withApplet)
		throws IOException, ServletException {
		try { 
			HttpServletRequest request = req.getRequest();
			ServletResponse response = resp.getResponse();
			TextFormatter textFormatter = TextFormatterFactory.getInstance().getTextFormatter();

			// Locale resolution starts at "ca" and is replaced in turn by obtenerIdioma, then by
			// the session locale, then by the page's language if the session holds none. Any
			// Throwable stops the chain and keeps the value reached so far.
			Locale lang = new Locale("ca");
			try {
				lang = obtenerIdioma(request);
				LoginPageLoader pageLoader = new LoginPageLoader();
				lang = pageLoader.getLanguage(request);
				if (lang == null) {
					lang = page.getLanguage();
				}
			} catch (Throwable t) {}
			Map resources = getResources (lang);

			
			// The title falls back from display name to info to context name; only a non-null
			// result overrides the bundle's aplicacion.titulo.
			String name = req.getContext().getDisplayName();
			if (name == null)
				name = req.getContext().getInfo();
			if (name == null)
				name = req.getContext().getName();
			if (name != null) resources.put ("aplicacion.titulo", name);
			String temp = page.getHeader();
			if (temp != null)
				resources.put("login.header", temp);
			temp = page.getCertMessage();
			if (temp != null)
				resources.put("login.certificado.instrucciones.parrafo1", temp);
			temp = page.getUserPasswordMessage();
			if (temp != null)
				resources.put("login.usuario.instrucciones.parrafo1", temp);
			temp = page.getAnonymousMessage();
			if (temp != null)
				resources.put("login.anonimo.instrucciones.parrafo1", temp);
			temp = page.getStyleSheet();
			if (temp != null)
				resources.put("login.stylesheet", temp);

			// ERROR holds a list with one map under ERROR# when errorMessage has visible text. For
			// null or blank input it holds an empty list, e.g. "  " gives [].
			ArrayList arlTmp = new ArrayList();
			if (!isEmptyString(errorMessage)){
				HashMap hsmTemp = new HashMap();
				hsmTemp.put("ERROR#", errorMessage);
				arlTmp.add(hsmTemp);				
			}
			resources.put("ERROR", arlTmp);

			if (desafio != null) 
			{
				resources.put ("login.certificado.challenge", desafio);						
			}

			resources.put("login.autologin", autologin ? "true" : "false");

			if (!withApplet) {
				//jboss.security:service=SeyconRealm
				MBeanServer mbeanServer = MBeanServerLocator.locateJBoss();				
				ObjectInstance obj = mbeanServer.getObjectInstance(
						new ObjectName("jboss.security", "service", "SeyconRealm"));
				SeyconRealmServerMBean mbean = (SeyconRealmServerMBean) MBeanProxy.get(SeyconRealmServerMBean.class, obj.getObjectName(), mbeanServer);
				
				String param = "";
				// The savedrequest attribute, when set, supplies a query: the part after its first
				// '?' is carried over, and a '?' at index 0 is ignored.
				String parameters =  (String) request.getAttribute("savedrequest");
								
				String x509AuthUrl =  mbean.getX509AuthUrl();
				String serverNameUrl = (page.getServerNameUrl() != null)?page.getServerNameUrl():mbean.getServerNameUrl();
				String requestURI = request.getRequestURI();
				requestURI = requestURI.replace("j_security_check", "");
				
				String failureUrl = serverNameUrl + requestURI;
				failureUrl = addParameter(failureUrl, "x509ServerRedirect", "true");
				if (parameters!= null && parameters.indexOf('?') > 0){					
					param = "&"+ parameters.substring(parameters.indexOf('?') + 1, parameters.length());
				}
				failureUrl = failureUrl + param;
				failureUrl = URLEncoder.encode(failureUrl, "UTF-8");
				
				
				String successUrl = serverNameUrl + requestURI;
				if (parameters!= null && parameters.indexOf('?') > 0){					
					param = parameters.substring(parameters.indexOf('?'), parameters.length());
				}
				successUrl = successUrl + param;
				successUrl = URLEncoder.encode(successUrl, "UTF-8");
				// Both URLs are encoded so that their own '?' and '&' stay inside the identify
				// parameters. "&amp;" is used because the URL is placed into HTML.
				String url = x509AuthUrl + (x509AuthUrl.endsWith("/")?"":"/") + "identify?success=" + successUrl + "&amp;failure=" + failureUrl;
				resources.put("login.x509AuthServer.url", url);
				
				String identityManagementModuleUrl = mbean.getIdentityManagementModuleUrl();
				// Account links are added only when a module URL is configured. A slash is
				// appended if missing, and both links send the user back to the encoded success
				// URL.
				if (identityManagementModuleUrl != null){
					identityManagementModuleUrl = identityManagementModuleUrl +  (identityManagementModuleUrl.endsWith("/")?"":"/");
					resources.put("login.usuario.crear.enlace",identityManagementModuleUrl + "nouUsuari.jsp?urlDestination=" + successUrl);
					resources.put("login.usuario.passwdOlvidada.enlace", identityManagementModuleUrl + "reenviarPin.jsp?urlDestination=" + successUrl);
				}
			}
			
			int method = page.getLoginMethod();
			String resource = null;
			if (!withApplet) {
				// Any method but CLIENT_CERT or BASIC loads the form page
				resource =  "loginPage_" + ((method == LoginPage.CLIENT_CERT)?"CLIENT-CERT":(method == LoginPage.BASIC)?"BASIC":"FORM");
			} else {
				resource = "loginPage_APPLET";
			}
			
			InputStream is =  this.getClass().getResourceAsStream("resources/" + resource);
			// A missing template fails here, before the formatter runs or the response is written.
			if (is == null){
				throw new IOException ("Page not found:" + resource);
			}
			
			ByteArrayInputStream bis = new ByteArrayInputStream(
				textFormatter.formatTemplate (is, resources).getBytes("UTF-8"));
						 				
		        try {
		        	response.setContentType("text/html; charset=UTF-8");
				copy (bis, response.getOutputStream());
		        } finally {
			    try {
				response.flushBuffer();
			    } catch (Exception ex) {
				ex.printStackTrace();
			    }
		            if (bis != null)
		                bis.close();
		        }
			} catch (TextFormatException e) {
				throw new IOException (e.toString());
			} catch (InstanceNotFoundException e) {
				throw new ServletException(e.toString());
			} catch (MBeanProxyCreationException e) {
				throw new ServletException(e.toString());
			} catch (MalformedObjectNameException e) {
				throw new ServletException(e.toString());
			}
		}

	

	// -------------------------------------------------------- Private Methods


	/**
	 * Copy bytes from the input stream to the output stream.
	 */
	private int copy(InputStream is, OutputStream os)
	    throws IOException {

	    // Reads 4096-byte chunks until read returns -1 and returns the total bytes written;
	    // neither stream is closed here.
	    byte[] bytes = new byte[4096];
	    int count = 0;
	    int n = 0;
	    while (-1 != (n = is.read(bytes))) {
		os.write(bytes, 0, n);
		count += n;
	    }
	    return count;

	}

	/**
	 * True for null, empty or whitespace-only text, e.g. " \t" gives true and " a " gives false.
	 */
	private boolean isEmptyString(String cad){
		return (cad == null || (cad != null && cad.trim().equals("")));
	}

	
	/**
	 * Returns the first of the client's preferred locales whose language is ca or es, ignoring
	 * case and keeping its country, e.g. preferences en, es-ES give es_ES. With no match it
	 * returns a plain "ca" locale.
	 */
	protected Locale obtenerIdioma(ServletRequest request)
	{
		Enumeration e = request.getLocales();
		while (e.hasMoreElements()) {
			Locale l = (Locale) e.nextElement();
			if (l.getLanguage().equalsIgnoreCase("ca"))
				return l;
			else if (l.getLanguage().equalsIgnoreCase("es"))
				return l;
		}
		return new Locale("ca");
	}
	
	/**
	 * Sets key=value on url. A trailing slash is dropped and a query started; without '?' the pair
	 * is appended after '?'. If the key text already occurs, the URL is cut there, the pair
	 * written, and anything from the next '&' kept, e.g. a?x=1&y=2 with x=3 gives a?x=3&y=2.
	 * Otherwise &key=value is appended.
	 */
	private String addParameter(String url, String key, String value){
		String newUrl = url;
		if (url.endsWith("/")){
			newUrl = url.substring(0, url.length() - 1) + "?" + key + "=" + value;
		} else {
			if (url.indexOf("?")<0){
				newUrl = url + "?" + key + "=" + value;
			} else {
				//El parametre ja existeix?
				if (url.indexOf(key) >=0){
					int startIndex = url.indexOf(key);
					newUrl = url.substring(0, startIndex)  + key + "=" + value;					
					int endIndex = url.substring(startIndex).indexOf("&");
					if (endIndex >=0){
						newUrl = newUrl + url.substring(startIndex + endIndex);
					} 
				}else {
					newUrl = newUrl + "&" + key + "=" + value;
				}
			}
		}
		return newUrl;
	}
}
