/*
 * Forwards each call unchanged to a remote SesionEJB stub, so every method can fail with
 * RemoteException when the session object is unreachable or no longer exported.
 */
package es.bralera.loginModule.client;

import es.bralera.loginModule.ejb.interfaces.SesionEJB;

import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.RemoveException;

/**
 * Acceso a una sesión SesionEJB con las llamadas que usa el controlador de sesión.
 */
public class SesionEJBProxy
{
    private SesionEJB ejb;

    public SesionEJBProxy(SesionEJB ejb)
    {
        this.ejb = ejb;
    }

    public SessionIdentifier getSessionIdentifier() throws RemoteException
    {
        return ejb.getSessionIdentifier();
    }

    /**
     * With SesionEJBImpl behind the stub, this is true only when the given key is the session's
     * current key and the session has not expired.
     */
    public boolean verify(String idSesion) throws RemoteException
    {
        return ejb.verify(idSesion);
    }

    public SeyconPrincipal obtenerPrincipal() throws RemoteException
    {
        return ejb.obtenerPrincipal();
    }

    public List obtenerRoles(String[] domains) throws AuthenticationFailureException, RemoteException
    {
        return ejb.obtenerRoles(domains);
    }

    /**
     * With SesionEJBImpl behind the stub, this deletes the session's state and unexports it, so
     * later calls through this proxy fail.
     */
    public void remove() throws RemoteException, RemoveException
    {
        ejb.remove();
    }

    public String getIPRoute() throws RemoteException
    {
        return ejb.getIPRoute();
    }
}
