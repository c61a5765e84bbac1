/*
 * Presents a Catalina SavedRequest as an HttpServletRequest so code can inspect the request that
 * triggered the login instead of the current one. The constructor copies cookies, locales, headers
 * and parameters out of the saved request, and the getters answer from those copies. Method, query
 * string and URI come from saved, and any call not overridden reaches the wrapped live request.
 * Path info, servlet path, translated path and reader are null, and attribute changes are ignored.
 */
package es.bralera.loginModule.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.catalina.authenticator.SavedRequest;

class MyWrapper extends HttpServletRequestWrapper {
	public Cookie[] getCookies() {
		return (Cookie[]) cookies.toArray (new Cookie[cookies.size() ]);
	}

	/**
	 * Returns the first saved value. The name lookup is case-sensitive because headers is a plain
	 * Hashtable keyed by the saved names.
	 */
	public String getHeader (String name) {
		Vector v = (Vector) this.headers.get (name);
		if (v == null || v.size() == 0 ) return null;
		return (String) v.elementAt (0);
	}

	public Enumeration getHeaderNames () {
		return headers.keys ();
	}

	public Enumeration getHeaders (String name) {
		Vector v = (Vector) this.headers.get (name);
		if (v == null) return new Vector ().elements ();
		return v.elements ();
	}

	public String getMethod() {
		return saved.getMethod();
	}
	public String getPathInfo () {
		return null;
	}

	public String	getPathTranslated() {
		return null;
	}

	public String getQueryString() {
		return saved.getQueryString ();
	}

	public String getRequestURI() {
		return saved.getRequestURI ();
	}

	public StringBuffer getRequestURL() {
		return new StringBuffer (prefix + saved.getRequestURI ());
	}

	public String getServletPath() {
		return null;
	}

	public String getParameter (String name) {
		String[] v = (String []) this.parameters.get (name);
		if (v == null || v.length == 0) return null;
		return v [0];
	}

	/**
	 * Builds a new HashMap on each call, but the value arrays are the ones stored in parameters.
	 */
	public Map getParameterMap () {
		HashMap m = new HashMap (this.parameters.size());
		Enumeration e = this.parameters.keys();
		while (e.hasMoreElements ()) {
			String key = (String) e.nextElement ();
			String[] v = (String[]) this.parameters.get (key);
			m.put (key, v);
		}
		return m;
	}

	public Enumeration getParameterNames () {
		return this.parameters.keys();
	}

	public String[] getParameterValues (String name) {
		return (String[]) this.parameters.get (name);
	}

	public BufferedReader getReader() throws IOException {
		return null;
	}


	public void setAttribute (String name, Object o) {}
	public void removeAttribute (String name) {}


	/**
	 * Returns the first saved locale; with none saved, Vector.get(0) throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Locale getLocale() {
		return (Locale) locales.get(0);
	}

	public Enumeration getLocales () {
		return locales.elements();
	}

	public MyWrapper (SavedRequest saved, HttpServletRequest request) {
		super (request);
		this.saved = saved;

		cookies = new Vector ();
		Iterator it = saved.getCookies();
		while (it.hasNext ())
			cookies.add(it.next());

		locales = new Vector ();
		it = saved.getLocales();
		while (it.hasNext ())
			locales.add(it.next());

		headers = new Hashtable ();
		Iterator names = saved.getHeaderNames ();
		while (names.hasNext ()) {
			String name = (String) names.next();
			Iterator values = saved.getHeaderValues (name);
			Vector v = new Vector ();
			while (values.hasNext ())
				v.add (values.next());
			headers.put(name, v);
		}

		parameters = new Hashtable ();
		Iterator names1 = saved.getParameterNames();
		while (names1.hasNext ()) {
			String name = (String) names1.next();
			String[] values = saved.getParameterValues (name);
			parameters.put(name, values);
		}

		// The prefix to prepend to a relative URI
		try {
		    URL url = new URL (request.getRequestURL().toString());
		    int port = url.getPort();
		    if (port == -1)
		        port = url.getDefaultPort();
                    if (port == -1)
                        port = 80;
		    prefix = url.getProtocol() + "://" + url.getHost() + ":" + port;
		} catch (MalformedURLException e) {
		    e.printStackTrace();
		    prefix = "";
		}
	}

	SavedRequest saved;
	Vector cookies;
	Hashtable headers;
	Hashtable parameters;
	Vector locales;
	private String prefix; // The http[s]://server:port prefix
}
