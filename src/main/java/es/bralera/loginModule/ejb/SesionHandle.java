/*
 * Wraps one RMI stub and hands it back cast to either the session interface or the home interface;
 * casting to the wrong one throws ClassCastException.
 */
package es.bralera.loginModule.ejb;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

/**
 * Referencia serializable a una sesión o al home: guarda su stub RMI.
 */
public class SesionHandle implements Handle, HomeHandle
{
    private static final long serialVersionUID = 1L;

    /**
     * Serialized together with the handle.
     */
    private Remote stub;

    public SesionHandle(Remote stub)
    {
        this.stub = stub;
    }

    public EJBObject getEJBObject() throws RemoteException
    {
        return (EJBObject) stub;
    }

    public EJBHome getEJBHome() throws RemoteException
    {
        return (EJBHome) stub;
    }
}
