/*
 * Authenticates a user either by X.509 certificate or by username and password checked against
 * database rows, and loads the user's roles from the same databases. login chooses the path: a
 * certificate obtained through an ObjectCallback goes to X509login and validateCredential,
 * otherwise the inherited username/password flow calls getUsersPassword, validatePassword and
 * createIdentity. getIdentity returns the certificate principal when one was set, and getUsername
 * turns that principal into a user code through its intranet user or a NIF query. Lookups try the
 * configured data sources in order, and password checks update a shared LockoutTracker using
 * maxFails and lockoutPeriod.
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

import org.jboss.crypto.CryptoUtil;
import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.jboss.security.auth.callback.ObjectCallback;
import org.jboss.security.auth.spi.UsernamePasswordLoginModule;

	public class SeyconLoginModule extends UsernamePasswordLoginModule{
	
	  // Private Fields --------------------------------------------------------
	
	  private Vector dsJndiNames;
	  /**
	   * Must return password, expiration date, full name and NIF in that column order, because
	   * getUserInfo reads them by position 1 to 4; the single parameter is the user code.
	   */
	  private String principalsQuery = "select usu_pass, usu_datcad, usu_nom, usu_nif from sc_wl_usuari where usu_codi=?";
	  private String principalsQueryByCodi = "select usu_codi from sc_wl_usuari where usu_codi=?";
	  /**
	   * Maps a NIF to a user code; getUsername(SeyconPrincipal) reads column 1 of the first row
	   * only.
	   */
	  private String principalsQueryByNif = "select usu_codi from sc_wl_usuari where usu_nif=?";
	  /**
	   * Column 1 is the role name and column 2 the group name; getRoleSets files rows with a null
	   * or empty group name under Roles.
	   */
	  private String rolesQuery = "select ugr_codgru, 'Roles' from sc_wl_usugru where ugr_codusu=?";
	  /**
	   * Passed to CryptoUtil.createPasswordHash; initialize sets it to BASE64 when the option is
	   * absent.
	   */
	  private String hashDsEncoding;
	  /**
	   * Unlike the encoding, this has no default and stays null when the hashCharset option is
	   * missing.
	   */
	  private String hashDsCharset;
	  private boolean debug = false;
	  /**
	   * Optional map from a database role name to an extra role name added to the same group; null
	   * when the option is absent.
	   */
	  private Map weblogicRoleMapping;
	  // Valors per defecte de l'interval de temps de bloqueig en milisegons
	  private long lockoutPeriod = 1800000;
	  // Número de vegades que l'usuario pot introduir la seva clau de forma
		// incorecta abans que sigui bloquejat el seu acces
	  private int maxFails = 5;
	  /**
	   * Certificate found by login for the current attempt; null sends login down the password
	   * path.
	   */
	  private X509Certificate credential;
	  /**
	   * Principal built from the certificate; once set, getIdentity returns it instead of the
	   * inherited identity.
	   */
	  private Principal x509Identity;
	
	  // Consructors -----------------------------------------------------------
	
	  public SeyconLoginModule() {
	  }
	
	  // Public Methods --------------------------------------------------------
	
	  /**
	   * Initialize this module with configuration attributes from the standard
	   * JAAS configuration file
	   *
	   * @param subject            the subject for this login session.
	   * @param callbackHandler    the callback handler for requesting
	   *                           user information.
	   * @param sharedState        state shared with other configured modules.
	   * @param options            options for this module.
	   */
	  public void initialize(Subject subject,
	                         CallbackHandler callbackHandler,
	                         Map sharedState,
	                         Map options) {

			    // The option may list several JNDI names separated by commas or spaces; for
			    // example "java:/A, java:/B" yields java:/A then java:/B, and the lookups try them
			    // in that order.
			    String dsJndiName = (String) options.get("dsJndiName");
	    dsJndiNames = new Vector();
	    if (dsJndiName == null) {
	      // Without the option the default data source is the only one tried.
	      dsJndiNames.add("java:/DefaultDS");
	    } else {
	      // Parse multiple JNDI names
	      StringTokenizer tokenizer = new StringTokenizer(dsJndiName, ", ");
	      while (tokenizer.hasMoreTokens()) {
	        dsJndiNames.add(tokenizer.nextToken());
	      }
	    }

	    // Check for command-specific queries in configuration
	    Object tmp = options.get("principalsQuery");
	    // Each query option replaces the built-in SQL only when present, so the parameter order
	    // described on the fields must still hold.
	    if (tmp != null) {
	      principalsQuery = tmp.toString();
	    }
	    tmp = options.get("principalsQueryByCodi");
	    if (tmp != null) {
	      principalsQueryByCodi= tmp.toString();
	    }
	    tmp = options.get("principalsQueryByNif");
	    if (tmp != null) {
	      principalsQueryByNif= tmp.toString();
	    }
	    tmp = options.get("rolesQuery");
	    if (tmp != null) {
	    	rolesQuery = tmp.toString();
	    }
	    tmp = options.get("maxFails");
	    if (tmp != null) {
	    	// A non-numeric value makes parseInt throw NumberFormatException out of initialize.
	    	maxFails = Integer.parseInt(tmp.toString());
	    }
	    tmp = options.get("lockoutPeriod");
	    if (tmp != null) {
	    	// Milliseconds; the default 1800000 is 30 minutes.
	    	lockoutPeriod = Long.parseLong(tmp.toString());
	    }

	    hashDsEncoding = (String) options.get("hashEncoding");
	    if (hashDsEncoding == null) {
	      hashDsEncoding = "BASE64";
	    }
	    hashDsCharset = (String) options.get("hashCharset");

	    // See if there are role mappings between jboss and weblogic generic roles
	    weblogicRoleMapping =
	      (Map) options.get("weblogic-security-role-assignment");

			// Runs after this module's own fields are set; the base class keeps subject,
			// callbackHandler and sharedState, which login and getCertificate later use.
			super.initialize(subject, callbackHandler, sharedState, options);

			log.debug("Iniciando DatabasServerLoginModule");
		    log.debug("DatabaseServerLoginModule, dsJndiName=" + dsJndiName);
		    log.debug("principalsQuery=" + principalsQuery);
		    log.debug("rolesQuery=" + rolesQuery);
		    log.debug("maxFails="+maxFails);
		    log.debug("lockoutPeriod="+lockoutPeriod);
	  }

	  /**
		 * 
		 * Retorna el nom d'usuari per un Principal donat.
		 *
		 * @param principal
		 */
	  @SuppressWarnings("unused")
		protected String getUsername(SeyconPrincipal principal){
		      PreparedStatement ps = null;
		      boolean found = false;
		      Exception lastException = null;
		      Connection conn = null;
		      
		      // An intranet user on the principal is returned directly and needs no database
		      // access.
		      if (principal.getIntranetUser() != null)
		      		return principal.getIntranetUser();
		      
		      // With neither an intranet user nor a NIF there is nothing to look up, so the result
		      // is null.
		      if (principal.getNif() == null)
		      		return null;
		      	
		      Iterator it = dsJndiNames.iterator();
		      // Tries each data source in turn; the first one whose NIF query returns a row
		      // supplies the user code.
		      while (!found && it.hasNext()) {
		        String dsJndiName = "";
		        try {
		          dsJndiName = (String) it.next();
		          InitialContext ctx = new InitialContext();
		          DataSource ds = (DataSource) ctx.lookup(dsJndiName);
		          conn = ds.getConnection();
		          ps = conn.prepareStatement(principalsQueryByNif);
		          ps.setString(1, principal.getNif());
		          ResultSet rs = ps.executeQuery();
		          if (rs.next()) {
		            // Returning here still runs the finally block, so the statement and connection
		            // are closed.
		            return rs.getString(1);
		          }
		          // A source with no matching row falls through to the next source.
		          rs.close();
		    
		        } catch (NamingException ex) {
		          super.log.debug("Database lookup failed on " + dsJndiName);
		          lastException = ex;
		        } catch (SQLException ex) {
		          super.log.warn("SQL failure on " + dsJndiName);
		          lastException = ex;
		        } finally {
		          if (ps != null) {
		            try {
		            	ps.close();
		            } catch (SQLException e) {}
		          }
		          if (conn != null){
		          	try{
		          		conn.close();
		          	} catch (Exception ex){ //Ignorem qualsevol error
		          		
		          	}
		          }
		        }
		      }
		      
		      // Reached when no source returned a row; lastException is null when every query ran
		      // but found nothing.
		      super.log.error("Not able to run SQL", lastException);
		      return null;
	  }
	  
	  /**
		 * 
		 * Retorna el nom d'usuari de la identitat actual.
		 */
	  protected String getUsername(){
	  	// Any identity that is not a SeyconPrincipal gives null, which later makes
	  	// getUsersPassword fail because getUserInfo returns null for a null name.
	  	Principal principal = getIdentity();
	  	if (!(principal instanceof SeyconPrincipal)) {
	  		return null;
	  	}
  		SeyconPrincipal seyconPrincipal = (SeyconPrincipal)principal;
	  	return getUsername(seyconPrincipal);
	  }
	  
	  /**
	   * Called by the inherited password flow; returns the stored password for validatePassword,
	   * or throws FailedLoginException when the user is unknown, the lookup fails or the password
	   * has expired.
	   */
	  protected String getUsersPassword() throws LoginException {
	  		UserInfo ui;
	  		String username = getUsername();
	  		
	  		//Comprobem que l'usari existeixi
	  		try {
	      // The FailedLoginException thrown just below for a null result is caught by the outer
	      // catch, logged as an error and rethrown with the same message.
	      ui = getUserInfo(username);
	      if (ui == null) {
	          log.debug("Unable to find user " + username);
	          throw new FailedLoginException("No matching username found in Principals");
	      }
	  		}catch (Exception e){
	  			log.error("Unable to find user " + username + ":" + e);
	        throw new FailedLoginException("No matching username found in Principals");
	  		}
	      
	  		//Comprobem que el password no hagui caducat.	
	      if (ui.expirationDate != null && ui.expirationDate.getTime() < System.currentTimeMillis()) {
                // A null expiration date never expires; a date earlier than the current time
                // rejects the login.
                log.debug("Password expired for user " + username);
                throw new FailedLoginException("Password expired");
            }
	      
	      // The raw stored value, possibly prefixed with {algorithm}, which validatePassword
	      // interprets.
	      return ui.pass;
	  }
	  
	
	  /**
	   * Returns null for a null username or when no source has the row, and throws the last naming
	   * or SQL error only if no source matched and at least one failed.
	   */
	  protected UserInfo getUserInfo(String username) throws Exception {
	      UserInfo ui = new UserInfo();
	      ui.user = username;
	      Connection conn = null;
	      PreparedStatement ps = null;
	      boolean found = false;
	      Iterator it = dsJndiNames.iterator();
	      Exception lastException = null;
	      // Checked before any connection is opened, so a null name costs no database access.
	      if (username == null) {
	    	  return null;
	      }
	      while (!found && it.hasNext()) {
	        String dsJndiName = "";
	        try {
	    	  dsJndiName = (String) it.next();
	          InitialContext ctx = new InitialContext();
	          DataSource ds = (DataSource) ctx.lookup(dsJndiName);
	          conn = ds.getConnection();
	          ps = conn.prepareStatement(principalsQuery);
	          ps.setString(1, username);
	          ResultSet rs = ps.executeQuery();
	          // Only the first row is used, and found stops the loop over data sources.
	          if (rs.next()) {
	            found = true;
	            ui.pass = rs.getString(1);
	            ui.expirationDate = rs.getDate(2);
	            ui.fullName = rs.getString(3);
	            ui.nif = rs.getString(4);
	          }
	          rs.close();
	    
	        } catch (NamingException ex) {
	          log.warn("Database lookup failed for " + dsJndiName);
	          lastException = ex;
	        } catch (SQLException ex) {
	          log.warn("Query failed on " + dsJndiName);
	          lastException = ex;
	        } finally {
	          if (ps != null) {
	            try {
	            	ps.close();
	            } catch (SQLException e) {}
	          }
	          if (conn != null) {
	            try {
	              conn.close();
	            } catch (SQLException ex) {}
	          }
	        }
	      }
	
	      // For example, if source A throws SQLException and source B has no row, that exception
	      // is thrown; if A throws and B has the row, the row from B is returned.
	      if (!found && lastException != null) {
	        throw lastException;
	      }
	
	      if (!found) {
	    	  return null;
	      }
	      
	      return ui;
	  }

	  /**
	   * Get roles for this user. This is intended to be subclassed.  The default
	   * version assumes simple file-based authentication and requires no other
	   * information.
	   *
	   * @return a list of roles.
	   * @throws LoginException   if role lookup fails.
	   */
	  protected Group[] getRoleSets() throws LoginException {
		  // Uses getIdentity, so a certificate principal from X509login takes precedence over the
		  // password identity.
		  Principal principal = getIdentity();
		  
		  Connection conn = null;
		  HashMap setsMap =  new HashMap();		      
		  PreparedStatement ps = null;
		  boolean found = false;
		  Exception lastException = null;
		  // A non-Seycon identity, such as the SimplePrincipal from createIdentity, gets no role
		  // groups at all.
		  if (!(principal instanceof SeyconPrincipal)){
			  if (log.isTraceEnabled())
				  log.trace("Principal "+principal+" not a SeyconPrincipal");
			  return new Group[0];
		  }
	
		  SeyconPrincipal seyconPrincipal = (SeyconPrincipal)principal;
		  
		  // The user code comes from the principal's intranet user or the NIF lookup, not from the
		  // name typed at login.
		  String username = getUsername();
	      
		  Iterator it = dsJndiNames.iterator();
	      while (!found && it.hasNext()) {
	          String dsJndiName = "";
	          try {
	        	  dsJndiName = (String) it.next();
	              InitialContext ctx = new InitialContext();
	              DataSource ds = (DataSource) ctx.lookup(dsJndiName);
	              conn = ds.getConnection();
	              ps = conn.prepareStatement(rolesQuery);
	              ps.setString(1, username);
	              ResultSet rs = ps.executeQuery();
	              // found is set as soon as the query runs, even with zero rows, so the first
	              // source that can execute it is the only one used.
	              found = true;
			   	  // Put the roles into a hashmap of simple grouops
	              while (rs.next()) {
	            	  String name = rs.getString(1);
	            	  String groupName = rs.getString(2);
	            	  // A null or empty group column defaults to Roles, matching the default
	            	  // rolesQuery.
	            	  if (groupName == null || groupName.length() == 0) {
	            		  groupName = "Roles";
	            	  }
	                  // One SimpleGroup per group name; for example rows (admin, Roles) and (x,
	                  // CallerPrincipal) produce two groups.
	                  Group group = (Group)setsMap.get(groupName);
	                  if (group == null) {
	                      group = new SimpleGroup(groupName);
	                      setsMap.put(groupName, group);
	                  }
				 	  
				 	group.addMember(new SimplePrincipal(name));
				 	   	
					// Add the generic role mapping if there are any
					if (weblogicRoleMapping != null &&
					    weblogicRoleMapping.get(name) != null) {
						// The mapped role is added alongside the database role, so the user holds
						// both names.
						group.addMember(new SimplePrincipal((String)
												weblogicRoleMapping.get(name)));
	                  }
	              }
	              while (rs.next());
	              // The Roles group is created even when the query returned no rows, so the
	              // person-type roles below always have a group to go into.
	              Group rolesGroup = (Group) setsMap.get("Roles");
	              if (rolesGroup == null) {
	            	  // create Roles group
	            	  rolesGroup = new SimpleGroup("Roles");
	            	  setsMap.put("Roles", rolesGroup);
	              }
	              // Roles derived from the principal's type are added on top of any database
	              // roles.
	              if (seyconPrincipal.isPersonaFisica())
	            	  rolesGroup.addMember(new SimplePrincipal("ciutada"));
	              if (seyconPrincipal.isPersonaJuridica())
	            	  rolesGroup.addMember(new SimplePrincipal("entitat"));
	              	
	            	  rs.close();
      
	          } catch (NamingException ex) {
	              super.log.debug("Database lookup failed on " + dsJndiName);
	              lastException = ex;
	          } catch (SQLException ex) {
	              super.log.warn("SQL failure on " + dsJndiName);
	              lastException = ex;
	          } finally {
	              if (ps != null) {
	                  try {
	                	  ps.close();
	                  } catch (SQLException e) {}
	              }
	              if (conn != null) {
	            	  try {
	                    conn.close();
	            	  } catch (Exception ex) {}
	              }
	          }
	      }
	
	      // When no source could run the query, the error is only logged and the map is empty, so
	      // an empty array is returned instead of an exception.
	      if (!found) {
	          super.log.error("Not able to run SQL", lastException);
	      }

		  // The array order follows HashMap iteration and is unspecified.
		  Group[] roleSets = new Group[setsMap.size()];
		  setsMap.values().toArray(roleSets);
		  return roleSets;
	  }
	
	  /**
	   * Compute the hashed password. This should be overridden in subclasses
	   * which have other ways of representing passwords.
	   *
	   * @param rawPassword   the original password.
	   * @return the converted password.
	   */
	  protected String convertRawPassword(String rawPassword) {
	      // The input password is passed through unchanged; any hashing is done in
	      // validatePassword based on the stored value's prefix.
	      return rawPassword;
	  }
	
	  /**
	   * Creates the identity (Principal) for the current user.  This should be
	   * subclassed.  The default version assumes simple file-based identities
	   * and requires no other information. Other login modules may require
	   * other information such as a database connection.
	   *
	   * @param username           the username to authenticate.
	   * @return  the user's identity.
	   */
	  
	  protected Principal createIdentity(String username) throws Exception {
	      // Builds the identity for the password path: a SeyconPrincipal carrying the full name
	      // and NIF when the user row exists, otherwise a SimplePrincipal; a lookup error
	      // propagates as an exception.
	      UserInfo ui = getUserInfo(username);
	      if (ui == null) {
	          log.debug("Creating SimplePrincipal para " + username);
	          return new SimplePrincipal(username);
	      } else {
	    	  log.debug("Creating SeyconPrincipal para " + username);
	    	  return new SeyconPrincipal(username, ui.fullName, ui.nif);
	      }
	  }
	  
	  /**
         * Validate if the provided password matches the input password after storage
         * encoding. This should be overridden in subclasses for more specific
         * validation behavior.
         * 
         * @param inputPassword the password to validate.
         * @return true if valid, false otherwise.
         */
      protected boolean validatePassword(String inputPassword, String expectedPassword) {
            log.debug("Authenticating " + getUsername());
            // Null input or stored passwords fall through to false without touching the lockout
            // counters.
            if (inputPassword != null && expectedPassword != null )  { 
                //Check if is locked Out
                if (LockoutTracker.isLocked(getUsername())) {
                        // While the user is locked, even a correct password fails, and the attempt
                        // is recorded as another failure.
                        LockoutTracker.registerFailure(getUsername(), maxFails, lockoutPeriod);
                        return false;
                        }
                
                // A stored value such as {MD5}abc selects the hashed comparison, and the text
                // between the braces names the algorithm passed to CryptoUtil.
                if (expectedPassword.startsWith("{") && expectedPassword.indexOf("}") > 0) {
                        String username = getUsername();
                        int last = expectedPassword.indexOf("}");
                        String hashAlgorithm = expectedPassword.substring(1, last);
                        // The prefix is re-added so the whole string, for example {SHA}xyz, is
                        // compared with the stored value; the username is also passed to the hash
                        // call.
                        String passwordHash = "{" + hashAlgorithm + "}" + 
                                        CryptoUtil.createPasswordHash(hashAlgorithm, hashDsEncoding, hashDsCharset, username, inputPassword);
                        log.debug("User login " + getUsername() + " hashed password check");
                        if (passwordHash.equals(expectedPassword)) {
                                // Logon successful, so reset count
                                LockoutTracker.registerSuccess(username);
                                return true;
                                } else {
                                        log.info("Authentication failure for " + getUsername());
                                        LockoutTracker.registerFailure(username, maxFails, lockoutPeriod);
                                        }
                        } else {
                                // Stored values without a leading brace followed later by a
                                // closing brace are compared as plain text.
                                log.debug("User login " + getUsername() + " plain password check");
                                if (inputPassword.equals(expectedPassword)) {
                                        // Logon successful, so reset count
                                        LockoutTracker.registerSuccess(getUsername());
                                        return true;
                                        } else {
                                                log.info("Authentication failure for " + getUsername());
                                                LockoutTracker.registerFailure(getUsername(), maxFails, lockoutPeriod);
                                                }
                        }
                }
            // Reached after a mismatch or null input.
            return false;
   }

  	/**
  	 * Holds one principalsQuery row; user is the requested name and the other fields come from
  	 * columns 1 to 4.
  	 */
  	private class UserInfo {
	    String user;
	    String pass;
	    Date expirationDate;
	    String nif;
	    String fullName;
	}
  /*****************************************************************************
   * Extension del LoginModule per afegir autenticació basada en certificats.
   *****************************************************************************/
  /**
   *  Overriden to use our selected authentication strategy.
   *
   * @exception LoginException Thrown if the login was not successful for some
   *    reason.
   */
  
  public boolean login()
  throws LoginException
  {
    //Verificam si tenim certificat o password
    credential = getCertificate();
    // With no certificate the inherited username/password flow runs.
    if (credential==null)
      return super.login();
    
    return X509login();
  }
  
  /**
   * Sets loginOk only after validateCredential has produced a principal; otherwise it throws
   * FailedLoginException.
   */
  public boolean X509login() throws LoginException 
  {
    if( log.isDebugEnabled() )
      log.debug("enter: login()");
    
    //Fallida per defecte
    loginOk = false;
    if( credential == null )
    {
      x509Identity = unauthenticatedIdentity;
      log.trace("Authenticating as unauthenticatedIdentity="+x509Identity);
    }

    // validateCredential returns null for an expired, not-yet-valid or unparsable certificate.
    x509Identity = validateCredential(credential);
    
    if( x509Identity == null )
    {
      log.debug("Bad credential:"+credential);
      throw new FailedLoginException("Supplied Credential is not valid "+credential);
    }

    // Setup our view of the user
    if( getUseFirstPass() == true )
    {
      // Add the username and password to the shared state map
      sharedState.put("javax.security.auth.login.name", x509Identity.getName());
      // With password stacking, the certificate object itself is stored as the shared password for
      // later modules.
      sharedState.put("javax.security.auth.login.password", credential);
    }

    // loginOk is the base class's success flag, set only after the identity and shared state are
    // in place.
    super.loginOk = true;
    log.trace("User '"+x509Identity+"' authenticated, loginOk="+loginOk);
    if( log.isDebugEnabled() )
      log.debug("exit: login()");
    return true;
  }
  
  protected Principal validateCredential(X509Certificate cert)
	{
		if( log.isDebugEnabled() && cert != null )
			log.debug("enter: validateCredentail("
	  					+cert.getSubjectDN().getName()+")");
	
		boolean isValid = false;
		if (cert != null)
		{
			try {
				// checkValidity compares the validity window with the current time; both failures
				// return null instead of throwing.
				cert.checkValidity();
			} catch (CertificateExpiredException e){
				log.warn("Certificate expired for "+cert.getSubjectDN().getName());
				return null;
			} catch (CertificateNotYetValidException e){
				log.warn("Certificate not valid for "+cert.getSubjectDN().getName());
				return null;
				}
			
			try {
				// Any exception while building the principal from the certificate also yields
				// null.
				return new SeyconPrincipal(cert);
			} catch (Exception e) {
				log.debug("unable to generate principal from "+cert);
				return null;
				}
		}
		else
			log.warn("Domain or Credential is null. Unable to validate the certificate.");
		return null;
	}
  
  
  /**
   *  Returns the identity obtained from the certificate, or the one from
   *  the super class when there is no certificate identity.
   *
   *@return    The identity value
   */
  protected Principal getIdentity()
  {
    // Falls back to the base identity when no certificate identity is set.
    if (x509Identity == null)
      return super.getIdentity();
    
    return x509Identity;
  }
  
  protected X509Certificate getCertificate()
    throws LoginException
  {
    if( log.isDebugEnabled() )
      log.debug("enter: getAliasAndCert()");
    // Without a handler no credential can be collected, so login fails here before either path
    // runs.
    if( callbackHandler == null ){
      throw new LoginException("Error: no CallbackHandler available to collect authentication information");
    }

    ObjectCallback oc = new ObjectCallback("Certificate: ");
    Callback[] callbacks = { oc };
    String alias = null;
    X509Certificate cert = null;
    try
    {
      callbackHandler.handle(callbacks);
      // The credential may be a single certificate or a chain; for a chain the first entry is
      // used, and an empty chain gives null.
      Object tmpCert = oc.getCredential();
      if (tmpCert != null){
    	  if( tmpCert instanceof X509Certificate ){
    		  cert = (X509Certificate) tmpCert;
    		  if (log.isDebugEnabled()){
    			  log.debug("found cert "+cert.getSerialNumber().toString(16)+":"+cert.getSubjectDN().getName());
    		  }
    	  }else if( tmpCert instanceof X509Certificate[] ){
    		  X509Certificate[] certChain = (X509Certificate[]) tmpCert;
    		  if (certChain.length > 0) {
    			  cert = certChain[0];
    		  }
    	  }else {
    		  // Any other credential type, such as a password, yields null, which makes login use
    		  // the password path.
    		  return null;
      	  }
      }
    }
    catch(IOException e)
    {
      log.debug("Failed to invoke callback", e);
      throw new LoginException("Failed to invoke callback: "+e.toString());
    }
    catch(UnsupportedCallbackException uce)
    {
      // A handler that cannot process ObjectCallback fails the whole login, including the password
      // path.
      throw new LoginException("CallbackHandler does not support: " + uce.getCallback());
    }
    if( log.isDebugEnabled() )
      log.debug("exit: getCertificate()");
    return cert;
  }
}
