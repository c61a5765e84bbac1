/*
 * Contract for filling text templates from a parameter map, given as a string or a stream, with
 * errors reported as TextFormatException.
 */
package es.bralera.loginModule.auth.textformatter;

import java.io.InputStream;
import java.util.Map;

public  interface TextFormatter{

	public String formatString( String rawText, Map params ) throws TextFormatException;
	public String formatTemplate( InputStream is, Map params ) throws TextFormatException;
	
}
