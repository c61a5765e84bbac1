/*
 * Checked exception for login failures that carries a numeric error code stored as a string. The
 * int constructor takes the English text from errorDescription at that index and records the index
 * as errorCode, and the Throwable constructor does the same for INTERNAL_ERROR. getUserMessage
 * passes the stored code to Messages as a bundle key to get localized text.
 */
package es.bralera.loginModule.client;

import java.util.Locale;

/**
 * Excepción producida durante el proceso de autenticación
 */
public class AuthenticationFailureException extends Exception {
	String errorCode;
    private static final long serialVersionUID = -7188003719619938782L;

	public AuthenticationFailureException() {		
	}
	
	public AuthenticationFailureException (int errno) {
		// The index must lie in 0..12, or the array lookup throws ArrayIndexOutOfBoundsException
		// before the exception exists.
		super (errorDescription[errno]);
		errorCode = Integer.toString(errno);
	}
	
	public AuthenticationFailureException(Throwable ex) {
		super(errorDescription[INTERNAL_ERROR], ex);
		errorCode = Integer.toString(INTERNAL_ERROR);		
	}
	
	public final static int INTERNAL_ERROR = 0;
	public final static int LOCKED_USER = 1;
	public final static int CANNOT_RETRIEVE_CERT = 2;
	public final static int EXPIRED_SESSION = 3;
	public final static int ALREADY_IDENTIFIED = 4;
	public final static int INVALID_CERT = 5;
	public final static int INVALID_SIGNATURE = 6;
	public final static int CANNOT_VALIDATE_CERT = 7;
	public final static int USER_UNKNOWN = 8;
	public final static int INVALID_TOKEN = 9;
	public final static int USER_REQUIRED = 10;
	public final static int WRONG_PASSWORD = 11;
	public final static int MUST_ENABLE_COOKIES = 12;
	/**
	 * Indexed by the constants above, so the order must match: LOCKED_USER = 1 selects "Account
	 * temporarily locked".
	 */
	public static final String[] errorDescription =
		{
			"Internal error",
			"Account temporarily locked",
			"Cannot get digital certificate",
			"Session expired",
			"Session already logged in",
			"Digital certificate not valid",
			"Digital signature not valid",
			"Error validating digital certificate",
			"User unknown",
			"Invalid session token",
			"User required",
			"Bad password",
			"Missing cookie"
		};
	
	public String getUserMessage (Locale locale)
	{
		// The no-arg constructor leaves errorCode null unless setErrorCode is called, and then the
		// plain message, itself null, is returned.
		if (errorCode == null)
			return getMessage();
		else
			return Messages.getString (locale, errorCode);		
	}
	
    public String getErrorCode() {
        return errorCode;
    }
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
	
	
}
