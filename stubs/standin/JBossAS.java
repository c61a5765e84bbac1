/*
 * Stand-in for JBoss AS 4.2, the host that loads this program and is not served here. It does
 * JBoss's part with served pieces only: JNP naming in the VM, the user database (H2) bound as a
 * DataSource, and the JAAS login configuration.
 */
package standin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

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
}
