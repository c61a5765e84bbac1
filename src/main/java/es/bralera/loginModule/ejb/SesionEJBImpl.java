/*
 * Serves one authentication session identified by its number. Most calls read the state file,
 * change it and write it back, so the principal, roles, key and client route live in the file
 * rather than in this object. Each authentication method fills the state and then nuevaClave
 * issues a new session key, which verify later compares against the key the client presents.
 * Logins go through JAAS under the realm name from the SeyconRealm MBean. A session whose file is
 * missing or unreadable is dropped from its home and unexported on the next read.
 */
package es.bralera.loginModule.ejb;

import es.bralera.loginModule.client.AuthenticationFailureException;
import es.bralera.loginModule.client.AuthorizationToken;
import es.bralera.loginModule.client.Base64Utils;
import es.bralera.loginModule.client.SessionIdentifier;
import es.bralera.loginModule.client.SeyconPrincipal;
import es.bralera.loginModule.ejb.interfaces.SesionEJB;
import es.bralera.loginModule.jmx.SesionData;
import es.bralera.loginModule.jmx.SeyconRealmServerMBean;
import es.bralera.signatura.api.Signature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.acl.Group;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

import org.jboss.logging.Logger;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanServerLocator;

/**
 * Sesión de autenticación, exportada como objeto remoto RMI. Su estado es un SesionData que se
 * escribe tras cada cambio en &lt;jboss.server.home.dir&gt;/work/seyconSession/&lt;numeroSesion&gt;.
 */
public class SesionEJBImpl extends UnicastRemoteObject implements SesionEJB
{
    private static final long serialVersionUID = 1L;
    private static Logger log = Logger.getLogger(SesionEJBImpl.class);
    /**
     * Shared source of randomness for both session numbers and keys.
     */
    private static SecureRandom random = new SecureRandom();
    /**
     * Proxy to the SeyconRealm service, shared by all sessions once getMBean has built it.
     */
    private static SeyconRealmServerMBean mbean;

    /**
     * Not serialized; it is set by the home that exports this object.
     */
    private transient SesionEJBHomeImpl home;
    private String numeroSesion;

    SesionEJBImpl(SesionEJBHomeImpl home, String numeroSesion, int port) throws RemoteException
    {
        super(port);
        this.home = home;
        this.numeroSesion = numeroSesion;
    }

    static String generarClave()
    {
        // 24 random bytes encode to 32 URL-safe Base64 characters without padding, drawn only from
        // letters, digits, - and _.
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64Utils.tob64(b);
    }

    static File getDirectorio()
    {
        // The directory is created on first use, so callers can write into it directly.
        File f = new File(System.getProperty("jboss.server.home.dir") + "/work/seyconSession");
        if (!f.isDirectory())
            f.mkdirs();
        return f;
    }

    String getNumeroSesion()
    {
        return numeroSesion;
    }

    SesionEJB getStub() throws NoSuchObjectException
    {
        return (SesionEJB) RemoteObject.toStub(this);
    }

    synchronized SesionData leer() throws RemoteException
    {
        try {
            return SesionData.leer(new File(getDirectorio(), numeroSesion));
        } catch (Exception e) {
            // Sesión eliminada o purgada
            home.olvidar(this);
            // olvidar has already unexported this object, so later calls on its stub fail too. Any
            // read failure, including a file that no longer deserializes, reaches callers as
            // NoSuchObjectException.
            throw new NoSuchObjectException("Session " + numeroSesion + " does not exist");
        }
    }

    synchronized void guardar(SesionData data) throws RemoteException
    {
        try {
            // Overwrites the whole file. leer and guardar lock this object, so a read never
            // overlaps a write made through the same session object.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(getDirectorio(), numeroSesion)));
            out.writeObject(data);
            out.close();
        } catch (IOException e) {
            throw new RemoteException("Cannot write session " + numeroSesion, e);
        }
    }

    static SeyconRealmServerMBean getMBean() throws RemoteException
    {
        // Built once and kept for every session, as ClientIPValve keeps its own
        if (mbean == null) {
            try {
                MBeanServer mbeanServer = MBeanServerLocator.locateJBoss();
                mbean = (SeyconRealmServerMBean) MBeanProxy.get(SeyconRealmServerMBean.class,
                    new ObjectName("jboss.security", "service", "SeyconRealm"), mbeanServer);
            } catch (Exception e) {
                throw new RemoteException("SeyconRealm service not available", e);
            }
        }
        return mbean;
    }

    private Subject login(CallbackHandler handler, int error)
        throws AuthenticationFailureException, RemoteException
    {
        try {
            // The MBean's realm name selects the JAAS login configuration, so the modules
            // configured for that realm decide whether the login succeeds.
            LoginContext lc = new LoginContext(getMBean().getRealmName(), handler);
            lc.login();
            return lc.getSubject();
        } catch (LoginException e) {
            log.info("Login failed on session " + numeroSesion + ": " + e.getMessage());
            // Only a LoginException becomes the error code chosen by the caller. An unavailable
            // MBean still surfaces as RemoteException.
            throw new AuthenticationFailureException(error);
        }
    }

    /**
     * Guarda el principal y los roles del grupo "Roles" del Subject, con una nueva clave.
     */
    private String iniciar(SesionData data, Subject subject) throws RemoteException
    {
        SeyconPrincipal principal = null;
        List roles = new ArrayList();
        // If the Subject holds several SeyconPrincipal entries, the last one iterated wins. Roles
        // come only from groups named Roles; any other principal is ignored.
        Iterator it = subject.getPrincipals().iterator();
        while (it.hasNext()) {
            Principal p = (Principal) it.next();
            if (p instanceof SeyconPrincipal) {
                principal = (SeyconPrincipal) p;
            } else if (p instanceof Group && p.getName().equals("Roles")) {
                Enumeration e = ((Group) p).members();
                while (e.hasMoreElements())
                    roles.add(((Principal) e.nextElement()).getName());
            }
        }
        data.setPrincipal(principal);
        // Roles from earlier logins in other domains are dropped. The new roles are stored under
        // the realm name, which SeyconRealm later asks for.
        data.clearRoles();
        data.setRoles(getMBean().getRealmName(), roles);
        return nuevaClave(data);
    }

    private String nuevaClave(SesionData data) throws RemoteException
    {
        // Replacing the key means any key handed out earlier no longer passes verify.
        String clave = generarClave();
        data.setClaveSesion(clave);
        guardar(data);
        return clave;
    }

    private String autenticarCertificado(X509Certificate[] cadena, Signature firma)
        throws AuthenticationFailureException, RemoteException
    {
        // The chain goes in as the callback credential, with no user or password. The login runs
        // before the state is read, so a failed login leaves the file untouched.
        Subject subject = login(new SesionCallbackHandler(null, null, cadena),
            AuthenticationFailureException.INVALID_CERT);
        SesionData data = leer();
        data.setCertificadoX509(cadena);
        data.setFirma(firma);
        return iniciar(data, subject);
    }

    public String autenticar() throws AuthenticationFailureException, RemoteException
    {
        // Anonymous session: the principal and roles are cleared but a key is still issued. verify
        // then succeeds, while obtenerRoles fails with USER_REQUIRED.
        SesionData data = leer();
        data.setPrincipal(null);
        data.clearRoles();
        return nuevaClave(data);
    }

    public String autenticar(Signature firma) throws AuthenticationFailureException, RemoteException
    {
        // A signature without a certificate is rejected before any login.
        if (firma == null || firma.getCert() == null)
            throw new AuthenticationFailureException(AuthenticationFailureException.CANNOT_RETRIEVE_CERT);
        return autenticarCertificado(new X509Certificate[] { firma.getCert() }, firma);
    }

    public String autenticar(Object certificadoX509) throws AuthenticationFailureException, RemoteException
    {
        X509Certificate[] cadena = null;
        // A single certificate becomes a one-element chain, and a non-empty array is used as is.
        // Anything else, including null or an empty array, fails with CANNOT_RETRIEVE_CERT.
        if (certificadoX509 instanceof X509Certificate)
            cadena = new X509Certificate[] { (X509Certificate) certificadoX509 };
        else if (certificadoX509 instanceof X509Certificate[] && ((X509Certificate[]) certificadoX509).length > 0)
            cadena = (X509Certificate[]) certificadoX509;
        if (cadena == null)
            throw new AuthenticationFailureException(AuthenticationFailureException.CANNOT_RETRIEVE_CERT);
        return autenticarCertificado(cadena, null);
    }

    /**
     * Toma el usuario y los roles de la sesión del token, si su identificador está firmado por
     * este servidor y su clave es válida.
     */
    public String autenticar(AuthorizationToken credential) throws AuthenticationFailureException, RemoteException
    {
        SesionData otra;
        try {
            SessionIdentifier id = credential.getIdentifier();
            // Two checks must pass. The identifier must verify against the MBean's public key, and
            // the token password must be the other session's current, unexpired key.
            if (!id.verify(getMBean().getPublicKey()) || !id.getSesionEJB().verify(credential.getPassword()))
                throw new AuthenticationFailureException(AuthenticationFailureException.INVALID_TOKEN);
            // If buscar returns null, the resulting exception is caught below and reported as
            // INVALID_TOKEN, like any other failure.
            otra = home.buscar(id.getSesionEJB().obtenerSesion()).leer();
        } catch (AuthenticationFailureException e) {
            // Rethrown unchanged, so only unexpected failures are logged.
            throw e;
        } catch (Exception e) {
            log.info("Invalid token on session " + numeroSesion + ": " + e);
            throw new AuthenticationFailureException(AuthenticationFailureException.INVALID_TOKEN);
        }
        // This session takes over the other session's whole state, including its principal and
        // roles, but keeps its own client route and number. The other session is not changed.
        otra.setIpRoute(leer().getIpRoute());
        otra.setNumeroSesion(numeroSesion);
        return nuevaClave(otra);
    }

    public SeyconPrincipal createIdentity(String name) throws AuthenticationFailureException, RemoteException
    {
        SeyconRealmServerMBean mbean = getMBean();
        // Data sources are tried in order and the first that has the user wins. A source that
        // fails is logged and skipped.
        String[] fuentes = mbean.getDomainDS(mbean.getRealmName());
        for (int i = 0; fuentes != null && i < fuentes.length; i++) {
            try {
                DataSource ds = (DataSource) new InitialContext().lookup(fuentes[i]);
                Connection conn = ds.getConnection();
                try {
                    PreparedStatement ps = conn.prepareStatement(
                        "select usu_nom, usu_nif from sc_wl_usuari where usu_codi=?");
                    ps.setString(1, name);
                    ResultSet rs = ps.executeQuery();
                    // The full name and NIF come from the row; the user code becomes both the name
                    // and the intranet user.
                    if (rs.next())
                        return new SeyconPrincipal(name, rs.getString(1), rs.getString(2));
                } finally {
                    // The connection is closed even when a row was found and the method returns.
                    conn.close();
                }
            } catch (Exception e) {
                log.warn("Cannot read users from " + fuentes[i], e);
            }
        }
        // Reached when no source has the user, when every source failed, or when the domain lists
        // no sources.
        throw new AuthenticationFailureException(AuthenticationFailureException.USER_UNKNOWN);
    }

    public String autenticar(String login, String password) throws AuthenticationFailureException, RemoteException
    {
        // A failed login is reported as WRONG_PASSWORD, whatever the JAAS cause.
        Subject subject = login(new SesionCallbackHandler(login, password, null),
            AuthenticationFailureException.WRONG_PASSWORD);
        return iniciar(leer(), subject);
    }

    public boolean verify(String idSesion) throws RemoteException
    {
        SesionData data = leer();
        // An expired session answers false without writing the file.
        if (data.isExpired(getMBean().getDuration()))
            return false;
        String clave = data.getClaveSesion();
        guardar(data);
        // A null key matches only a session that has never had one, such as a new session straight
        // from create.
        return idSesion == null ? clave == null : idSesion.equals(clave);
    }

    public String obtenerSesion() throws RemoteException
    {
        return numeroSesion;
    }

    public List obtenerRoles(String[] domains) throws AuthenticationFailureException, RemoteException
    {
        SesionData data = leer();
        // An anonymous session has no principal and gets USER_REQUIRED instead of an empty list.
        if (data.getPrincipal() == null)
            throw new AuthenticationFailureException(AuthenticationFailureException.USER_REQUIRED);
        List roles = new ArrayList();
        // Roles of each requested domain are appended in order. Unknown domains add nothing,
        // duplicates across domains are kept, and a null array gives an empty list.
        for (int i = 0; domains != null && i < domains.length; i++) {
            List dominio = data.getRoles(domains[i]);
            if (dominio != null)
                roles.addAll(dominio);
        }
        return roles;
    }

    public SeyconPrincipal obtenerPrincipal() throws RemoteException
    {
        // Null for a session that is new or was authenticated anonymously.
        return leer().getPrincipal();
    }

    public void setIPRoute(String clientRoute) throws RemoteException
    {
        SesionData data = leer();
        data.setIpRoute(clientRoute);
        guardar(data);
    }

    public String getIPRoute() throws RemoteException
    {
        return leer().getIpRoute();
    }

    public PublicKey getPublicKey() throws FileNotFoundException, IOException, ClassNotFoundException,
        NamingException, CreateException, RemoteException
    {
        return getMBean().getPublicKey();
    }

    public SessionIdentifier getSessionIdentifier() throws RemoteException
    {
        try {
            // The identifier wraps this session's stub and is signed with the MBean's private key.
            // autenticar(AuthorizationToken) checks it with the public key.
            SessionIdentifier id = new SessionIdentifier(getStub());
            id.sign(getMBean().getPrivateKey());
            return id;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure while building or signing the identifier becomes a
            // RemoteException.
            throw new RemoteException("Cannot sign session identifier", e);
        }
    }

    public EJBHome getEJBHome() throws RemoteException
    {
        return home.getStub();
    }

    public Object getPrimaryKey() throws RemoteException
    {
        return numeroSesion;
    }

    public void remove() throws RemoteException, RemoveException
    {
        // Reading first makes the removal of a session that no longer exists fail with
        // NoSuchObjectException instead of succeeding silently.
        leer();
        new File(getDirectorio(), numeroSesion).delete();
        home.olvidar(this);
    }

    public Handle getHandle() throws RemoteException
    {
        return new SesionHandle(getStub());
    }

    public boolean isIdentical(EJBObject obj) throws RemoteException
    {
        // The same session number means the same session, whatever stub object is passed.
        return obj != null && numeroSesion.equals(obj.getPrimaryKey());
    }
}
