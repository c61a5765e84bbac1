/*
 * Holds the state of one login session and is saved to and read back from a file with Java
 * serialization. That state is the principal, per-domain role lists, the certificate chain, the
 * signature, the session key and number, and the IP route. The lastUpdate timestamp is what
 * isExpired measures. It is refreshed by reading or setting the session key and by setting the
 * session number. PurgeSessionThread reads each file with leer and deletes it once isExpired
 * reports true for the configured duration.
 */
package es.bralera.loginModule.jmx;

import es.bralera.loginModule.client.SeyconPrincipal;
import es.bralera.signatura.api.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class SesionData implements Serializable
{
    /**
     * Fixed value, so saved session files stay readable while the class remains
     * serialization-compatible.
     */
    private static final long serialVersionUID = 699066252912108107L;
    /**
     * Milliseconds since the epoch, starting at 0, so an object whose key and number were never
     * set counts as expired for any realistic duration.
     */
    long lastUpdate;
    SeyconPrincipal principal;
    String principalDomain;
    Hashtable rolesTable = new Hashtable();
    X509Certificate[] certificadoX509;
    Signature firma;
    String claveSesion;
    String numeroSesion;
    boolean needsChangePassword = false;
    String ipRoute;
    
    /**
     * Reads the state written to a session file; the stream is closed even when the file holds
     * no session.
     */
    public static SesionData leer(File f) throws IOException, ClassNotFoundException
    {
        FileInputStream in = new FileInputStream(f);
        try {
            return (SesionData) new ObjectInputStream(in).readObject();
        } finally {
            in.close();
        }
    }


    public X509Certificate[] getCertificadoX509()
    {
        return certificadoX509;
    }

    public void setCertificadoX509(X509Certificate[] certificadoX509)
    {
        this.certificadoX509 = certificadoX509;
    }

    /**
     * Reading the key counts as activity and refreshes lastUpdate, but only on this in-memory
     * object; a copy read from a file is not saved back by this call.
     */
    public String getClaveSesion()
    {
        touchLastUpdate();

        return claveSesion;
    }

    public void setClaveSesion(String claveSesion)
    {
        this.claveSesion = claveSesion;
        touchLastUpdate ();
    }

    public String getNumeroSesion()
    {
        return numeroSesion;
    }

    public void setNumeroSesion(String numeroSesion)
    {
        this.numeroSesion = numeroSesion;
        touchLastUpdate ();
    }

    public SeyconPrincipal getPrincipal()
    {
        return principal;
    }

    public void setPrincipal(SeyconPrincipal principal)
    {
        this.principal = principal;
    }

    public String getIpRoute()
    {
        return ipRoute;
    }

    public void setIpRoute(String ipRoute)
    {
        this.ipRoute = ipRoute;
    }

    /**
     * Returns null for a domain whose roles were never set.
     */
    public List getRoles (String domain) {
        return (List) rolesTable.get (domain);
    }

    public void setRoles (String domain, List roles) {
        rolesTable.put (domain, roles);
    }

    public void clearRoles () {
        rolesTable = new Hashtable ();
    }
        

    private void touchLastUpdate() {
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * The duration is in seconds and the comparison is strict: with duration 1800 the session
     * expires once more than 1,800,000 ms have passed since the last touch, and exactly 1,800,000
     * ms is still alive.
     */
    public boolean isExpired(long duration) {
        return System.currentTimeMillis() - lastUpdate > duration * 1000;
    }

    public boolean isNeedsChangePassword ()
    {
        return needsChangePassword;
    }

    public void setNeedsChangePassword (boolean needsChangePassword)
    {
        this.needsChangePassword = needsChangePassword;
    }

    public Signature getFirma ()
    {
        return firma;
    }

    public void setFirma (Signature firma)
    {
        this.firma = firma;
        // A non-null signature replaces the certificate chain with a one-element array holding its
        // certificate; a null signature leaves the existing chain untouched.
        if ( firma != null) { 
            this.certificadoX509 = new X509Certificate[] { firma.getCert() };
        }
    }
    
    /**
     * A new Date is built on each call, so callers cannot change the stored timestamp through it.
     */
    public Date getLastUpdate () {
        return new Date (lastUpdate); 
    }
}
