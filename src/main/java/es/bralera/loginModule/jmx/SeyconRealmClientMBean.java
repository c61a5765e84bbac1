/*
 * Management interface for SeyconRealmClient, listing the attributes and operations JBoss exposes
 * for it. Each getter and setter pair is one configurable attribute, and getPublicKey,
 * createNewSesion and getSesion are operations that may reach the remote session bean through
 * JNDI.
 */
package es.bralera.loginModule.jmx;

import es.bralera.loginModule.ejb.interfaces.SesionEJB;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.PublicKey;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.jboss.system.ServiceMBean;

public interface SeyconRealmClientMBean extends ServiceMBean
{
    public String getPublicKeyFile();

    public void setPublicKeyFile(String publicKeyFile);

    /**
     * May contact a remote session and create a file when the key file cannot be read, hence the
     * naming and creation exceptions.
     */
    public PublicKey getPublicKey() throws FileNotFoundException, IOException,
        ClassNotFoundException, NamingException, CreateException;

    public String getRealmName();

    public void setRealmName(String realmName);

    public String getBean();

    public void setBean(String bean);

    public String getNamingFactory();

    public void setNamingFactory(String namingFactory);

    public String getProviderURL();
    
    public void setProviderURL(String providerURL);

    public SesionEJB createNewSesion() throws NamingException, RemoteException,
        CreateException;

    /**
     * The session whose primary key is id, found through the same JNDI lookup.
     */
    public SesionEJB getSesion(String id) throws NamingException, RemoteException,
        FinderException;
    
    public String getDomain();
    
    public void setDomain(String domain);

    public String[] getTrustedProxies ();

    /**
     * Host names given here are stored as resolved numeric addresses, so getTrustedProxies returns
     * addresses rather than names.
     */
    public void setTrustedProxies (String[] proxies);
}
