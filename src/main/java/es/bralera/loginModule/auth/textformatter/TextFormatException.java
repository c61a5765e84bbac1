/*
 * Checked exception for text formatting failures, built from either a message or an underlying
 * cause.
 */
package es.bralera.loginModule.auth.textformatter;

public class TextFormatException extends Exception{

	private static final long serialVersionUID = 1L;

	public TextFormatException( String message ){
		super( message );
	}

	public TextFormatException( Throwable cause ){
		super( cause );
	}
}
