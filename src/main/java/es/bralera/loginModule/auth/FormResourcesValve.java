/*
 * Serves the login form's static files straight from the classpath. Requests whose path contains
 * the resources directory are answered here, and all others pass to the next valve untouched. The
 * part after the last occurrence of that directory is checked for ".." segments. It is then loaded
 * from a "resources" folder beside this class and copied to the response.
 */
package es.bralera.loginModule.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.jboss.logging.Logger;

public class FormResourcesValve extends ValveBase {
	Logger logger = Logger.getLogger(FormResourcesValve.class);

	public void invoke(Request request, Response response) throws IOException, ServletException {

		if (isLoginResource(request))
			generarRecurso(request, response);
		else
			getNext().invoke(request, response);
	}

	private boolean isLoginResource(Request request) {
		HttpServletRequest hreq = request.getRequest();
		String contextPath = hreq.getContextPath();
		String requestURI = hreq.getRequestURI();
		// Matches the directory name anywhere after the context path, not only directly under it.
		return requestURI.startsWith(contextPath) && (requestURI.indexOf(SeyconAuthenticator.RESOURCES_DIR + "/") >= 0);
	}
	
	private void generarRecurso(Request req, Response resp) throws IOException
	{
		HttpServletResponse response = resp.getResponse();
		HttpServletRequest request = req.getRequest();
		
		String page = request.getRequestURI();
		int index = page.lastIndexOf(SeyconAuthenticator.RESOURCES_DIR + "/");
		// Keeps the leading slash, so a URI ending in RESOURCES_DIR + "/img/a.png" gives
		// "/img/a.png", then the resource "resources/img/a.png" resolved against this class's
		// package.
		String path = page.substring(index + SeyconAuthenticator.RESOURCES_DIR.length());
		// Splitting on both slash kinds answers 404 for a ".." segment written with either
		// separator.
		if (!isWithinResources(path)) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		String mime = req.getContext().getServletContext().getMimeType(path);
		// The content type is set before the file is found, and may be null for an unknown
		// extension.
		response.setContentType(mime);
		
		InputStream in = getClass().getResourceAsStream("resources" + path);
		if (in == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			OutputStream out = response.getOutputStream();
			// Copies one byte at a time. The input is closed in finally, and the response stream
			// is left to the container.
			int i = in.read();
			while (i >= 0) {
				out.write(i);
				i = in.read();
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	private static boolean isWithinResources(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals(".."))
				return false;
		}
		return true;
	}


}
