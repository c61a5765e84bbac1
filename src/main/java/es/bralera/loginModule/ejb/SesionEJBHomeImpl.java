/*
 * Creates and finds sessions, and keeps in memory one exported SesionEJBImpl for each session
 * number. Each session's state lives in a file named after its number, and a session counts as
 * existing only while that file exists. buscar checks the file before the map and exports a new
 * object for a file that has no entry. SesionEJBImpl calls olvidar when its file can no longer be
 * read and on remove, which drops the session from the map and unexports it. The public methods
 * hand out RMI stubs.
 */
package es.bralera.loginModule.ejb;

import es.bralera.loginModule.ejb.interfaces.SesionEJB;
import es.bralera.loginModule.ejb.interfaces.SesionEJBHome;
import es.bralera.loginModule.jmx.SesionData;

import java.io.File;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBMetaData;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

/**
 * Home de las sesiones, exportado como objeto remoto RMI: crea sesiones y las encuentra por su
 * número de sesión, la clave primaria.
 */
public class SesionEJBHomeImpl extends UnicastRemoteObject implements SesionEJBHome
{
    private static final long serialVersionUID = 1L;

    /**
     * Port on which this home and every session it creates are exported.
     */
    private int port;
    /**
     * Maps each session number to its exported session. Access goes through the synchronized
     * methods, so it is guarded by this object's lock.
     */
    private transient Map sesiones = new HashMap();

    public SesionEJBHomeImpl(int port) throws RemoteException
    {
        super(port);
        this.port = port;
    }

    public SesionEJBHome getStub() throws NoSuchObjectException
    {
        return (SesionEJBHome) RemoteObject.toStub(this);
    }

    public SesionEJB create() throws CreateException, RemoteException
    {
        // The number is 32 URL-safe Base64 characters, all of which pass the pattern that buscar
        // checks.
        String numero = SesionEJBImpl.generarClave();
        SesionEJBImpl sesion = registrar(numero);
        // Writing the initial state at once creates the file, so buscar and findByPrimaryKey can
        // find the new session. It has no key yet.
        SesionData data = new SesionData();
        data.setNumeroSesion(numero);
        sesion.guardar(data);
        return sesion.getStub();
    }

    public SesionEJB findByPrimaryKey(String key) throws FinderException, RemoteException
    {
        SesionEJBImpl sesion = buscar(key);
        if (sesion == null)
            throw new FinderException("Session " + key + " not found");
        return sesion.getStub();
    }

    /**
     * La sesión con ese número si su fichero existe; null en otro caso.
     */
    synchronized SesionEJBImpl buscar(String key) throws RemoteException
    {
        // The pattern allows no dot or slash, so the key can only name a file directly inside the
        // session directory. Keys that fail the pattern, or that have no file, give null.
        if (key == null || !key.matches("[A-Za-z0-9_-]+")
            || !new File(SesionEJBImpl.getDirectorio(), key).isFile())
            return null;
        SesionEJBImpl sesion = (SesionEJBImpl) sesiones.get(key);
        // The file exists but no object is exported for it, so one is exported and registered now.
        if (sesion == null)
            sesion = registrar(key);
        return sesion;
    }

    private synchronized SesionEJBImpl registrar(String numero) throws RemoteException
    {
        SesionEJBImpl sesion = new SesionEJBImpl(this, numero, port);
        sesiones.put(numero, sesion);
        return sesion;
    }

    synchronized void olvidar(SesionEJBImpl sesion)
    {
        sesiones.remove(sesion.getNumeroSesion());
        try {
            // The forced unexport takes effect even while calls are in progress. An object that is
            // already unexported is ignored.
            UnicastRemoteObject.unexportObject(sesion, true);
        } catch (NoSuchObjectException e) {
        }
    }

    public void remove(Handle handle) throws RemoteException, RemoveException
    {
        // Delegates to the session's own remove through its stub.
        handle.getEJBObject().remove();
    }

    public void remove(Object primaryKey) throws RemoteException, RemoveException
    {
        // String.valueOf turns a key that is not a String into its text before the lookup.
        SesionEJBImpl sesion = buscar(String.valueOf(primaryKey));
        if (sesion == null)
            throw new RemoveException("Session " + primaryKey + " not found");
        sesion.remove();
    }

    public EJBMetaData getEJBMetaData() throws RemoteException
    {
        return new SesionEJBMetaData(getStub());
    }

    public HomeHandle getHomeHandle() throws RemoteException
    {
        return new SesionHandle(getStub());
    }
}
