package es.bralera.loginModule.auth;

import es.bralera.loginModule.auth.textformatter.TextFormatException;
import es.bralera.loginModule.auth.textformatter.TextFormatter;
import es.bralera.loginModule.auth.textformatter.TextFormatterFactory;
import es.bralera.loginModule.util.LoginPage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.HttpRequest;
import org.apache.catalina.HttpResponse;

/**
 * Renders pages from templates in the resources folder next to this class. Each template is filled
 * with texts from the loginPage bundle and written as UTF-8 HTML.
 */
public class HtmlGenerator
{
	/**
	 * Si no se indica localización se emplean los valores por defecto en catalán.
	 */
	private Map getResources(Locale language)
	{
		//Recurperamos los ficheros de internacionalización de recursos de es.bralera.loginModule:
		ResourceBundle bundle =
			ResourceBundle.getBundle(
				"es/bralera/loginModule/auth/resources/loginPage",
				(language == null) ? (new Locale("ca")) : language,
				getClass().getClassLoader());
		// Each call builds a new map, so entries that callers add for one request never reach the
		// bundle or other requests.
		Map result = new HashMap();
		// getKeys also returns keys from parent bundles, so a locale that lacks a key still gets
		// the base bundle text.
		for (Enumeration e = bundle.getKeys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			// El HTML generado se codifica con UTF-8 (HtmlGenerator.generatePage):
			result.put(key, bundle.getString(key));
		}
		return result;
	}

	/**
	 * Genera una página HTML a partir de una plantilla.
	 * 
	 * @param ctx Application context
	 * @param req Request
	 * @param resp Response
	 * @param page Nombre del archivo de la plantilla (incluyendo la extensión)
	 * @throws IOException
	 * @throws ServletException
	 */
	public void generatePage(
		ServletContext ctx,
		HttpServletRequest req,
		HttpServletResponse resp,
		String page)
		throws IOException, ServletException
	{
		try
		{
			TextFormatter textFormatter =
				TextFormatterFactory.getInstance().getTextFormatter();
			
			LoginPageLoader pageLoader = new LoginPageLoader();
			Locale language = pageLoader.getLanguage(req);
			Map resources = getResources(language);
			
			// When the context has a display name, it replaces the bundle's title text.
			String name = ctx.getServletContextName();
			if (name != null)
				resources.put("aplicacion.titulo", name);
			
			InputStream is =
				this.getClass().getResourceAsStream("resources/" + page);
			// The template is rendered fully into memory before anything is written. A formatting
			// error therefore surfaces before any byte reaches the client.
			ByteArrayInputStream bis =
				new ByteArrayInputStream(
					textFormatter.formatTemplate(is, resources).getBytes("UTF-8"));
			try
			{
				// The content type must be set before getOutputStream so it matches the UTF-8
				// bytes produced above.
				resp.setContentType("text/html; charset=UTF-8");
				copy(bis, resp.getOutputStream());
			}
			finally
			{
				try
				{
					// Flush errors are only printed, so they do not hide an exception from copy
					// and bis is still closed.
					resp.flushBuffer();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				if (bis != null)
				{
					bis.close();
				}
			}
		}
		catch (TextFormatException e)
		{
			// Only the cause's text is kept when it is wrapped into the declared IOException.
			throw new IOException(e.toString());
		}
	}

	/**
	 * Genera la página de login a partir de la plantilla correspondiente al
	 * método de login de la LoginPage (certificado, básico o formulario).<P>
	 * 
	 * Los textos de la LoginPage, el mensaje de error, el desafío y el indicador
	 * de autologin se añaden a los recursos de la plantilla.<P>
	 * 
	 * @param page LoginPage implementada bien con la propia clase, una clase por
	 * 		defecto o una creada por el programador.
	 * @param errorMessage Mensaje de error.
	 */
	public void generatePage(HttpRequest req, HttpResponse resp,
			LoginPage page, String errorMessage, String desafio, boolean autologin) throws IOException
	{
		// CLIENT_CERT selects the client certificate template, BASIC the basic one, and any other
		// value the form one. For example, BASIC loads "loginPage_BASIC".
		int method = page.getLoginMethod();
		String resource = "loginPage_"+
			((method == LoginPage.CLIENT_CERT) ? "CLIENT-CERT" :
			 	(method == LoginPage.BASIC) ? "BASIC" : "FORM");

		try
		{
			//Type casting, porque el HttpRequest.getRequest() devuelve una HttpServletRequest
			HttpServletRequest request = (HttpServletRequest) req.getRequest();
			ServletResponse response = resp.getResponse();
			TextFormatter textFormatter = TextFormatterFactory.getInstance().getTextFormatter();
			//Obtenemos el idioma:
			Locale language = new Locale("ca");
			try
			{
				language = obtenerIdioma(request);
				language = new LoginPageLoader().getLanguage(request);
				if ( language == null )
				{
					language = page.getLanguage();
				}
			}catch( Throwable t )
			{
			}
			// The session locale comes first, then the page language. If both are null,
			// getResources falls back to Catalan.
			Map resources = getResources(language);

			// The title falls back from display name to info to name. It is left unset only when
			// all three are null.
			String name = req.getContext().getDisplayName();
			if (name == null)
				name = req.getContext().getInfo();
			if (name == null)
				name = req.getContext().getName();
			if (name != null)
				resources.put("aplicacion.titulo", name);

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


			// ERROR is always present as a list of zero or one maps holding "ERROR#". Null, empty
			// or whitespace-only messages give an empty list.
			ArrayList arlTmp = new ArrayList();
			if (!isEmptyString(errorMessage))
			{
				HashMap hsmTemp = new HashMap();
				hsmTemp.put("ERROR#", errorMessage);
				arlTmp.add(hsmTemp);
			}

			resources.put("ERROR", arlTmp);

			if (desafio != null) resources.put("login.certificado.challenge", desafio);

			// Always set to the string "true" or "false", which overrides any bundle value.
			if (autologin)
				resources.put("login.autologin", "true");
			else
				resources.put("login.autologin", "false");

			InputStream is =
				this.getClass().getResourceAsStream("resources/"+resource);
			// A missing template fails here with its name, before the response is touched.
			if (is == null)
				throw new IOException("Page not found:"+resource);
			
			ByteArrayInputStream bis =
				new ByteArrayInputStream(
					textFormatter.formatTemplate(is, resources).getBytes("UTF-8"));
			try
			{
				response.setContentType("text/html; charset=UTF-8");
				copy(bis, response.getOutputStream());
			}
			finally
			{
				try
				{
					response.flushBuffer();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				if (bis != null)
				{
					bis.close();
				}
			}
		}
		catch (TextFormatException e)
		{
			throw new IOException(e.toString());
		}
	}
	/**
	 * This method copies all the bytes from the input stream to the output
	 * stream. This method performs adequately with large streams.
	 * 
	 * @param input the source of the bytes to copy
	 * @param output the destination where the bytes will be copied
	 * @return total bytes copied
	 * @throws IOException in case of IO error
	 */
	private int copy(final InputStream input, final OutputStream output)
		throws IOException
	{
		// The 4096-byte buffer keeps memory constant. For example, 10000 bytes are copied as 4096,
		// 4096 and 1808.
		byte[] buffer = new byte[4096];
		int count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer)))
		{
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Método | isEmptyString | 
	 * --------------------------------------------------------------------------
	 * Comprueba si una cadena está vacía. Para ello comprueba que la cadena 
	 * recibida sea null o que sea una cadena vacía o todo espacios vacíos.
	 *
	 * Parámetros (entrada): 
	 *	[String] -> (cad) Cadena a verificar.
	 *
	 */
	private boolean isEmptyString(String cad)
	{
		// Null, "" and "   " all count as empty.
		return (cad == null || (cad != null && cad.trim().equals("")));
	}


	/***
	 * Recorre los idiomas aceptados por el cliente y devuelve el primero que sea
	 * catalán ("ca") o castellano ("es"); en otro caso se devuelve catalán.
	 * @param request Request del que se obtienen los idiomas.
	 * @return Idioma seleccionado.
	 */
	protected Locale obtenerIdioma(ServletRequest request)
	{
		// Returns the first accepted locale whose language is ca or es, keeping its country. For
		// example, "en, es-ES, ca" yields es_ES.
		Enumeration e = request.getLocales();
		while(e.hasMoreElements()){
			Locale l = (Locale) e.nextElement();
			if( l.getLanguage().equalsIgnoreCase( "ca" ) ) return l;
			if( l.getLanguage().equalsIgnoreCase( "es" ) ) return l;
		}
		//por defecto en catalan...
		return new Locale("ca");
	}
}
