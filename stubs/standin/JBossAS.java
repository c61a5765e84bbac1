/*
 * Stand-in for JBoss AS 4.2, the host that loads this program and is not served here. It does
 * JBoss's part with served pieces only: JNP naming in the VM, the user database (H2) bound as a
 * DataSource, the JAAS login configuration, the MBeanServer of domain "jboss" with the SeyconRealm
 * service, and the session home exported over RMI and bound under the service's Bean name.
 */
package standin;

import es.bralera.loginModule.auth.SeyconLoginModule;
import es.bralera.loginModule.ejb.SesionEJBHomeImpl;
import es.bralera.loginModule.ejb.interfaces.SesionEJBHome;
import es.bralera.loginModule.jmx.SeyconRealmServer;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;

public class JBossAS {

    public static final String SCHEMA = "/es/bralera/loginModule/auth/schema.sql";

    private static boolean namingStarted = false;
    private static SeyconRealmServer realm;
    private static SesionEJBHomeImpl home;
    private static final Map<String, AppConfigurationEntry[]> loginConfig =
            new HashMap<String, AppConfigurationEntry[]>();

    /** JNP naming inside this VM, reached through new InitialContext(). */
    public static synchronized void startNaming() throws Exception {
        if (namingStarted)
            return;
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
        NamingContext.setLocal(new NamingServer());
        namingStarted = true;
    }

    /** An H2 database with the program's schema, bound in naming under jndiName. */
    public static DataSource createDatabase(String jndiName, String name) throws Exception {
        startNaming();
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        runScript(ds, JBossAS.class.getResourceAsStream(SCHEMA));
        new InitialContext().rebind(jndiName, ds);
        return ds;
    }

    public static void runScript(DataSource ds, InputStream sql) throws Exception {
        Connection c = ds.getConnection();
        try {
            Reader reader = new InputStreamReader(sql, "UTF-8");
            RunScript.execute(c, reader);
            reader.close();
        } finally {
            c.close();
        }
    }

    /** One JAAS entry, as an application-policy of JBoss's login-config.xml. */
    public static synchronized void addLoginModule(String name, String className, Map<String, ?> options) {
        loginConfig.put(name, new AppConfigurationEntry[] { new AppConfigurationEntry(className,
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) });
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String entry) {
                synchronized (JBossAS.class) {
                    return loginConfig.get(entry);
                }
            }

            public void refresh() {
            }
        });
    }

    /**
     * Deploys the SeyconRealm service and the session home, once per VM. Settings (all optional):
     * jboss.server.home.dir, rmi.port, ds.jndi, ds.name, realm.&lt;attribute&gt; for RealmName, Bean,
     * PrivateKeyFile, PublicKeyFile, CreateNewKey, Duration, Domain, TrustedProxies (comma list),
     * IdentityManagementModuleUrl, X509AuthUrl, ServerNameUrl; domain.&lt;name&gt; for its data
     * sources; login.&lt;option&gt; for the login module's options.
     */
    public static synchronized SeyconRealmServer startRealm(Properties settings) throws Exception {
        if (realm != null)
            return realm;
        File homeDir = new File(settings.getProperty("jboss.server.home.dir", "target/jboss")).getAbsoluteFile();
        homeDir.mkdirs();
        System.setProperty("jboss.server.home.dir", homeDir.getPath());
        String ds = settings.getProperty("ds.jndi", "java:/SeyconDS");
        createDatabase(ds, settings.getProperty("ds.name", "seycon"));
        String realmName = settings.getProperty("realm.RealmName", "seycon");

        Map<String, Object> options = new HashMap<String, Object>();
        options.put("dsJndiName", ds);
        Properties domains = new Properties();
        domains.setProperty(realmName, ds);
        for (Iterator<String> it = settings.stringPropertyNames().iterator(); it.hasNext();) {
            String key = it.next();
            if (key.startsWith("login."))
                options.put(key.substring(6), settings.getProperty(key));
            else if (key.startsWith("domain."))
                domains.setProperty(key.substring(7), settings.getProperty(key));
        }
        addLoginModule(realmName, SeyconLoginModule.class.getName(), options);

        SeyconRealmServer r = new SeyconRealmServer();
        r.setRealmName(realmName);
        r.setBean(settings.getProperty("realm.Bean", SesionEJBHome.JNDI_NAME));
        r.setPrivateKeyFile(settings.getProperty("realm.PrivateKeyFile", homeDir + "/seycon.key"));
        r.setPublicKeyFile(settings.getProperty("realm.PublicKeyFile", homeDir + "/seycon.pub"));
        r.setCreateNewKey(Boolean.parseBoolean(settings.getProperty("realm.CreateNewKey", "true")));
        r.setDuration(Long.parseLong(settings.getProperty("realm.Duration", "1800")));
        r.setDomain(settings.getProperty("realm.Domain"));
        String proxies = settings.getProperty("realm.TrustedProxies");
        if (proxies != null)
            r.setTrustedProxies(proxies.split(","));
        r.setDomains(domains);
        r.setIdentityManagementModuleUrl(settings.getProperty("realm.IdentityManagementModuleUrl"));
        r.setX509AuthUrl(settings.getProperty("realm.X509AuthUrl"));
        r.setServerNameUrl(settings.getProperty("realm.ServerNameUrl"));

        MBeanServer server = MBeanServerFactory.createMBeanServer("jboss");
        server.registerMBean(r, new ObjectName("jboss.security", "service", "SeyconRealm"));
        // JBoss's ServiceController drives the service's create and start
        r.jbossInternalLifecycle("create");
        r.jbossInternalLifecycle("start");

        home = new SesionEJBHomeImpl(Integer.parseInt(settings.getProperty("rmi.port", "0")));
        new InitialContext().rebind(r.getBean(), home.getStub());
        realm = r;
        return r;
    }
}
