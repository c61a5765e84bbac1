package es.bralera.loginModule.auth;

import es.bralera.loginModule.auth.cert.X509CertificateChain;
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
import org.jboss.security.auth.callback.ObjectCallback;
import org.jboss.security.auth.spi.AbstractServerLoginModule;

/**
 * <p>
 * Clase principal del autenticador de certificados
 * </p>
 *
 */
public class SeyconCertLoginModule extends  AbstractServerLoginModule {

	/**
	 *
	 * <p>
	 * Listado de DataSources contra los que que debe conectar el módulo. Son
	 * procesados en orden y se detiene el procesado cuando uno de los
	 * proveedores soporta el usuario
	 * </p>
	 *
	 */
	private Vector dsJndiNames;

	/**
	 *
	 * <p>
	 * Consuta que retorna el nombre de usuario a partir de los credenciales
	 * proporcionados
	 * </p>
	 *
	 */
	private String principalsQuery = "select usu_codi from sc_wl_usuari where usu_codi=?";

	/**
	 * 
	 * <p>Idem to <i>principalsQuery</i>, but it receives a NIF instead of a username.</p>
	 * 
	 */
	private String principalsQueryByNif = "select usu_codi from sc_wl_usuari where usu_nif=?";
	
	/**
	 *
	 * <p>
	 * Consulta que retorna los roles a partir del nombre de usuario
	 * </p>
	 *
	 */
	private String rolesQuery = "select ugr_codgru, 'Roles' from sc_wl_usugru where ugr_codusu=?";

	/**
	 *
	 * <p>
	 * Mapeo de los roles definidos por el usuario a los roles internos de
	 * Weblogic
	 * </p>
	 *
	 */
	private Map weblogicRoleMapping;

	/**
	 * <p>Datos del usuario autenticado</p>
	 *
	 */
	private Principal identity;

	/**
	 * <p>
	 * Certificado digital utilizado para la autenticación
	 * </p>
	 *
	 */
	private X509Certificate credential;

	/**
	 * Data sources come from the "dsJndiName" option and are tried in list order. Without the
	 * option only java:/DefaultDS is used. Each query option replaces its default only when
	 * present.
	 */
	@Override
	public void initialize(Subject subject,
			CallbackHandler callbackHandler, Map sharedState, Map options) {
		super.initialize(subject, callbackHandler, sharedState, options);
		log.debug("Iniciando SeyconCertLoginModule");
		String dsJndiName = (String) options.get("dsJndiName");
		dsJndiNames = new Vector();
		if (dsJndiName == null) {
			dsJndiNames.add("java:/DefaultDS");

		} else {
			// Every comma and every space is a separator, and empty tokens are dropped, so
			// "java:/A, java:/B" gives two names. A value made only of separators leaves the list
			// empty, and then no query ever runs.
			StringTokenizer tokenizer = new StringTokenizer(dsJndiName, ", ");
			while (tokenizer.hasMoreTokens()) {
				dsJndiNames.add(tokenizer.nextToken());
			}
		}
		// Read the query options
		Object tmp = options.get("principalsQuery");
		if (tmp != null)
			principalsQuery = tmp.toString();
		
		tmp = options.get("principalsQueryByNif");			
		if (tmp != null)
			principalsQueryByNif = tmp.toString();
		
		tmp = options.get("rolesQuery");
		if (tmp != null)
			rolesQuery = tmp.toString();
		
		log.debug("DatabaseServerLoginModule, dsJndiName=" + dsJndiName);
		log.debug("principalsQuery=" + principalsQuery);
		log.debug("rolesQuery=" + rolesQuery);

		// Watch out for weblogic role name assignments.
		weblogicRoleMapping = (Map) options
				.get("weblogic-security-role-assignment");
	}


	/**
	 * 
	 * <p>Looks up the username of a SeyconPrincipal in the database.</p>
	 * <p>It searches by intranet user when there is one; otherwise it searches
	 * for a person with the given NIF.</p>
	 * 
	 */
	protected String getUsername (SeyconPrincipal principal) {
		// The loop ends only by returning a row or by running out of sources. A source that fails
		// its lookup or query, or finds no row, passes on to the next one.
		PreparedStatement ps = null;
		boolean found = false;
		Exception lastException = null;

		Connection conn = null;
		Iterator it = dsJndiNames.iterator();
		while (!found && it.hasNext()) {
			String dsJndiName = "";
			try {
				dsJndiName = (String) it.next();
				InitialContext ctx = new InitialContext();
				DataSource ds = (DataSource) ctx.lookup(dsJndiName);
				conn = ds.getConnection();
				String sql;
				String value;
				// The intranet user takes precedence over the NIF. With neither, null is returned
				// before any query, and the finally block still closes the connection just opened.
				if (principal.getIntranetUser() != null) {
					sql = principalsQuery;
					value = principal.getIntranetUser();
				} else if (principal.getNif() != null) {
					sql = principalsQueryByNif;
					value = principal.getNif ();
				} else {
					return null;
				}
				ps = conn.prepareStatement(sql);
				ps.setString(1, value);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					return rs.getString(1);
				}
				rs.close();
			} catch (NamingException ex) {
				super.log.debug("Database lookup failed on " + dsJndiName);
				lastException = ex;
			} catch (SQLException ex) {
				super.log.warn("SQL failure on " + dsJndiName);
				lastException = ex;
			} finally {
				if (ps != null)
					try {
						ps.close();
					} catch (SQLException e) {
					}
				if (conn != null)
					try {
						conn.close();
					} catch (Exception e) {
					}
			}
		}

		// Reached when no source returned a row. lastException is null when every query ran but
		// found nothing.
		super.log.error("Not able to run SQL", lastException);
		return null;
	}

	/**
	 * Returns null when the identity is null or not a SeyconPrincipal. Otherwise each call queries
	 * the database again.
	 */
	protected String getUsername() {
		Principal principal = getIdentity ();
		if (!(principal instanceof SeyconPrincipal)) {
			return null;
		}
		SeyconPrincipal seyconPrincipal = (SeyconPrincipal) principal;
		return getUsername (seyconPrincipal);
	}

	/**
	 * Groups come from the first source whose role query runs. If every source fails, an empty
	 * array is returned and the "ciutada"/"entitat" roles are not added either.
	 */
	protected Group[] getRoleSets() throws LoginException {
		Principal principal = getIdentity ();
		Connection conn = null;
		HashMap setsMap = new HashMap();
		PreparedStatement ps = null;
		boolean found = false;
		Exception lastException = null;

		if (!(principal instanceof SeyconPrincipal)) {
			if (log.isTraceEnabled()) {
				log.trace("Principal " + principal
						+ " not a SeyconPrincipal");
			}
			return new Group[0];
		}
		SeyconPrincipal seyconPrincipal = (SeyconPrincipal) principal;

		String username = getUsername();

		Iterator it = dsJndiNames.iterator();
		if (log.isDebugEnabled()) {
			log.debug("enter: getRoleSets(Principal=" + seyconPrincipal + "/" + username + ")");
		}
		while (!found && it.hasNext()) {
			String dsJndiName = "";
			try {
				dsJndiName = (String) it.next();
				InitialContext ctx = new InitialContext();
				DataSource ds = (DataSource) ctx.lookup(dsJndiName);
				conn = ds.getConnection();
				ps = conn.prepareStatement(rolesQuery);

				// Get the user role names
				ps.setString(1, username);
				ResultSet rs = ps.executeQuery();
				// Set as soon as the query runs. A source returning no rows, or failing while its
				// rows are read, therefore still stops the loop.
				found = true;
				while (rs.next()) {
					String name = rs.getString(1);
					String groupName = rs.getString(2);
					// Column 2 names the group. The default query returns the literal 'Roles', and
					// a null or empty value falls back to the same name.
					if (groupName == null || groupName.length() == 0) {
						groupName = "Roles";
					}
					Group group = (Group) setsMap.get(groupName);
					if (group == null) {
						group = new SimpleGroup(groupName);
						setsMap.put(groupName, group);
					}
					group.addMember(new SimplePrincipal(name));
					// check weblogic role name assignments
					if (weblogicRoleMapping != null) {
						// The mapped name is added beside the original in the same group, so a row
						// "x" mapped to "y" yields both "x" and "y".
						if (weblogicRoleMapping.get(name) != null) {
							group.addMember(new SimplePrincipal((String) weblogicRoleMapping.get(name)));
						}
					}
				}
			// Añadir los roles de fisica y juridica al usuario
			Group rolesGroup = (Group) setsMap.get("Roles");
			// The Roles group is created even when the query returned no rows, so the person-type
			// roles always have a group. When both flags are true, both roles are added.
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
			} catch (NamingException ex) {
				super.log.debug("Database lookup failed on " + dsJndiName);
				lastException = ex;
			} catch (SQLException ex) {
				super.log.warn("SQL failure on " + dsJndiName);
				lastException = ex;
			} finally {
				if (ps != null)
					try {
						ps.close();
					} catch (SQLException e) {
					}
				if (conn != null)
					try {
						conn.close();
					} catch (Exception e) {
					}
			}
		}
		if (!found) {
			super.log.error("Not able to run SQL", lastException);
		}
		Group[] roleSets = new Group[setsMap.size()];
		setsMap.values().toArray(roleSets);

		return roleSets;
	}

	/**
	 * Override of login.
	 *
	 */
	@Override
	public boolean login() throws LoginException {
		// When super.login() reports an earlier login in shared state, identity and certificate
		// are taken from there. Otherwise the certificate comes from the callback handler and is
		// validated.
		if (log.isDebugEnabled()) {
			log.debug("enter: login()");
		}

		Object password;

        // Should we first try a login from shared storage?

        if (super.login()) {
                // shared storage path
                Object username = sharedState.get("javax.security.auth.login.name");
                // A SeyconPrincipal name is used as it is. Any other name is rebuilt from the
                // shared certificate, including the String this module itself stores at the end of
                // login.
                if (username instanceof SeyconPrincipal)
                        this.identity = (Principal)username;
                else {
	            password = sharedState.get("javax.security.auth.login.password"); // For first pass.
                    if (password instanceof X509Certificate) {
		        try {
			    identity = new SeyconPrincipal((X509Certificate)password);
			} catch (Exception ex) {
		            log.debug("unable to generate principal from " + password);
		            return false;
			}
                    } else {
                        log.debug("javax.security.auth.login.password is not "
                                        +"X509Certificate");
                        loginOk = false ;
                        return false;
                    }
	        }

                password = sharedState.get("javax.security.auth.login.password");
                // A null shared password is accepted and leaves credential unset.
                if (password instanceof X509Certificate) {
                    this.credential = (X509Certificate)password ;
                } else if (password == null) {
                    // Nothing to do.  

                } else {
                    log.debug("javax.security.auth.login.password is not X509Certificate");
                    loginOk = false ;
                    return false ;
                }

                return true ;
        } 

        // Shared storage login failed, so authenticate through the callback handler.
        loginOk = false ;

	// Get the Certificate and Identity from the callback handler
	this.credential = getCertificate();
	
	// Null indicated no certificate.
	if (this.credential == null) {
	      // Only reached when the chain's first element is null, because getCertificate throws on
	      // a missing chain. With no unauthenticatedIdentity configured, identity stays null and
	      // the validation below throws FailedLoginException.
	      this.identity = unauthenticatedIdentity ;
	      super.log.trace("Authenticating as unauthenticatedIdentity="+identity);
	}

	// A configured unauthenticatedIdentity skips certificate validation.
	if (identity == null) {
	    // Validate the certificate and determine the corresponding 
		// Identity and validate the Credential.

	    identity = validateCredential (credential);
	    if (identity == null) {
	        // Does not validate.
	        super.log.debug("Bad credential:" + credential);
	        throw new FailedLoginException("Supplied Credential is not valid "
				+ credential);
	    }
	}

	// Stores the name as a String and the certificate as the password, the form that the
	// shared-state path above reads back.
	if (getUseFirstPass()) {
	    sharedState.put("javax.security.auth.login.name",identity.getName());
	    sharedState.put("javax.security.auth.login.password",credential);
	}

	loginOk = true;
	super.log.trace("User '" + identity + "' authenticated, loginOk=" + loginOk);

	if (log.isDebugEnabled()) {
			log.debug("exit: login()");
	}

	return true;
    }

	/**
	 * Logica de validacion de certificados.
	 *
	 * Él esta implementado para encontrar y devolver el principal para un
	 * certificado válido.  Un override puede hacer mas validación/logica
	 * referente al certificado.
	 */
	protected Principal validateCredential(
			X509Certificate cert) {
		// Returns null rather than throwing in three cases: a null certificate, one outside its
		// validity period at the current time, or one from which SeyconPrincipal cannot be built.
		if (log.isDebugEnabled()) {
			log.debug("enter: validateCredentail(" +
					(cert != null ? cert.getSubjectDN().getName() : null) + ")");
		}

		boolean isValid = false;

		if ( (cert != null)) {
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				log.warn("Certificate expired for " +
						cert.getSubjectDN().getName());
				return null;
			} catch (CertificateNotYetValidException e) {
				log.warn("Certificate not valid for " +
						cert.getSubjectDN().getName());
				return null;

			}
		} else {
			log.warn(
			"Domain or Credential is null. Unable to validate the certificate.");
			return null;
		}

		try {
			return new SeyconPrincipal (cert);
		} catch (Exception ex) {
			log.debug("unable to generate principal from " + cert);
			return null;
		}
	}

	/**
	 * Devuelve la identidad del usuario autenticado.
	 *
	 **/
	protected Principal getIdentity() {
			return identity; 
	}

	/**
	 * se extrae el certificado del CallbackHandler.  El CallbackHandler
	 * debe tener un Callback[] que contenga una ObjectCallback que contenga
	 * un objeto X509CertificateChain.
	 */
	protected X509Certificate getCertificate() throws LoginException {
		// Throws LoginException when there is no handler, when the handler cannot serve
		// ObjectCallback, or when the credential is not an X509CertificateChain (null included).
		if (log.isDebugEnabled()) {
			log.debug("enter: getAliasAndCert()");
		}

		if (callbackHandler == null)
			throw new LoginException("Error: no CallbackHandler "
					+ "available "
					+ "to collect authentication information");

		ObjectCallback oc = new ObjectCallback("Certificate: ");
		Callback[] callbacks = { oc };
		String alias = null;
		X509Certificate cert = null;

		try {
			callbackHandler.handle(callbacks);
			Object container = oc.getCredential();
			if ((container == null) ||
					!(container instanceof X509CertificateChain)){
				String msg = "Don't know how to obtain X509Certificate"
					+ " from: " + (container == null ? null : container.getClass());
				// Never give out too much info in exceptions!
				throw new LoginException(msg);
			}

			// pull the certificate off of the X509CertificateChain
			X509CertificateChain certChain = (X509CertificateChain) container;
			// The first element is taken as the user's certificate. An empty chain throws
			// ArrayIndexOutOfBoundsException, which is not caught here.
			cert = certChain.getCerts()[0];

		} catch (IOException e) {
			log.debug("Failed to invoke callback", e );
			throw new LoginException(
				"Failed to invoke callback: " + e.toString());
		} catch (UnsupportedCallbackException uce) {
			// Never give out too much info in exceptions!
			throw new LoginException(
				"CallbackHandler does not support: "
				+ uce.getCallback());
		}

		if (log.isDebugEnabled()) {
			log.debug("exit: getCertificate()");
		}

		return cert;
	}

}
