/*
 * Defines what a login page supplies: the login method, the locale, the header and style sheet,
 * the messages for each way of logging in, and the server name URL.
 */
package es.bralera.loginModule.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public interface LoginPage {
    /**
     * Integer codes for login methods, from NONE (-1) to CLIENT_CERT (3).
     */
    public static final int NONE = -1;
    public static final int ANONYMOUS = 0;
    public static final int FORM = 1;
    public static final int BASIC = 2;
    public static final int CLIENT_CERT = 3;
    
    
    public void setRequest (HttpServletRequest req);
    
    public int getLoginMethod ();

    public Locale getLanguage ();
    

    public void setLanguage (Locale locale);
    
    
    public String getHeader ();
    
    
    public String getStyleSheet ();
    
    
    public String getCertMessage ();

    public String getUserPasswordMessage ();

    public String getAnonymousMessage ();
    
    
    public String getServerNameUrl ();
}
