/*
 * Stand-in: the example application page that the JBoss stand-in serves behind the program's
 * authenticators. It shows the user, the client IP (SessionManager) and the session number, and
 * ends the session with ?accion=logout.
 */
package standin;

import es.bralera.loginModule.auth.ControladorSesion;
import es.bralera.loginModule.util.SessionManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PaginaEjemplo extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        SessionManager manager = new SessionManager();
        if ("logout".equals(req.getParameter("accion"))) {
            manager.endSession(req, resp);
            resp.getWriter().println("logout");
            return;
        }
        resp.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("user=" + req.getRemoteUser());
        out.println("clientIP=" + manager.getClientIP());
        out.println("clientIPRoute=" + manager.getClientIPRoute());
        try {
            ControladorSesion controlador = ControladorSesion.getControlador(req);
            if (controlador != null)
                out.println("sesion=" + controlador.getToken().getIdentifier().getSesionEJB().obtenerSesion());
        } catch (Exception e) {
            out.println("sesion=" + e);
        }
    }
}
