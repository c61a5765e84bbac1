package es.bralera.loginModule.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.acl.Group;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jboss.logging.Logger;
import org.jboss.security.SimpleGroup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

    /**
     * Login module that takes the roles from SeyconLoginModule and renames them using the
     * security-role-assignment entries of WEB-INF/weblogic.xml, when that file exists.
     */
    public class WeblogicLoginModule extends SeyconLoginModule {
    	
    private Map roleMapping;
    
	/**
	* Initialize this module with configuration attributes from the standard
	* JAAS configuration file
	*
	* @param subject the subject for this login session.
	* @param callbackHandler the callback handler for requesting
	*    user information.
	* @param sharedState state shared with other configured modules.
	* @param options options for this module.
	*/

    public void initialize(Subject subject,
                            CallbackHandler callbackHandler,
                            Map sharedState,
                            Map options) {
		super.initialize(subject, callbackHandler, sharedState, options);
    }
    
  /**
   * Return the URL of the resource by the given name, looked up through
   * the context class loader.
   *
   * @param name
   * @return
   */
  protected URL getWeblogicURL(final String name)
  {
    // The lookup goes through the context class loader, so the path resolves against the deployed
    // application; null means the file was not found.
    ClassLoader tcl = Thread.currentThread().getContextClassLoader();
    return tcl.getResource(name);
  }

	/**
	 * Get roles for this user. This is intended to be subclassed. The default
	 * version assumes simple file-based authentication and requires no other
	 * information.
	 * 
	 * @return a list of roles.
	 * @throws LoginException
	 *             if role lookup fails.
	 */
  protected Group[] getRoleSets() throws LoginException {
    Group[] seyconRoles = super.getRoleSets();

	java.net.URL weblogicURL = getWeblogicURL("WEB-INF/weblogic.xml");
	log.debug("weblogic URL = "+weblogicURL);
	// Without weblogic.xml the roles are returned unchanged.
	if (weblogicURL == null) return seyconRoles;

    try {
    	Document doc = loadURL(weblogicURL);
    	Element root = doc.getDocumentElement();
    	log.debug("Got weblogic root = "+root.getNodeName());
        // Cmpare roles to weblogic role names
    	NodeList sras = root.getElementsByTagName("security-role-assignment");
    	log.debug("Got "+sras.getLength()+" security-role-assignments");
    	for (int n=0;n<sras.getLength();n++){
    		Element sra = (Element)sras.item(n);
    		NodeList roles = sra.getElementsByTagName("role-name");
    		NodeList principals = sra.getElementsByTagName("principal-name");
	        // Only an assignment with exactly one role-name and one principal-name is applied; any
	        // other shape is skipped. getElementsByTagName matches descendants at any depth.
	        if (roles != null && roles.getLength() == 1 &&
		            		principals != null && principals.getLength() == 1) {
			    String role = roles.item(0).getTextContent();
			    String principal = principals.item(0).getTextContent();
			  	//si el rol existeix a seyconRoles el canviam
			  	log.debug("looking for "+principal+" = "+role);
			  	// Every group named like the principal-name is replaced in place by an empty group
			  	// named like the role-name. For example, "admin" with role-name "Administrador"
			  	// becomes "Administrador". A later assignment matches the new name, so renames can
			  	// chain.
			  	for (int i = 0; i < seyconRoles.length; i++) {
			  		if (seyconRoles[i].getName().equals(principal)) {
					    log.debug("change "+principal+" for "+role);
				        seyconRoles[i]= new SimpleGroup(role);
				  	}
			  	}
			}
        }
	} catch (Exception e) {
	  // Read or parse errors are only logged; any groups already renamed stay renamed.
	  log.debug("Error leyendo weblogic.xml: "+e.toString());
	}
	
	return seyconRoles;
  }

  private Document loadURL(URL configURL) throws  java.io.IOException, ParserConfigurationException, SAXException{
    InputStream is = configURL.openStream();
    if (is == null)
    {
      throw new IOException("Failed to obtain InputStream from url: " + configURL);
    }
    // Get the factory
    /** A privileged action used to load the DocumentBuilderFactory class
     *  if a security manager is in place
     */
    PrivilegedAction action = new PrivilegedAction(){
      public Object run()
      {
        return DocumentBuilderFactory.newInstance();
      }
    };
    DocumentBuilderFactory docBuilderFactory = null;
    try
    {
        // doPrivileged lets the factory lookup run when a security manager restricts the calling
        // code.
        docBuilderFactory = (DocumentBuilderFactory) AccessController.doPrivileged(action);
    }
    catch (FactoryConfigurationError e)
    {
      throw e;
    }
    // Validation is off, so a DTD declared in the file is not enforced.
    docBuilderFactory.setValidating(false);
    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    // External entities and DTDs are never fetched
    docBuilder.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId)
      {
        return new InputSource(new StringReader(""));
      }
    });
    try
    {
      return docBuilder.parse(is);
    }
    finally
    {
      // The stream is closed whether parsing succeeds or throws.
      is.close();
    }
  }
  
  
  private static class LocalResolver implements EntityResolver
  {
    private static final String LOGIN_CONFIG_PUBLIC_ID = "-//JBoss//DTD JBOSS Security Config 3.0//EN";
    private static final String LOGIN_CONFIG_DTD_NAME = "/org/jboss/metadata/security_config.dtd";
    private Logger log;

    LocalResolver(Logger log) {
        this.log = log;
    }
    
    /**
     * Returning null leaves entity resolution to the parser's default behaviour.
     */
    public InputSource resolveEntity(String publicId, String systemId)
    {
      return null;
    }
  }


}
