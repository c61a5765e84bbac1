package es.bralera.loginModule.auth;

import java.io.File;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Esta clase sirve para manejar fallos de autenticación por ciertas
 * determinadas condiciones.
 *
 *
 */
public class SessionHandler
{
	/**
	 * Instancia única de esta clase.
	 */
	private static SessionHandler handler = null;

	/**
	 * Constructor por defecto
	 */
	private SessionHandler()
	{
		//Do nothing.
	}

	/**
	 * Obtiene la clase sesión.
	 *
	 * @return SessionHandler
	 */
	public static SessionHandler getSessionHandler()
	{
		// The single instance is created lazily on the first call.
		if (handler == null) {
			handler = new SessionHandler();
	    }
		return handler;
	}

	/**
	 * Obtiene la carpeta de datos del servidor.
	 *
	 * @return Carpeta de datos del servidor.
	 */
	private File getDataDir() {
		// Uses the JBoss data directory when that property is set, otherwise java.io.tmpdir. An
		// example result is "/tmp/session-info".
		String dir = System.getProperty("jboss.server.data.dir");
		if (dir == null)
			dir = System.getProperty("java.io.tmpdir");
        File f = new File(dir+"/session-info");
        // Created on first use when absent.
        if (!f.isDirectory())
        	f.mkdirs();
        return f;
    }

	/**
	 * Get de la información existente de la entrada en la cookie.
	 *
	 * @return Map con la información existente de la entrada en la cookie.
	 */
	private Map getCookieInfo(String cookie) {
        File f = new File(getDataDir(), cookie);
        if (f.canRead())
        {
        }
		return null;
	}
	
	/**
	 * Obtiene el valor de la cookie, sustituyendo por '.' los caracteres no
	 * permitidos.
	 * 
	 * @return Valor de la cookie.
	 */
	private String getCookieFile(HttpServletRequest request, String cookie) {
		Cookie[] c = request.getCookies();
		if (c == null)
			return null;
		// The first cookie with a matching name wins. The result is null when there are no cookies
		// or none match.
		for(int i=0; i<c.length; i++)
		{
			if (c[i].getName().equals(cookie)) {
				String value = c[i].getValue();
				StringBuffer value2 = new StringBuffer(value.length());
				// Check that it is correct
				for(int j=0; j<value.length(); j++) {
					char ch = value.charAt(j);
					// Characters outside this set become '.', so the result keeps the original
					// length. For example, "a/b c" becomes "a.b.c".
					if (
							(ch>='0' && ch<='9') || 
							(ch>='a' && ch<='z') || 
							(ch>='A' && ch<='Z') || 
							ch=='-' || ch=='=' || ch=='.' || ch=='_' || ch=='%')
						value2.append(ch);
					else
						value2.append('.');
				}
				return value2.toString();
			}
		}
		return null;
	}

	/**
	 * Verifica que el request sea válido.
	 * 
	 * @param request HttpServletRequest.
	 * @return boolean indicador de si el request es válido.
	 */
	public boolean isValidRequest(HttpServletRequest request)
	{
		return true;
	}
}
