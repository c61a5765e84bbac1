/*
 * Forwards HTTP GET calls to a session object, chosen by the request parameter "method", and sends
 * the result back as a single Java-serialized object. The session object comes from the static
 * MBean held by ControladorSesion and is looked up by the request's path info. An unknown method
 * name gets a UTF-8 text message instead of a serialized object. Any exception, including those
 * thrown by the session object, is rethrown wrapped in a ServletException.
 */
package es.bralera.loginModule.servlet;

import es.bralera.loginModule.auth.ControladorSesion;
import es.bralera.loginModule.client.AuthenticationFailureException;
import es.bralera.loginModule.ejb.interfaces.SesionEJB;
import es.bralera.loginModule.jmx.SeyconRealmClientMBean;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Expose SesionEJB interface through HTTP.
 * </p>
 * 
 * <p>
 * This class copies all the functions of SesionEJB exposing them through HTTP calls.
 * </p>
 */
public class SeyconSessionServlet extends HttpServlet {

    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        try {
            // The encoding must be set before getParameter reads the parameters, or it has no
            // effect on how they are decoded.
            req.setCharacterEncoding("UTF-8");
            String method = req.getParameter("method");
            Object obj = null;
            // Only this name is matched ignoring case; the other names must match exactly.
            if ("getIPRoute".equalsIgnoreCase(method)) {
                obj = getIPRoute(req, resp);
            } else if ("obtenerPrincipal".equals(method)) {
                obj = obtenerPrincipal(req, resp);
            } else if ("obtenerRoles".equals(method)) {
                obj = obtenerRoles(req, resp);
            } else if ("verify".equals(method)) {
                obj = verify(req, resp);
            } else if ("getSessionIdentifier".equals(method)) {
                obj = getSessionIdentifier(req, resp);
            } else if ("createIdentity".equals(method)) {
                obj = createIdentity(req, resp);
            } else if ("remove".equals(method)) {
                obj = remove(req, resp);
            } else {
                String s = "Unknown method " + method;
                resp.getOutputStream().write(s.getBytes("UTF-8"));
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
            // Each branch's return value is written here, including null from remove.
            new ObjectOutputStream(resp.getOutputStream()).writeObject(obj);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private Object createIdentity(HttpServletRequest req, HttpServletResponse resp) throws RemoteException, AuthenticationFailureException, Exception {
        // The name for the new identity comes from the "username" parameter.
        return getSesionEJB(req).createIdentity(req.getParameter("username"));
    }

    private Object getSessionIdentifier(HttpServletRequest req, HttpServletResponse resp) throws RemoteException, Exception {
        return getSesionEJB(req).getSessionIdentifier();
    }

    private Object verify(HttpServletRequest req, HttpServletResponse resp) throws RemoteException, Exception {
        // The primitive boolean is boxed so it can be written by writeObject like the other
        // results.
        return new Boolean(getSesionEJB(req).verify(req.getParameter("key")));
    }

    private Object getIPRoute(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        return getSesionEJB(req).getIPRoute();
    }

    private Object obtenerRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The "realm" parameter may repeat, giving one array entry per value; getParameterValues
        // returns null when it is absent.
        String[] realms = req.getParameterValues("realm");
        return getSesionEJB(req).obtenerRoles(realms);
    }

    private Object remove(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        SesionEJB ejb = getSesionEJB(req);
        // Only this call checks for a missing session; if there is none, nothing is removed and
        // null is still written.
        if (ejb != null)
            ejb.remove();
        return null;
    }

    private Object obtenerPrincipal(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        return getSesionEJB(req).obtenerPrincipal();
    }

    // The session key is taken from the path info, without its leading slash
    private SesionEJB getSesionEJB(HttpServletRequest req) throws Exception {
        SeyconRealmClientMBean mbean = ControladorSesion.getStaticMBean();
        String path = req.getPathInfo();
        if (path != null && path.startsWith("/"))
            path = path.substring(1);
        // For example, the path info "/abc" gives the key "abc"; with no path info, null is passed
        // as the key.
        return mbean.getSesion(path);
    }

}
