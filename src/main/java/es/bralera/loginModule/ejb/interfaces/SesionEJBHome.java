/*
 * Remote home for the session bean: a client looks it up under one of these two names, then either
 * creates a new session or finds an existing one by its string key.
 */
package es.bralera.loginModule.ejb.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface SesionEJBHome extends EJBHome {
    public final static String COMP_NAME="java:comp/env/ejb/SesionEJB";
    /**
     * Global JNDI name, equal to "es.bralera.loginModule.SesionEJB".
     */
    public final static String JNDI_NAME="es.bralera.loginModule." + "SesionEJB";
    SesionEJB create() throws CreateException, RemoteException;
    SesionEJB findByPrimaryKey(java.lang.String key) 
        throws FinderException, RemoteException;
}
