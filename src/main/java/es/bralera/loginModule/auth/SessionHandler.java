/*
 * Maps cookie values to files in a session-info directory under the JBoss data directory or,
 * without it, the system temp directory. A single instance is created on first use by
 * getSessionHandler. getCookieFile turns a named cookie's value into a file name, and getDataDir
 * supplies the directory such names are resolved against, creating it if needed.
 */
package es.bralera.loginModule.auth;

import java.io.File;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SessionHandler {
    
    private static SessionHandler handler;
        
    private SessionHandler () {
    }
    
    public static SessionHandler getSessionHandler() {
        if (handler == null) {
            handler = new SessionHandler ();
        }
        
        return handler;
    }

    /**
     * Reads jboss.server.data.dir, falling back to java.io.tmpdir, and creates the session-info
     * subdirectory when it is not already a directory.
     */
    private File getDataDir () {
        
        // Private dir under the jboss data dir, or the temp dir
        String dir = System.getProperty("jboss.server.data.dir");
        if (dir == null)
            dir = System.getProperty("java.io.tmpdir");
        File f = new File (dir + "/session-info");
        if (!f.isDirectory())
            f.mkdirs();
        return f;
    }
    

    private Map getCookieInfo (String cookie) {
        File f = new File (getDataDir (), cookie);
        if (f.canRead ())
            ;
        return null;
    }
    
    /**
     * Uses the first cookie with exactly this name and keeps its length, replacing every character
     * other than digits, letters and - = . _ % with '.'. For example, ab/c d becomes ab.c.d, so no
     * slash reaches the file name. Returns null when no cookie matches.
     */
    private String getCookieFile (HttpServletRequest request, String cookie) {
        Cookie [] c = request.getCookies ();
        for (int i = 0; i < c.length; i++)
            if (c[i].getName().equals (cookie)) {
                String value = c[i].getValue();
                StringBuffer value2 = new StringBuffer(value.length());
                
                // Make it correct in order to build a filesystem entry 
                for (int j = 0; j < value.length(); j++) {
                    char ch = value.charAt(j);
                    
                    if (ch >= '0' && ch <= '9' ||    // ok, classic vt100 chars
                        ch >= 'a' && ch <= 'z' ||    // ok fs chars
                        ch >= 'A' && ch <= 'Z' ||    // ok fs chars
                        ch == '-' || '=' == ch ||    // ok special chars
                        ch == '.' || '_' == ch || '%' == ch) {   
                        value2.append (ch);
                    }                   
                    else
                        // otherwise, avoid scan-ahead, replace the char 
                        value2.append ('.');
                }
                
                return value2.toString ();
            }
        return null;
    }
    
    public boolean isValidRequest (HttpServletRequest request) {
        return true;
    }
    
}
