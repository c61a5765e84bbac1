/*
 * JAAS login module for JBoss that authenticates a caller by an X509 certificate and loads that
 * caller's roles from a database. The login method either reuses a result that an earlier module
 * left in shared state, or asks the callback handler for a certificate chain. It then checks the
 * first certificate's validity period and builds a SeyconPrincipal from it. Afterwards getRoleSets
 * maps that principal to a username (by intranet user first, then by NIF) and runs the roles
 * query, trying the configured data sources in order. The method initialize must run first,
 * because it fills the data source list, the queries and the role mapping.
 */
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
 * Login module that authenticates users by their X509 certificate.
 * 
 * The username is the user name stored in the SEYCON users table, looked up
 * by intranet user or by NIF.
 */
public class SeyconCertLoginModule extends
		AbstractServerLoginModule {
	/** The JNDI names of the DataSources to use */
	private Vector dsJndiNames;

	/** The principal query statement */
	private String principalsQuery = "select usu_codi from sc_wl_usuari where usu_codi=?";

	/** The principal query statement by NIF */
	private String principalsQueryByNif = "select usu_codi from sc_wl_usuari where usu_nif=?";

	/** The roles query statement */
	private String rolesQuery = "select ugr_codgru, 'Roles' from sc_wl_usugru where ugr_codusu=?";

	/**
	 * Maps a role name read by the roles query to an extra role name that is added to the same
	 * group; it is null when the option is absent, which turns the extra names off.
	 */
	private Map weblogicRoleMapping;

	/**
	 * Set by login and read through getIdentity by the username and role lookups; it stays null
	 * until a login assigns it.
	 */
	private Principal identity;
	/**
	 * Certificate taken either from the shared state password or from the callback handler; login
	 * also publishes it for later modules when first-pass sharing is on.
	 */
	private X509Certificate credential;

	/**
	 * JBoss call to configure the login module.
	 * 
	 * @param subject
	 *            JAAS Subject
	 * @param callbackHandler
	 *            The CallbackHandle implemetation called to collect the
	 *            userName/password
	 * @param sharedState
	 *            Login module share state information.
	 * @param options
	 *            Configuration options for the login module.
	 */
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map sharedState, Map options) {

		super.initialize(subject, callbackHandler, sharedState, options);

		log.debug("Iniciando SeyconCertLoginModule");

		// The option is split on commas and spaces, so "java:/A, java:/B" gives the two names
		// java:/A and java:/B, tried in that order; without the option only java:/DefaultDS is
		// used.
		String dsJndiName = (String) options.get("dsJndiName");
		this.dsJndiNames = new Vector();
		if (dsJndiName == null)
			this.dsJndiNames.add("java:/DefaultDS");
		else {
			StringTokenizer tokenizer = new StringTokenizer(dsJndiName,", ");
			while (tokenizer.hasMoreTokens()) {
				this.dsJndiNames.add(tokenizer.nextToken());
			}
		}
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

		// The option value must be a Map or absent, because it is cast without a type check.
		this.weblogicRoleMapping = (Map) options.get("weblogic-security-role-assignment");
	}

	/**
	 * Execute the principal query to map the SeyconPrincipal to a database
	 * username.
	 * 
	 * @return the username corresponding to the SeyconPrincipal.
	 */
	protected String getUsername(SeyconPrincipal seyconPrincipal) {
		PreparedStatement ps = null;
		boolean found = false;
		Exception lastException = null;
		Connection conn = null;
		String dsJndiName = "";

		// The loop ends either by returning the first row found or after every data source has
		// been tried; a failing lookup or query moves on to the next name.
		for (Iterator it =this.dsJndiNames.iterator();!found && it.hasNext();) {
			try {
				dsJndiName = (String) it.next(); 
				InitialContext ctx = new InitialContext();
				DataSource ds = (DataSource) ctx.lookup(dsJndiName);
				conn = ds.getConnection();

				String query;
				String value;
				// The intranet user takes precedence over the NIF; when both are null, null is
				// returned without querying, and the finally block still closes the open
				// connection.
				if (seyconPrincipal.getIntranetUser() != null) {
					query = principalsQuery;
					value = seyconPrincipal.getIntranetUser();
				} else if (seyconPrincipal.getNif() != null) {
					query = principalsQueryByNif;
					value = seyconPrincipal.getNif();
				} else
					return null;
				ps = conn.prepareStatement(query);
				ps.setString(1, value);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					// Only the first column of the first row is used; returning here still runs
					// the finally block, which closes the statement and the connection.
					return rs.getString(1);
				}
				rs.close();
			} catch (NamingException ex) {
				super.log.debug("Database lookup failed on " + dsJndiName );
				lastException = ex;
			} catch (SQLException ex) {
				super.log.warn("SQL failure on " + dsJndiName);
				lastException = ex;
			}finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e) {
					}
				}

				if (conn != null) {
					try {
						conn.close();
					} catch (Exception ignore) {
					}
				}
			}
		}
		// Also reached when every query ran but matched no row, in which case lastException may be
		// null.
		super.log.error("Not able to run SQL", lastException);

		return null;
	}

	/**
	 * Map the current identity to its database username.
	 * 
	 * @return the username, or null if the identity is not a SeyconPrincipal.
	 */
	protected String getUsername() {
		Principal principal = getIdentity();

		if (!(principal instanceof SeyconPrincipal)) {
			return null;
		}
		SeyconPrincipal seyconPrincipal = (SeyconPrincipal) principal;

		return this.getUsername(seyconPrincipal);

	}

	/**
	 * Execute the rolesQuery to obtain the roles for the authenticated user.
	 * 
	 * @return Group[] containing the sets of roles
	 */
	protected Group[] getRoleSets() throws LoginException {
		Principal p = getIdentity();
		Connection conn = null;
		HashMap setsMap = new HashMap();
		PreparedStatement ps = null;
		boolean found = false;
		Exception lastException = null;

		// A principal of any other type gets no role groups at all.
		if (!(p instanceof SeyconPrincipal)) {
			if (log.isTraceEnabled())
				log.trace("Principal " + p + " not a SeyconPrincipal");
			return new Group[0];
		}
		SeyconPrincipal seyconPrincipal = (SeyconPrincipal) p;
		String username = this.getUsername();

		if (log.isDebugEnabled())
			log.debug("enter: getRoleSets(Principal=" + seyconPrincipal
					+ "/" + username + ")");

		String dsJndiName = "";
		for (Iterator it =this.dsJndiNames.iterator();!found && it.hasNext();) {
			try {
				dsJndiName = (String) it.next(); 
				InitialContext ctx = new InitialContext();
				DataSource ds = (DataSource) ctx.lookup(dsJndiName);
				conn = ds.getConnection();
				ps = conn.prepareStatement(rolesQuery);
				String value = username;
				ps.setString(1, value);
				ResultSet rs = ps.executeQuery();
				// Set as soon as the query executes, so the first data source that answers ends
				// the loop, even if it returns no rows or fails while rows are being read.
				found = true;
				while (rs.next()) {
					String name = rs.getString(1);
					String groupName = rs.getString(2);
					// The second column names the group; e.g. rows (admin, Roles), (clerk, "") and
					// (x, Other) give a Roles group holding admin and clerk plus an Other group
					// holding x.
					if (groupName == null || groupName.length() == 0) {
						groupName = "Roles";
					}
					// Groups are keyed by name, so every row naming the same group adds to one
					// SimpleGroup.
					Group group = (Group) setsMap.get(groupName);
					if (group == null) {
						group = new SimpleGroup(groupName);
						setsMap.put(groupName, group);
					}
					group.addMember(new SimplePrincipal(name));

					if (weblogicRoleMapping != null
							&& (weblogicRoleMapping.get(name) != null)) {
						group.addMember(new SimplePrincipal((String) weblogicRoleMapping
								.get(name)));
					}
				}

				// The Roles group is created even when no row named it, so the ciutada and entitat
				// roles that depend on the kind of certificate holder always have a place.
				Group rolesGroup = (Group) setsMap.get("Roles");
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
				super.log.debug("Database lookup failed on " + dsJndiName );
				lastException = ex;
			} catch (SQLException ex) {
				super.log.warn("SQL failure on " + dsJndiName);
				lastException = ex;
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e) {
					}
				}

				if (conn != null) {
					try {
						conn.close();
					} catch (Exception ignore) {
					}
				}
			}
		}
		
		// When all sources fail, only an error is logged, and the groups gathered so far (usually
		// none) are returned instead of an exception.
		if (!found) {
			super.log.error("Not able to run SQL", lastException);
		}

		Group[] roleSets = new Group[setsMap.size()];
		setsMap.values().toArray(roleSets);
		return roleSets;
	}

	public boolean login() throws LoginException {
		if (log.isDebugEnabled()) {
			log.debug("enter: login()");
		}

		
		// A true result from the base class means a first-pass login was already made by an
		// earlier module, so the identity comes from shared state rather than from a new
		// certificate check.
		if (super.login()) {
			Object username = sharedState
					.get("javax.security.auth.login.name");
			// An earlier instance of this module stores only the name String under this key, so
			// that case falls through and rebuilds the principal from the shared certificate.
			if (username instanceof SeyconPrincipal) {
				this.identity = (Principal) username;
			} else {
				Object password = sharedState
						.get("javax.security.auth.login.password");
					if (password instanceof X509Certificate) {
					X509Certificate credential = (X509Certificate) password;
					try {
						this.identity = new SeyconPrincipal(credential);
					} catch (Exception e) {
						log
								.debug("unable to generate principal from "
										+ password);
						return false;
					}
				} else {
					log.debug("javax.security.auth.login.password is not X509Certificate");
					super.loginOk = false;
					return false;
				}
			}
			// A null password is accepted here and leaves credential unchanged, while any non-null
			// value other than a certificate rejects the login.
			Object password = sharedState
					.get("javax.security.auth.login.password");
			if (password instanceof X509Certificate) {
				this.credential = (X509Certificate) password;
			} else if (password!=null) {
				log.debug("javax.security.auth.login.password is not X509Certificate");
				super.loginOk = false;
				return false;
			}
			
			return true;
		}
		
		// The full login path starts here: loginOk stays false until every check below passes.
		super.loginOk = false;
		this.credential = this.getCertificate();
		if (credential == null) {
			// With no certificate, the base class's configured unauthenticated identity is used,
			// and if that is also null the credential check below runs on null and fails.
			identity = unauthenticatedIdentity;
			super.log.trace("Authenticating as unauthenticatedIdentity="
					+ identity);
		}
		// validate the credential presented by the user
		// If invalid, a FailedLoginException is thrown
		if (identity == null) {
			// A null result becomes a FailedLoginException, so an expired or unparseable
			// certificate aborts the login instead of returning false.
			identity = this.validateCredential(credential);
			if (identity == null) {
				super.log.debug("Bad credential:" + credential);
				throw new FailedLoginException(
						"Supplied Credential is not valid " + credential);
			}
		}

		// If we are using shared state, add the received
		// username/credential too.
		if (getUseFirstPass() == true) {
			// Only the name String is shared, together with the certificate, for the modules that
			// follow in the stack.
			sharedState.put("javax.security.auth.login.name", identity
					.getName());
			sharedState.put("javax.security.auth.login.password", credential);
		}

		// Authentication has succeeded
		super.loginOk = true;
		super.log.trace("User '" + identity + "' authenticated, loginOk="
				+ loginOk);

		
		if (log.isDebugEnabled()) {
			log.debug("exit: login()");
		}
		return true;

	}

	/**
	 * Checks the certificate's validity period against the current time and then builds the
	 * principal from it; any failure, including a null certificate, yields null.
	 */
	protected Principal validateCredential(X509Certificate cert) {
	
		if (log.isDebugEnabled()) {
			log.debug("enter: validateCredentail("
					+ (cert == null ? null : cert.getSubjectDN().getName()) + ")");
		}

		boolean isValid = false;
		if (cert != null){
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				log.warn("Certificate expired for "+cert.getSubjectDN().getName());
				return null;
			} catch (CertificateNotYetValidException e) {
				log.warn("Certificate not valid for "+cert.getSubjectDN().getName());
				return null;
			}
			try {
				return new SeyconPrincipal(cert);
			} catch (Exception e) {
				log.debug("unable to generate principal from "+cert);
				return null;
			}
		} 
		log.warn("Domain or Credential is null. Unable to validate the certificate.");
		return null;
	}
	
	/**
	 * Overrides the base class accessor, which is what lets getRoleSets and getUsername see the
	 * principal set by login.
	 */
	protected Principal getIdentity() {
		return identity;
	}
	
	/**
	 * Asks the callback handler for a credential through a single ObjectCallback; the value must
	 * be an X509CertificateChain, and only its first certificate is taken as the user's.
	 */
	protected X509Certificate getCertificate() throws LoginException {
		if (log.isDebugEnabled()) {
			log.debug("enter: getAliasAndCert()");
		}

		if (callbackHandler == null) {
			throw new LoginException(
					"Error: no CallbackHandler available to collect authentication information");
		}

		ObjectCallback oc = new ObjectCallback("Certificate: ");
		Callback callbacks[] = { oc };

		String alias = null;
		X509Certificate cert = null;
		try {
			callbackHandler.handle(callbacks);

			// Any other credential type, or none at all, is turned into a LoginException rather
			// than a null result.
			Object container = oc.getCredential();
			if (container != null
					&& container instanceof X509CertificateChain) {
				X509CertificateChain certChain = (X509CertificateChain) container;
				cert = certChain.getCerts()[0];
			} else {
				String msg = "Don't know how to obtain X509Certificate from: "
						+ (container == null ? null : container.getClass());
				throw new LoginException(msg);
			}

		} catch (IOException e) {
			// Handler failures are rethrown as LoginException, so callers see one exception type
			// for every way of failing to obtain the certificate.
			log.debug("Failed to invoke callback", e);
			throw new LoginException("Failed to invoke callback: "
					+ e.toString());
		} catch (UnsupportedCallbackException uce) {
			throw new LoginException("CallbackHandler does not support: "
					+ uce.getCallback());
		}

		if (log.isDebugEnabled()) {
			log.debug("exit: getCertificate()");
		}

		return cert;
	}

}
