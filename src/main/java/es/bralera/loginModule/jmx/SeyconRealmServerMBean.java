/*
 * Management interface for SeyconRealmServer, adding key files, key generation, per-domain data
 * sources, session duration, extra bean and URL settings and the session dump operation to the
 * client attributes.
 */
package es.bralera.loginModule.jmx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Properties;

public interface SeyconRealmServerMBean extends SeyconRealmClientMBean
{
    public String getPrivateKeyFile();

    public PrivateKey getPrivateKey() throws FileNotFoundException, IOException,
        ClassNotFoundException, NoSuchAlgorithmException;

    public void setPrivateKeyFile(String privateKeyFile);

    public Properties getDomains();

    public void setDomains(Properties domain);

    /**
     * Throws IOException when the private key file is already readable, so an existing pair is
     * kept.
     */
    public void generateNewKeys() throws IOException, NoSuchAlgorithmException;

    /**
     * Reflects the last setDomains call, with each value split into separate names.
     */
    public String[] getDomainDS(String domain);

    public void setLogDS(String[] logDS);

    public String[] getLogDS();

    public boolean isCreateNewKey();

    public void setCreateNewKey(boolean createNewKey);
    
    public long getDuration();
    
    /**
     * Seconds; changing it while the service runs restarts the purge thread with the new value.
     */
    public void setDuration(long duration);

    public String getCreateUserBean();

    public void setCreateUserBean(String createUserEJB);
    
    public void dumpActiveSessions ();

    public String getIdentityManagementModuleUrl();

    public void setIdentityManagementModuleUrl(String identityManagementModuleUrl);

    public String getX509AuthUrl();

    public void setX509AuthUrl(String x509AuthUrl);

    public String getServerNameUrl();

    public void setServerNameUrl(String serverNameUrl);
}
