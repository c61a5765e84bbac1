/*
 * Describes the session bean to EJB clients: a stateful session with the SesionEJBHome and
 * SesionEJB interfaces and a String primary key, which is the session number.
 */
package es.bralera.loginModule.ejb;

import es.bralera.loginModule.ejb.interfaces.SesionEJB;
import es.bralera.loginModule.ejb.interfaces.SesionEJBHome;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

/**
 * Descripción de la sesión: con estado, clave primaria String.
 */
public class SesionEJBMetaData implements EJBMetaData, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Home stub returned by getEJBHome; SesionEJBHomeImpl passes its own stub.
     */
    private SesionEJBHome home;

    public SesionEJBMetaData(SesionEJBHome home)
    {
        this.home = home;
    }

    public EJBHome getEJBHome()
    {
        return home;
    }

    public Class getHomeInterfaceClass()
    {
        return SesionEJBHome.class;
    }

    public Class getRemoteInterfaceClass()
    {
        return SesionEJB.class;
    }

    public Class getPrimaryKeyClass()
    {
        return String.class;
    }

    public boolean isSession()
    {
        return true;
    }

    /**
     * Stateful, because each session keeps its principal, roles and key between calls.
     */
    public boolean isStatelessSession()
    {
        return false;
    }
}
