/*
 * Renames the role groups built by the parent database lookup according to the
 * security-role-assignment entries of a WEB-INF/weblogic.xml descriptor, found through the thread
 * context class loader. getRoleSets takes the parent's groups first. It then parses the descriptor
 * with external entity loading switched off and replaces matching groups in the same array. When
 * the descriptor is absent or fails to load, the parent's groups are returned unchanged.
 */
package es.bralera.loginModule.auth;

import java.io.IOException;
import java.io.InputStream;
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
 * Clase que extiende SeyconLoginModule y añade soporte para los
 * descriptores de weblogic, cambiando los role-name según los
 * security-role-assignment de WEB-INF/weblogic.xml
 */


public class WeblogicLoginModule extends SeyconLoginModule {
   private Map roleMapping;

   public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) 
   {
      super.initialize(subject, callbackHandler, sharedState, options);

  }
   
   /**
    * Resolved against the calling thread's context class loader, so which descriptor is found
    * depends on the application that triggers the login; null when no such resource exists.
    */
   protected URL getWeblogicURL(String resourceName) {
       ClassLoader tcl = Thread.currentThread().getContextClassLoader();
       return tcl.getResource(resourceName);
   }
   
    protected Group[] getRoleSets() throws LoginException {
        Group[] seyconRoles = super.getRoleSets();
        // Buscamos el fichero de weblogic para el role-assignment
        URL weblogicURL = getWeblogicURL("WEB-INF/weblogic.xml"); 
        log.debug("weblogic URL = " + weblogicURL);
        if(weblogicURL == null) {
            return seyconRoles;
        }
        try {
            Document doc = loadURL(weblogicURL);
            Element root = doc.getDocumentElement();
            log.debug("Got weblogic root = " + root.getNodeName());
            NodeList sras = root.getElementsByTagName("security-role-assignment");
            log.debug("Got " + sras.getLength() + " security-role-assignments");
            for (int n = 0; n < sras.getLength(); n++) {
                Element sra = (Element) sras.item(n);
                NodeList roles = sra.getElementsByTagName("role-name");
                NodeList principals = sra.getElementsByTagName("principal-name");
                // Only assignments with exactly one role-name and one principal-name count. The
                // principal-name is matched against group names, not role names: with role-name
                // admin and principal-name Roles, the parent's Roles group is replaced by a new,
                // empty SimpleGroup named admin.
                if (roles != null && roles.getLength() == 1 && principals != null && principals.getLength() == 1) {
                    String role = roles.item(0).getTextContent();
                    String principal = principals.item(0).getTextContent();
                    log.debug("looking for " + principal + " = " + role);
                    for (int i = 0; i < seyconRoles.length; i++) {
                        if (seyconRoles[i].getName().equals(principal)) {
                            log.debug("change " + principal + " for " + role);
                            seyconRoles[i] = new SimpleGroup(role);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or lookup error is only logged at debug level, and the groups are returned
            // as they stand at that point.
            log.debug("Error leyendo weblogic.xml: " + e.toString());
        }
        return seyconRoles;
        
    }

    private static class LocalResolver implements EntityResolver
    {
        private static final String LOGIN_CONFIG_PUBLIC_ID =
            "-//JBoss//DTD JBOSS Security Config 3.0//EN";
        private static final String LOGIN_CONFIG_DTD_NAME =
            "/org/jboss/metadata/security_config.dtd";
        private Logger log;

        LocalResolver(Logger logger)
        {
            this.log = logger;
        }

        /**
         * Returning null tells the parser to open the entity through its system id in the usual
         * way.
         */
        public InputSource resolveEntity(String publicId, String systemId)
        {
            return null;
        }
    }


    private Document loadURL(URL configURL) throws IOException,
                                          ParserConfigurationException,
                                          SAXException
    {
        InputStream is = configURL.openStream();
        if( is == null )
            throw new IOException("Failed to obtain InputStream from url: " + configURL);
        PrivilegedAction action = new PrivilegedAction()
        {
           public Object run()
              throws FactoryConfigurationError
           {
              return DocumentBuilderFactory.newInstance();
           }
        };
        DocumentBuilderFactory docBuilderFactory = null;
        try  {
            docBuilderFactory = (DocumentBuilderFactory) AccessController.doPrivileged(action);
        } catch (FactoryConfigurationError e)  {
             throw e;
        }

        // Each entity feature is switched off before the builder is created; setFeature throws
        // ParserConfigurationException when the parser does not support one of these names, and
        // getRoleSets catches it and returns the parent's groups.
        docBuilderFactory.setValidating(false);
        // No resolver entidades externas del documento
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        try {
            // The stream is closed whether or not parsing succeeds.
            return docBuilder.parse(is);
        } finally {
            is.close();
        }
    }
}
