/*
 * A JBoss JAAS login module that authenticates a user either from a client X509 certificate or
 * from a user name and password checked against user tables, which it reaches through one or more
 * JNDI data sources. login first asks the callback handler for a certificate. With one, X509login
 * checks its dates and stores a SeyconPrincipal as the identity. Without one, the base
 * username/password flow runs and calls back into createIdentity, getUsersPassword and
 * validatePassword. getIdentity lets the certificate principal win over the base identity, so
 * getUsername and getRoleSets behave the same on both paths. Each database method walks
 * dsJndiNames in order and opens and closes its own connection for each source.
 */
package es.bralera.loginModule.auth;

import es.bralera.loginModule.client.SeyconPrincipal;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Group;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.jboss.security.Util;
import org.jboss.security.auth.callback.ObjectCallback;
import org.jboss.security.auth.spi.UsernamePasswordLoginModule;

/**
 * Clase que implementa el SeyconLoginModule de Seycon
 * En lugar de leer Usuario y Clave del formulario permite que dichos datos
 * se obtengan del certificado
 */
public class SeyconLoginModule extends UsernamePasswordLoginModule {
    /**
     * JNDI names of the data sources, tried in list order by every lookup; a source that fails to
     * resolve or to run its query is skipped in favour of the next one.
     */
    private Vector dsJndiNames;
    /**
     * getUserInfo reads the four columns by position as stored password, password expiry date,
     * full name and NIF, so a query given through the principalsQuery option must keep that column
     * order.
     */
    private String principalsQuery =
                  "select usu_pass, usu_datcad, usu_nom, usu_nif "
                       + "from sc_wl_usuari where usu_codi=?";
    private String principalsQueryByCodi =
            "select usu_codi from sc_wl_usuari where usu_codi=?";
    /**
     * Maps a NIF to a user code; getUsername uses only the first column of the first row.
     */
    private String principalsQueryByNif =
            "select usu_codi from sc_wl_usuari where usu_nif=?";
    /**
     * Column 1 is the role name and column 2 the group it goes into; the default fills column 2
     * with the literal 'Roles', and getRoleSets also treats a null or empty group as 'Roles'.
     */
    private String rolesQuery =
                  "select ugr_codgru, 'Roles' from sc_wl_usugru where ugr_codusu=?";
    /**
     * Encoding passed to Util.createPasswordHash when the stored password carries an {algorithm}
     * prefix; initialize defaults it to BASE64, while the charset beside it has no default and
     * stays null when hashCharset is absent.
     */
    private String hashDsEncoding;
    private String hashDsCharset;
    private boolean debug;
    /**
     * Optional map from a role name to an extra role name; when a role read from the database has
     * an entry, both names are added to the same group.
     */
    private Map weblogicRoleMapping;
    
    /**
     * 1000 * 60 * 30 = 1,800,000, passed unchanged to LockoutTracker.registerFailure together with
     * maxFails; the lockoutPeriod option replaces it with a raw number in the same unit.
     */
    private long lockoutPeriod = 1000 * 60 * 30;  // 30 minutos
    private int maxFails = 5;


    public SeyconLoginModule()
    {
        debug = false;
    }

    /**
     * Reads every option before delegating to the base initialize. Example: dsJndiName "java:/A,
     * java:/B" is split on each comma and each space, giving [java:/A, java:/B]; with no option
     * the list holds only java:/DefaultDS. A non-numeric maxFails or lockoutPeriod makes parseInt
     * or parseLong throw NumberFormatException from here.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) 
    {

        String dsJndiName = (String) options.get("dsJndiName");
        dsJndiNames = new Vector();
        if (dsJndiName == null) {
            dsJndiNames.add("java:/DefaultDS");
        }
        else {
            StringTokenizer tokenizer = new StringTokenizer(dsJndiName, ", ");
            while (tokenizer.hasMoreTokens()) {
                dsJndiNames.add(tokenizer.nextToken());
            }
        }
        Object tmp = options.get("principalsQuery");
        if(tmp != null)
            principalsQuery = tmp.toString();
        tmp = options.get("principalsQueryByCodi");
        if(tmp != null)
            principalsQueryByCodi = tmp.toString();
        tmp = options.get("principalsQueryByNif");
        if(tmp != null)
            principalsQueryByNif = tmp.toString();
        tmp = options.get("rolesQuery");
        if(tmp != null)
            rolesQuery = tmp.toString();
        tmp =  options.get("maxFails");
        if(tmp != null)
            maxFails = Integer.parseInt(tmp.toString());
        tmp =  options.get("lockoutPeriod");
        if(tmp != null)
            lockoutPeriod = Long.parseLong(tmp.toString());

        hashDsEncoding = (String) options.get("hashEncoding");
        if(hashDsEncoding == null)
            hashDsEncoding = "BASE64";
        hashDsCharset = (String) options.get("hashCharset");
        // Cast straight to Map, so the option has to be supplied as a Map object and not as text;
        // null leaves the extra role mapping off.
        weblogicRoleMapping = (Map) options.get("weblogic-security-role-assignment");
        super.initialize(subject, callbackHandler, sharedState, options);
        log.debug("Iniciando DatabasServerLoginModule");
        log.debug("DatabaseServerLoginModule, dsJndiName=" + dsJndiName);
        log.debug("principalsQuery=" + principalsQuery);
        log.debug("rolesQuery=" + rolesQuery);
        log.debug("maxFails=" + maxFails);
        log.debug("lockoutPeriod=" + lockoutPeriod);
    }

    /**
     * Obtiene el código del usuario a partir del principal: el usuario de
     * intranet si lo tiene o, si no, el que corresponde a su nif en la base de datos
     */
    
    protected String getUsername(SeyconPrincipal principal)
    {
       PreparedStatement ps = null;
       boolean found = false;
       Exception lastException = null;
       Iterator it;
       Connection conn = null;
       // An intranet user wins outright and no database is touched; a principal with neither an
       // intranet user nor a NIF resolves to null.
       if (principal.getIntranetUser() != null) {
           return principal.getIntranetUser();
       }
       if (principal.getNif() == null) {
           return null;
       }
       // Each source is queried by NIF in turn, and the first row found returns at once while the
       // finally block still closes the statement and connection. A source with no match falls
       // through to the next; when none match, the method logs and returns null, with
       // lastException null if every query ran.
       it = dsJndiNames.iterator();
       while (found == false && it.hasNext()) {
          String dsJndiName = "";
          try {
             dsJndiName = (String)it.next();
             InitialContext ctx = new InitialContext();
             DataSource ds = (DataSource) ctx.lookup(dsJndiName);
             conn = ds.getConnection();
             ps = conn.prepareStatement(principalsQueryByNif);
             ps.setString(1, principal.getNif());
             ResultSet rs = ps.executeQuery();
             if (rs.next()) {
                 // Only first row
                return rs.getString(1);
             }
             rs.close();
          }
          catch (NamingException ex) {
            log.debug("Database lookup failed on " + dsJndiName);
            lastException = ex;
          }
          catch (SQLException ex) {
            log.warn("SQL failure on " + dsJndiName);
            lastException = ex;
          }
          finally {
            if (ps != null)
                try { ps.close(); } catch (SQLException e) { }
            if (conn != null)
                try { conn.close(); } catch (Exception ex) { }
          }
       }
       log.error("Not able to run SQL", lastException);
       return null;
    }

    /**
     * Resolves the code from the current identity; an identity that is not a SeyconPrincipal, such
     * as the SimplePrincipal that createIdentity builds when no row exists, yields null.
     */
    protected String getUsername()
    {
        Principal principal = getIdentity();
        if(!(principal instanceof SeyconPrincipal))
            return null;
        SeyconPrincipal seyconPrincipal = (SeyconPrincipal) principal;
        return getUsername(seyconPrincipal);
    }
    
    /** 
     * Hay q sacar ambos, el usuario y la contraseña de la base de datos seycon
     * Como este metodo no provee acceso al usuario llamamos primero al getUsername
     * y luego ya nos dedicamos a devolver la contraseña del user...
     */
    protected String getUsersPassword() throws LoginException {
        // The name comes from getIdentity and not from the submitted form, so it is the resolved
        // user code; a null name makes getUserInfo return null, and the login then fails below.
        String username = getUsername();

        UserInfo ui;
        // Every failure, including exceptions rethrown by getUserInfo and the not-found case just
        // below, ends as a FailedLoginException with the same message, so callers cannot tell them
        // apart.
        try {
            ui = getUserInfo(username);
            if (ui == null) {
                log.debug("Unable to find user " + username);
                throw new FailedLoginException("No matching username found in Principals");
            }
        }
        catch (Exception e) {
            log.error("Unable to find user " + username + ":" +  e);
            FailedLoginException ex = new FailedLoginException("No matching username found in Principals");
            throw ex;
        }
        // Si la contraseña está caducada tiramos abajo!!!
        if (ui.expirationDate != null && ui.expirationDate.getTime() < System.currentTimeMillis()) {
            log.debug("Password expired for user " + username);
            FailedLoginException ex = new FailedLoginException("Password expired");
            throw ex;
        }

        // The stored value is returned as is, including any {algorithm} prefix that
        // validatePassword relies on.
        return ui.pass;
    }

    /**
     * Looks the user up with principalsQuery across the data sources and stops at the first source
     * that returns a row. If no source returns a row and any of them failed, the last failure is
     * thrown, even when another source ran the query and found nothing; with no failures the
     * result is null.
     */
    protected UserInfo getUserInfo(String username) throws Exception 
    {
        UserInfo ui = new UserInfo();
        ui.user = username;
       Connection conn = null;
       PreparedStatement ps = null;
       boolean found = false;
       Iterator it = dsJndiNames.iterator();
       Exception lastException = null;
       // A null name returns null here, before any data source is contacted.
       if (username == null) {
           return null;
       }

       while (found == false && it.hasNext()) {
          String dsJndiName = "";
          try {
             dsJndiName = (String)it.next();
             InitialContext ctx = new InitialContext();
             DataSource ds = (DataSource) ctx.lookup(dsJndiName);
             conn = ds.getConnection();
             ps = conn.prepareStatement(principalsQuery);
             ps.setString(1, username);
             ResultSet rs = ps.executeQuery();
             if (rs.next()) {
                found = true;
                ui.pass = rs.getString(1);
                // A NULL column gives null, which getUsersPassword treats as no expiry.
                ui.expirationDate = rs.getDate(2);
                ui.fullName = rs.getString(3);
                ui.nif = rs.getString(4);
             }
             rs.close();
          }
          catch (NamingException ex) {
            log.warn("Database lookup failed for " + dsJndiName);
            lastException = ex;
          }
          catch (SQLException ex) {
            log.warn("Query failed on " + dsJndiName);
            lastException = ex;
          }
          finally {
            if (ps != null)
                try { ps.close(); } catch (SQLException e) { }
            if (conn != null)
                try { conn.close(); } catch (SQLException ex) { }
          }
       }
       if (found == false && lastException != null)
           throw lastException;
       if(found == false) {
           return null;
       }
       else {
           return ui;
       }
        
    }

    /**
    
       Sacamos los permisos de la tabla sc_wl_usugru 
    */

    protected Group[] getRoleSets() throws LoginException {
        Principal principal = getIdentity();
        Connection conn = null;
        HashMap setsMap = new HashMap();
        PreparedStatement ps = null;
        boolean found = false;
        Exception lastException = null;
        // Only a SeyconPrincipal gets roles; any other identity, including the SimplePrincipal
        // from createIdentity, gets an empty array.
        if(!(principal instanceof SeyconPrincipal)) {
           if(log.isTraceEnabled()) {
             log.trace("Principal " + principal +" not a SeyconPrincipal");
          }
          return new Group[0];
       }

       SeyconPrincipal seyconPrincipal = (SeyconPrincipal) principal;
       String username = getUsername();
       // Unlike the user lookups, found is set as soon as the query executes, so the first source
       // that answers ends the loop even with zero rows; later sources are tried only after a
       // naming or SQL failure.
       Iterator it = dsJndiNames.iterator();
        while (found == false && it.hasNext()) {
            String dsJndiName = "";
            try {
                dsJndiName = (String)it.next();
                InitialContext ctx = new InitialContext();
                DataSource ds = (DataSource) ctx.lookup(dsJndiName);
                conn = ds.getConnection();
                ps = conn.prepareStatement(rolesQuery);
                ps.setString(1, username);
                ResultSet rs = ps.executeQuery();
                found = true;
                // Rows are gathered into one SimpleGroup per column-2 name. Example: rows (admin,
                // Roles) and (audit, null) both land in the Roles group; with a
                // weblogicRoleMapping entry admin -> Admin, that group holds admin, Admin and
                // audit.
                while (rs.next()) {
                    String name = rs.getString(1);
                    String groupName = rs.getString(2);
                    if (groupName == null || groupName.length() == 0) {
                        groupName = "Roles";
                    }
                    Group group = (Group) setsMap.get(groupName);
                    if (group == null) {
                        group = new SimpleGroup(groupName);
                        setsMap.put(groupName, group);
                    }
                    group.addMember(new SimplePrincipal(name));
                    if (weblogicRoleMapping != null && (weblogicRoleMapping.get(name) != null)) {
                        group.addMember(new SimplePrincipal((String)weblogicRoleMapping.get(name)));
                    }
                }
                while (rs.next()) {
                }
                // Si el usuario es persona física o jurídica, añadimos el rol ciutada o entitat
                Group rolesGroup = (Group) setsMap.get("Roles");
                // The Roles group is created here if no row supplied it, so any source that runs
                // the query yields at least that group, empty when the user has no rows and the
                // principal is neither kind of person.
                if (rolesGroup == null) {
                    rolesGroup = new SimpleGroup("Roles");
                    setsMap.put("Roles", rolesGroup);
                }
                if (seyconPrincipal.isPersonaFisica()) {
                    rolesGroup.addMember(new SimplePrincipal("ciutada"));
                }
                if (seyconPrincipal.isPersonaJuridica()) {
                    rolesGroup.addMember(new SimplePrincipal("entitat"));
                }
                rs.close();
            }
            catch (NamingException ex) {
               log.debug("Database lookup failed on " + dsJndiName);
               lastException = ex;
            }
            catch (SQLException ex) {
               log.warn("SQL failure on " + dsJndiName);
              lastException = ex;
            }
            finally {
               if (ps != null)
                    try { ps.close(); } catch (SQLException e) { }
                if (conn != null)
                    try { conn.close(); } catch (Exception ex) { }
            }
        }
        // When every source failed, setsMap is still empty, so an empty array is returned and no
        // exception is thrown.
        if(found == false) {
            log.error("Not able to run SQL", lastException);
        }
        Group[] roleSets = new Group[setsMap.size()];
        setsMap.values().toArray(roleSets);

        return roleSets;
    }

    /** 
     * Devuelve la contraseña sin transformar; la comparación con el hash
     * guardado en la base de datos se hace en validatePassword.
     */
    protected String convertRawPassword(String rawPassword) {
        return rawPassword;
    }

    /**
    Crea un usuario basado en un String, o es un SimplePrincipal o un SeyconPrincipal

    */
    protected Principal createIdentity(String username) throws Exception {
        // Runs the full user query, so data source failures propagate from here; a name with no
        // row still gets an identity, but as a SimplePrincipal, which getUsername and getRoleSets
        // then treat as having no user code and no roles.
        UserInfo ui = getUserInfo(username);
        if (ui == null) {
            log.debug("Creating SimplePrincipal para " + username);
            return new SimplePrincipal(username);
        }
        log.debug("Creating SeyconPrincipal para " + username);
        return new SeyconPrincipal(username, ui.fullName, ui.nif);
    }

    /**
       Compara la contraseña introducida con la de la base de datos, que puede
       estar en claro o como hash con el prefijo {algoritmo}.
       Los aciertos y fallos se registran en LockoutTracker.
     */
    protected boolean validatePassword(String inputPassword, String expectedPassword) {
        // Each getUsername call resolves the name again from the current identity, which can query
        // the data sources when the identity carries only a NIF.
        log.debug("Authenticating " + getUsername());
       // A null on either side returns false without reaching LockoutTracker.
       if(inputPassword != null && expectedPassword != null) {
         // Comprobamos si está bloqueado
         if(LockoutTracker.isLocked(getUsername())) {
            LockoutTracker.registerFailure(getUsername(), maxFails, lockoutPeriod);
            return false;
         }
         // Example: a stored value {MD5}xyz gives last = 4 and hashAlgorithm MD5; the input is
         // hashed with that algorithm, hashDsEncoding, hashDsCharset and the user name, and the
         // {MD5} prefix is added back so the whole string can be compared with equals.
         if(expectedPassword.startsWith("{") && expectedPassword.indexOf("}") > 0) {
            String username = getUsername();
            int last = expectedPassword.indexOf("}");
            String hashAlgorithm = expectedPassword.substring(1, last);
            String passwordHash =  "{" + hashAlgorithm + "}" +
               Util.createPasswordHash(hashAlgorithm, hashDsEncoding, hashDsCharset, username, inputPassword);
            log.debug("User login " + getUsername() + " hashed password with " + hashAlgorithm);

            if(passwordHash.equals(expectedPassword)) {
                // lo registramos como correcto
                LockoutTracker.registerSuccess(username);
                return true;
            }
            else {
                log.info("Authentication failure for " + getUsername());
                 // lo registramos como fallido
                LockoutTracker.registerFailure(username, maxFails, lockoutPeriod);
            }

         }
         else {
             // Values without a {...} prefix are compared as plain text, case-sensitively.
             log.debug("User login " + getUsername() + " plain password");
            if(inputPassword.equals(expectedPassword)) {
                // lo registramos como correcto
                LockoutTracker.registerSuccess(getUsername());
                return true;
            }
            else {
                log.info("Authentication failure for " + getUsername());
                 // lo registramos como fallido
                LockoutTracker.registerFailure(getUsername(), maxFails, lockoutPeriod);
            }


         }
         return false;
      }
      return false;
   }


     // Holds user information
   private class UserInfo
   {
      /**
       * Filled from the four principalsQuery columns; getUserInfo returns the object only when a
       * row was found.
       */
      String user,pass;
      java.util.Date expirationDate;
      String nif,fullName;
   }
    // X509 reqs
    private X509Certificate credential;
    /**
     * Set by X509login after a certificate passes validation; while it is null, getIdentity falls
     * back to the base class identity, and credential holds the certificate that login obtained.
     */
    private Principal x509Identity;

    public boolean login() throws LoginException
    {
        // A null credential, a callback object of some other type or an empty certificate array
        // all lead to the password flow.
        credential = getCertificate();
        if(credential == null) {
            // Sin certificado, usamos el login normal de usuario y contraseña
            return super.login();
        }
        else {
            return X509login();
        }
    }

   /**
    * Perform the authentication with the X509Certificate obtained in login().
    */
   public boolean X509login()  throws LoginException
   {
      if (log.isDebugEnabled()) {
          log.debug("enter: login()");
      }
      // loginOk is cleared first so that a failed validation below leaves the module not logged
      // in.
      super.loginOk = false;
      if (credential == null)
      {
         /* The user did not provide a certificate so see if
         * the security domain supports unauthenticatedIdentity.
         */
         x509Identity = unauthenticatedIdentity;
         super.log.trace("Authenticating as unauthenticatedIdentity=" + x509Identity);
      }

      x509Identity = validateCredential(credential);
      // A certificate that is expired, not yet valid or unusable for building a SeyconPrincipal
      // yields null here, and the login fails.
      if(x509Identity == null) {
         super.log.debug("Bad credential:" + credential);
         throw new FailedLoginException("Supplied Credential is not valid " + credential);
      }

      /* Save a copy of the name and certificate in the shared state
      so that subclasses can retrieve them.
      */
      if( getUseFirstPass() == true )
      {
         // With useFirstPass, later modules in the stack find the principal name and the
         // certificate itself under the standard shared-state keys.
         sharedState.put("javax.security.auth.login.name", x509Identity.getName());
         sharedState.put("javax.security.auth.login.password", credential);
      }
      super.loginOk = true;
      super.log.trace("User '" + x509Identity + "' authenticated, loginOk=" + loginOk);
      if (log.isDebugEnabled()) {
          log.debug("exit: login()");
      }
      return true;
   }

   /**
    * Checks the validity dates of the certificate and builds a SeyconPrincipal from it.
    *
    * @param cert the user certificate
    * @return the authenticated principal, null if authentication failed.
    */
   protected Principal validateCredential(final X509Certificate cert) 
   {
       if (log.isDebugEnabled()) {
           log.debug("enter: validateCredentail(" + cert.getSubjectDN().getName() + ")");
       }
      boolean isValid = false;
      if (cert != null) {
        try {
            // checkValidity compares the certificate's notBefore and notAfter with the current
            // time; either failure returns null and does not throw.
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            log.warn("Certificate expired for " + cert.getSubjectDN().getName());
            return null;
        } catch (CertificateNotYetValidException e) {
            log.warn("Certificate not valid for " + cert.getSubjectDN().getName());
            return null;
        }
        try {
            // Any exception from building the principal, whatever its type, becomes a null result.
            return new SeyconPrincipal(cert);
        } catch (Exception e) {
            log.debug("unable to generate principal from " + cert);
            return null;
        }
      }
      else {
         log.warn("Domain or Credential is null. Unable to validate the certificate.");
         return null;
      }
   }

   /**
    * Returns the identity obtained from the certificate, or the parent's one if there is none.
    */
   protected Principal getIdentity()
   {
      // getUsername, getRoleSets and validatePassword all go through getIdentity, so after a
      // certificate login the certificate principal feeds all of them.
      if( x509Identity == null) {
          return super.getIdentity();
      }
      else {
         return x509Identity;
      }
   }

   /**
    * Obtains the client X509Certificate through an ObjectCallback.
    * @return the certificate, or <Code>null</Code> if none was supplied
    * @exception LoginException
    *    thrown if there is no callback handler or the callback fails
    */
   protected X509Certificate getCertificate() throws LoginException 
   {
       if (log.isDebugEnabled()) {
           log.debug("enter: getAliasAndCert()");
       }
      // A missing handler is an error, while a missing certificate is not.
      if( super.callbackHandler == null ) {
         throw new LoginException("Error: no CallbackHandler available to collect authentication information");
      }

      ObjectCallback oc = new ObjectCallback("Certificate: ");
      Callback[] callbacks = new Callback[] {oc};
      String alias = null;
      X509Certificate cert = null;
      try
      {
         // The handler fills the ObjectCallback; a null credential leaves cert null, which login
         // reads as no certificate.
         super.callbackHandler.handle(callbacks);
         Object tmpCert = oc.getCredential();
         if( tmpCert != null ) {
            if(tmpCert instanceof X509Certificate ) {
               cert = (X509Certificate) tmpCert;
               if (log.isDebugEnabled()) {
                   log.debug("found cert " + cert.getSerialNumber().toString(16)
                             + ":" + cert.getSubjectDN().getName());
               }
           }
            else if (tmpCert instanceof X509Certificate[]) {
               // Take only the first
               X509Certificate[] certChain = (X509Certificate[]) tmpCert;
               // An empty chain leaves cert null.
               if ( certChain.length > 0 ) {
                  cert = certChain[0];
               }
            }
            else {
               return null;
            }
         }
      }
      catch (java.io.IOException e) {
         log.debug("Failed to invoke callback", e);
         // Handler failures become a LoginException, so login stops and does not fall back to the
         // password flow.
         throw new LoginException("Failed to invoke callback: " + e.toString());
      }
      catch (UnsupportedCallbackException uce) {
         throw new LoginException("CallbackHandler does not support: "
               + uce.getCallback());
      }
      if (log.isDebugEnabled()) {
          log.debug("exit: getCertificate()");
      }

      return cert;
   }
}
