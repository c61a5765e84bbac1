/*
 * Looks up localized texts in the messages bundle. It caches one ResourceBundle per Locale in a
 * static map that only the synchronized getBundle touches.
 */
package es.bralera.loginModule.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "es.bralera.loginModule.client.messages"; 

	private static final Map map = new HashMap();
	private static synchronized ResourceBundle getBundle (Locale locale)
	{
		ResourceBundle b = (ResourceBundle) map.get(locale);
		if (b == null)
		{
			b = ResourceBundle.getBundle (BUNDLE_NAME, locale);
			map.put(locale, b);
		}
		return b;
	}
	
	private Messages() {
	}

	public static String getString (Locale locale, String key) {
		try {
			return getBundle(locale).getString(key);
		} catch (MissingResourceException e) {
			// A missing key or bundle yields the key between exclamation marks, e.g. "!8!",
			// instead of an exception.
			return new StringBuffer()
				.append('!')
				.append(key)
				.append('!')
				.toString();
		}
	}
}
