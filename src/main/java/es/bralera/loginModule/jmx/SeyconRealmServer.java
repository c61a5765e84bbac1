/*
 * Server-side version of the realm service. It adds an RSA key pair kept in two serialized files,
 * per-domain data source lists, and a PurgeSessionThread that deletes expired or unreadable
 * session files under the server's work/seyconSession directory. startService starts the purge
 * thread when none is running, stopService ends it, and setDuration replaces it so the new timeout
 * takes effect. Keys are loaded lazily, and when a key file is unreadable and createNewKey is set,
 * a new pair is generated first. dumpActiveSessions logs every session file at debug level without
 * revealing session keys.
 */
package es.bralera.loginModule.jmx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

public class SeyconRealmServer extends SeyconRealmClient implements SeyconRealmServerMBean
{
    Logger log = Logger.getLogger(SeyconRealmServer.class);

    String privateKeyFile;
    PrivateKey privateKey;
    Properties domains;
    HashMap domainDS;
    String logDS;

    String[] parsedLogDS;
    boolean createNewKey = false;
    /**
     * In seconds, because SesionData.isExpired multiplies it by 1000.
     */
    long duration;
    PurgeSessionThread purgeThread = null;
    String createUserEJB = null;
    String identityManagementModuleUrl;
    String x509AuthUrl;
    String serverNameUrl;

    public long getDuration() {
        return duration;
    }

    /**
     * Before startService this only stores the value. While the service runs, the old thread is
     * only flagged and not interrupted, so it stops after waking from its current half-hour sleep
     * without purging again.
     */
    public void setDuration(long duration) {
        this.duration = duration;
        if (purgeThread != null) {
            purgeThread.end();
            purgeThread = new PurgeSessionThread (duration);
            purgeThread.start ();
        }
        
    }

    public String getPrivateKeyFile() {
        return privateKeyFile;
    }

    public PrivateKey getPrivateKey() throws FileNotFoundException, IOException,
        ClassNotFoundException, NoSuchAlgorithmException
    {
        if (privateKey == null) {
            File f = new File(privateKeyFile);
            // If the file is unreadable and createNewKey is false, opening it below throws
            // FileNotFoundException.
            if (!f.canRead()) {
                if (isCreateNewKey())
                    generateNewKeys();
            }
            ObjectInputStream oin = new ObjectInputStream(new FileInputStream(
                f));
            
            privateKey =  (PrivateKey) oin.readObject();
        }
        return privateKey;
    }

    public PublicKey getPublicKey() throws FileNotFoundException, IOException,
        ClassNotFoundException, NamingException, CreateException
    {
        // Unlike the client version, the key is never fetched remotely: it is read from the local
        // file, after generating a pair when allowed. If generation fails for lack of RSA, the
        // failure is only logged and the open below then fails.
        if (publicKey == null) {
            File f = new File(publicKeyFile);
            if (!f.canRead()) {
                if (isCreateNewKey()) {
                    try {
                        generateNewKeys();
                    } catch (NoSuchAlgorithmException e) {
                        log.warn (e);
                    }
                }
            }
            FileInputStream in = new FileInputStream(f);
            try {
                publicKey =  (PublicKey) new ObjectInputStream(in).readObject();
            } finally {
                in.close();
            }
        }
        return publicKey;
    }

    public void setPrivateKeyFile(String privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }

    public Properties getDomains()
    {
        return domains;
    }

    /**
     * Each value is split on runs of spaces and commas, so "ds1, ds2 ds3" gives three names, while
     * ", ds1" gives an empty first name followed by "ds1". domainDS is rebuilt on each call, so
     * domains left out disappear. domains must not be null.
     */
    public void setDomains(Properties domains)
    {
        this.domains = domains;
        Enumeration e = domains.keys ();
        domainDS = new HashMap ();
        while (e.hasMoreElements ()) {
            String key = (String) e.nextElement();
            String value = domains.getProperty (key);
            String[] values = value.split ("[ ,]+");
            domainDS.put (key, values);
        }
    }

    /**
     * The method refuses to run while the private key file is readable, so an existing private key
     * is never overwritten; the public key file is not checked. Both cached keys are cleared, so
     * the getters reload the new files.
     */
    public void generateNewKeys () throws IOException, NoSuchAlgorithmException {
        KeyPairGenerator generator;
        
        generator = KeyPairGenerator.getInstance("RSA");
        
        if (new File (privateKeyFile).canRead ()) {
            throw new IOException ("File " + privateKeyFile + " already exists");
        }
        
        // The key size is 1024 bits; the private key is written first, then the public key.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        privateKey = null;
        publicKey = null;
        ObjectOutputStream out = new ObjectOutputStream(
            new FileOutputStream (privateKeyFile));
        out.writeObject(pair.getPrivate());
        out.close();
        out = new ObjectOutputStream(
            new FileOutputStream (publicKeyFile));
        out.writeObject(pair.getPublic());
        out.close();
    }

    /**
     * Returns null for an unknown domain; setDomains must have been called first or domainDS is
     * still null.
     */
    public String[] getDomainDS (String domain) {
        return (String[]) domainDS.get (domain);
    }

    public String[] getLogDS()
    {
        return parsedLogDS;    
    }

    /**
     * Stored as given, without the splitting that setDomains applies.
     */
    public void setLogDS(String[] logDS)
    {
        this.parsedLogDS = logDS;
    }

    public boolean isCreateNewKey()
    {
        return createNewKey;
    }

    public void setCreateNewKey(boolean createNewKey)
    {
        this.createNewKey = createNewKey;
    }

    public void startService() throws Exception
    {
        super.startService();
        
        // This guard keeps a repeated start from launching a second purge thread.
        if ( purgeThread == null) {
            purgeThread = new PurgeSessionThread (duration);
            purgeThread.start ();
        }
    }
    
    public void stopService() throws Exception  {
        if (purgeThread != null) {
            // The reference is dropped, so a later startService starts a new thread.
            purgeThread.end ();
            purgeThread = null;
        }
        
        super.stopService();
    }

    public String getCreateUserBean()
    {
        return createUserEJB;
    }

    public void setCreateUserBean(String createUserEJB)
    {
        this.createUserEJB = createUserEJB;
    }

    public String getIdentityManagementModuleUrl()
    {
        return identityManagementModuleUrl;
    }

    public void setIdentityManagementModuleUrl(String identityManagementModuleUrl)
    {
        this.identityManagementModuleUrl = identityManagementModuleUrl;
    }

    public String getX509AuthUrl()
    {
        return x509AuthUrl;
    }

    public void setX509AuthUrl(String x509AuthUrl)
    {
        this.x509AuthUrl = x509AuthUrl;
    }

    public String getServerNameUrl()
    {
        return serverNameUrl;
    }

    public void setServerNameUrl(String serverNameUrl)
    {
        this.serverNameUrl = serverNameUrl;
    }

    /**
     * Reads the same directory the purge thread cleans. Calling getClaveSesion touches only the
     * in-memory copy and nothing is written back, so dumping does not extend any session.
     */
    public void dumpActiveSessions () {
        String dir = System.getProperty("jboss.server.home.dir");
        File f = new File (dir + "/work/seyconSession");

        // Null if the directory is missing; then there is nothing to dump.
        File[] files = f.listFiles();
        // Uses a short date style with a long time style in the default locale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
        
        log.debug("Active SEYCON session dump:");
        for ( int i = 0; files != null && i < files.length; i ++) {
            // Por cada fichero
            try {
                SesionData sesionInfo = SesionData.leer(files[i]);
                log.debug ("session [" + files[i].getName() + "]:");
                log.debug (" id=" + sesionInfo.getNumeroSesion());
                log.debug (" lastUpdate=" + df.format(sesionInfo.getLastUpdate()));
                // La clave de sesion no se escribe en el log
                log.debug (" key=" + (sesionInfo.getClaveSesion() == null ? "null" : "********"));
                if (sesionInfo.getPrincipal() != null)
                    log.debug (" user=" + sesionInfo.getPrincipal().getName());
            } catch (Exception e) {
                // Unreadable files are only logged here; unlike the purge thread, this method
                // deletes nothing.
                log.info ("Cannot open session file " + files[i], e);
            }
        }
    }
}
