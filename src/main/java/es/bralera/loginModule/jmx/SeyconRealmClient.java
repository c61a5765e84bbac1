/*
 * A JBoss service that holds the settings for reaching the session bean through JNDI and caches
 * the realm's public key. getHome builds an InitialContext from the defaults or from namingFactory
 * plus providerURL, then looks up the bean name and narrows the result. createNewSesion and
 * getSesion both call getHome each time, so no home reference is kept. getPublicKey loads the key
 * once from publicKeyFile. If that file is unreadable, it asks a new remote session for the key
 * and saves it there, so later starts read the file instead.
 */
package es.bralera.loginModule.jmx;

import es.bralera.loginModule.ejb.interfaces.SesionEJB;
import es.bralera.loginModule.ejb.interfaces.SesionEJBHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.PublicKey;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.jboss.system.ServiceMBeanSupport;

public class SeyconRealmClient extends ServiceMBeanSupport implements
        SeyconRealmClientMBean
{
    String publicKeyFile;
    String initialContextFactory;
    String bean;
    String providerURL;
    String namingFactory;
    /**
     * Null until getPublicKey succeeds once; a failed attempt leaves it null, so the next call
     * tries again.
     */
    PublicKey publicKey;
    String realmName;
    String domain;
    /**
     * Holds dotted numeric addresses produced by setTrustedProxies, not the host names as
     * configured.
     */
    String[] trustedIP;
    
    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getPublicKeyFile() {
        return publicKeyFile;
    }

    public void setPublicKeyFile(String publicKeyFile) {
        this.publicKeyFile = publicKeyFile;
    }

    public PublicKey getPublicKey() throws FileNotFoundException, IOException,
        ClassNotFoundException, NamingException, CreateException
    {
        if (publicKey == null) {
            File f = new File(publicKeyFile);
            // When the file cannot be read, the key comes from the server and is written to the
            // file before it is cached. If the write fails, the exception propagates and nothing
            // is cached.
            if (!f.canRead()) {
                SesionEJB ejb = createNewSesion();            
                PublicKey publicKey = ejb.getPublicKey();
                ObjectOutputStream oout = 
                      new ObjectOutputStream (new FileOutputStream (f));
                try {
                    oout.writeObject(publicKey);
                } finally {
                    oout.close();
                }
                this.publicKey = publicKey;
            } else {
                FileInputStream in = new FileInputStream(f);
                try {
                    this.publicKey =  (PublicKey) new ObjectInputStream(in).readObject();
                } finally {
                    in.close();
                }
            }
        }
        return this.publicKey;
    }

    public String getRealmName()
    {
        return realmName;
    }
    
    public void setRealmName(String realmName)
    {
        this.realmName = realmName;
    }
    
    public String getBean()
    {
        return bean;
    }
    
    public void setBean(String bean)
    {
        this.bean = bean;
    }
    
    public String getNamingFactory()
    {
        return namingFactory;
    }
    
    public void setNamingFactory(String namingFactory)
    {
        this.namingFactory = namingFactory;
    }
    
    public String getProviderURL() {
        return providerURL;
    }

    public void setProviderURL(String providerURL) {
        this.providerURL = providerURL;
    }

    public SesionEJB createNewSesion() throws NamingException, RemoteException,
            CreateException
    {
        return getHome().create();
    }

    public SesionEJB getSesion(String id) throws NamingException, RemoteException,
            FinderException
    {
        return getHome().findByPrimaryKey(id);
    }

    private SesionEJBHome getHome() throws NamingException
    {
      
        // Obtenemos el objeto EJBHome a través de JNDI
        InitialContext context;
        // Without a naming factory the default JNDI environment is used and providerURL is
        // ignored.
        if (getNamingFactory() == null) {
            context =  new InitialContext();
        } else {
            Hashtable t = new Hashtable ();
            t.put("java.naming.factory.initial", getNamingFactory());
            // providerURL must be set whenever namingFactory is, because Hashtable rejects null
            // values.
            t.put("java.naming.provider.url", getProviderURL());
            context = new InitialContext(t);
        }
        Object objRef = context.lookup(getBean());
        // Convertimos la referencia al tipo correcto.
        return (SesionEJBHome) PortableRemoteObject.narrow(objRef,
                SesionEJBHome.class);
    }

    public String[] getTrustedProxies() {
        return trustedIP;
    }

    /**
     * Each name is trimmed and resolved to all of its addresses. A name that cannot be resolved is
     * logged and skipped, and the result replaces the previous list. A null array yields an empty
     * list.
     */
    public void setTrustedProxies(String[] trustedProxies) {
        // Expandir el nombre a números IP...
        Vector v = new Vector ();
        for (int i = 0; trustedProxies != null && i < trustedProxies.length; i ++) {
            try {
                String name = trustedProxies[i].trim();
                InetAddress[] ip;
                try {
                    ip = InetAddress.getAllByName (name);
                } catch (UnknownHostException e) {
                    ip = new InetAddress[] { InetAddress.getByName (name) };
                }
                for (int j = 0; j < ip.length; j ++) {
                    String text = "";
                    byte[] numeric = ip[j].getAddress ();
                    for (int k = 0; k < numeric.length; k ++) {
                        if (k > 0) 
                            text += ".";
                        // Java bytes are signed, so a negative byte gets 256 added to recover the
                        // unsigned octet: an address whose first byte is -64 is written as 192. An
                        // IPv6 address yields 16 dot-separated decimal parts.
                        if (numeric[k] < 0)
                            text += (256 + numeric[k]);
                        else
                            text += numeric[k];
                    }
                    v.add (text);
                }
            } catch (UnknownHostException e) {
                log.warn (e);
            }
        }
        trustedIP = (String[]) v.toArray(new String[v.size()]);
    }
}
