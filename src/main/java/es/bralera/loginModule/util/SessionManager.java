/*
 * Offers simple helpers for pages: the client IP and IP route, both read from static ClientIPValve
 * methods, and ending the current session.
 */
package es.bralera.loginModule.util;

import es.bralera.loginModule.auth.ClientIPValve;
import es.bralera.loginModule.auth.ControladorSesion;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionManager {
    public String getClientIP ()
    {
        return ClientIPValve.getClientIP();
    }

    public String getClientIPRoute ()
    {
        return ClientIPValve.getUntrustedIPRoute();
    }

    public void endSession (HttpServletRequest req, HttpServletResponse resp) throws ServletException
    {
        // The cookie is expired before logout, so it is cleared even if logout fails.
        try {
            ControladorSesion controlador = ControladorSesion.getControlador (req);
            controlador.expireCookie (resp);
            try {
                // Logout failures are ignored. Failures to find the controller or to expire the
                // cookie are rethrown as a ServletException.
                controlador.logout  ();
            } catch (Exception e) {
            }
        } catch (Exception e) {
            throw new ServletException (e);
        }
    }
}
