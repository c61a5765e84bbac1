/*
 * Stand-in for JBoss AS 4.2, the host that loads this program and is not served here. It does
 * JBoss's part with served pieces only: JNP naming in the VM, the user database (H2) bound as a
 * DataSource, the JAAS login configuration, the MBeanServer of domain "jboss" with the SeyconRealm
 * service, and the session home exported over RMI and bound under the service's Bean name; JNP
 * naming for remote clients, JBoss's local invoker, and embedded Tomcat 6 with the program's valves,
 * realm and servlets. Its main method is the program's start.
 */
package standin;

import es.bralera.loginModule.auth.SeyconLoginModule;
import es.bralera.loginModule.ejb.SesionEJBHomeImpl;
import es.bralera.loginModule.ejb.interfaces.SesionEJBHome;
import es.bralera.loginModule.jmx.SeyconRealmServer;

import es.bralera.loginModule.auth.ClientIPValve;
import es.bralera.loginModule.auth.FormResourcesValve;
import es.bralera.loginModule.auth.SeyconBasicAuthenticator;
import es.bralera.loginModule.auth.SeyconRealm;
import es.bralera.loginModule.auth.cert.SeyconClientCertAuthenticator;
import es.bralera.loginModule.servlet.SeyconSessionServlet;
import es.bralera.loginModule.servlet.UnauthorizedServlet;

import java.io.File;
import java.io.FileInputStream;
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

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Valve;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.ErrorPage;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.deploy.SecurityCollection;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.startup.Embedded;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.jboss.invocation.local.LocalInvoker;
import org.jboss.mx.util.MBeanServerLocator;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

public class JBossAS {

    public static final String SCHEMA = "/es/bralera/loginModule/auth/schema.sql";

    private static NamingBeanImpl naming;
    private static Embedded web;
    private static Host webHost;
    private static SeyconRealmServer realm;
    // Held here so that the exported home, known to naming only by its stub, stays exported
    private static SesionEJBHomeImpl home;
    private static final Map<String, AppConfigurationEntry[]> loginConfig =
            new HashMap<String, AppConfigurationEntry[]>();

    /** JNP naming inside this VM, reached through new InitialContext(). */
    public static synchronized void startNaming() throws Exception {
        if (naming != null)
            return;
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
        naming = new NamingBeanImpl();
        naming.start();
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
        if (loginConfig.isEmpty())
            installLoginConfig();
        // Each name holds one REQUIRED module and replaces any earlier entry of that name; JBoss's
        // login-config.xml allows several modules per policy, each with its own flag.
        loginConfig.put(name, new AppConfigurationEntry[] { new AppConfigurationEntry(className,
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) });
    }

    /** The JAAS configuration of this VM, read from the entries that addLoginModule adds. */
    private static void installLoginConfig() {
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String entry) {
                synchronized (JBossAS.class) {
                    // An unknown name gives null here, whereas JBoss falls back to the policy
                    // named other.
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

    /**
     * Starts the whole host: the realm, JNP naming on jnp.port, the local invoker and Tomcat on
     * http.port, all bound to bind.address.
     */
    public static synchronized Embedded start(Properties settings) throws Exception {
        if (web != null)
            return web;
        String address = settings.getProperty("bind.address", "localhost");
        if (System.getProperty("java.rmi.server.hostname") == null)
            System.setProperty("java.rmi.server.hostname", address);
        SeyconRealmServer r = startRealm(settings);

        Main jnp = new Main();
        jnp.setNamingInfo(naming);
        jnp.setBindAddress(address);
        jnp.setPort(Integer.parseInt(settings.getProperty("jnp.port", "1099")));
        jnp.setRmiBindAddress(address);
        jnp.setRmiPort(Integer.parseInt(settings.getProperty("jnp.rmi.port", "1098")));
        jnp.start();

        LocalInvoker invoker = new LocalInvoker();
        MBeanServerLocator.locateJBoss().registerMBean(invoker, new ObjectName("jboss:service=invoker,type=local"));
        invoker.jbossInternalLifecycle("create");

        // Cookie names and values such as es.bralera.loginModule/seycon = id:key, as JBoss's Tomcat took them
        System.setProperty("org.apache.tomcat.util.http.ServerCookie.ALLOW_HTTP_SEPARATORS_IN_V0", "true");
        File base = new File(System.getProperty("jboss.server.home.dir"), "web");
        Embedded embedded = new Embedded();
        // Naming is JBoss's (JNP), not Tomcat's own
        embedded.setUseNaming(false);
        embedded.setCatalinaHome(base.getPath());
        Engine engine = embedded.createEngine();
        engine.setName("jboss.web");
        engine.setDefaultHost("localhost");
        Host host = embedded.createHost("localhost", new File(base, "webapps").getPath());
        engine.addChild(host);
        webHost = host;
        host.addChild(context(embedded, base, "", new SeyconBasicAuthenticator(), "BASIC", r.getRealmName()));
        host.addChild(context(embedded, base, "/cert", new SeyconClientCertAuthenticator(), "CLIENT-CERT", r.getRealmName()));
        embedded.addEngine(engine);
        embedded.addConnector(embedded.createConnector(address,
                Integer.parseInt(settings.getProperty("http.port", "8080")), false));
        embedded.start();
        web = embedded;
        return embedded;
    }

    /** Tomcat's host, where more applications are deployed. */
    public static Host getHost() {
        return webHost;
    }

    /**
     * A web context: ClientIPValve and FormResourcesValve ahead of the authenticator, the session
     * realm, an example page at /protegit/* (role usuaris) and /admin/* (role gestor),
     * UnauthorizedServlet at /unauthorized and as the 403 page, SeyconSessionServlet at /session/*.
     */
    private static StandardContext context(Embedded embedded, File base, String path, Valve authenticator,
            String method, String realmName) {
        File docBase = new File(base, "context" + path.replace('/', '-'));
        docBase.mkdirs();
        StandardContext ctx = (StandardContext) embedded.createContext(path, docBase.getAbsolutePath());
        ctx.setRealm(new SeyconRealm());
        ctx.addValve(new ClientIPValve());
        ctx.addValve(new FormResourcesValve());
        ctx.addValve(authenticator);
        LoginConfig login = new LoginConfig();
        login.setAuthMethod(method);
        login.setRealmName(realmName);
        ctx.setLoginConfig(login);
        String[] mime = { "css", "text/css", "html", "text/html", "js", "application/javascript",
                "png", "image/png", "gif", "image/gif", "jpg", "image/jpeg" };
        for (int i = 0; i < mime.length; i += 2)
            ctx.addMimeMapping(mime[i], mime[i + 1]);
        servlet(ctx, "pagina", PaginaEjemplo.class, "/protegit/*");
        ctx.addServletMapping("/admin/*", "pagina");
        constraint(ctx, "/protegit/*", "usuaris");
        constraint(ctx, "/admin/*", "gestor");
        servlet(ctx, "unauthorized", UnauthorizedServlet.class, "/unauthorized");
        ErrorPage forbidden = new ErrorPage();
        forbidden.setErrorCode(403);
        forbidden.setLocation("/unauthorized");
        ctx.addErrorPage(forbidden);
        servlet(ctx, "session", SeyconSessionServlet.class, "/session/*");
        return ctx;
    }

    private static void servlet(StandardContext ctx, String name, Class<?> servletClass, String pattern) {
        Wrapper wrapper = ctx.createWrapper();
        wrapper.setName(name);
        wrapper.setServletClass(servletClass.getName());
        ctx.addChild(wrapper);
        ctx.addServletMapping(pattern, name);
    }

    private static void constraint(StandardContext ctx, String pattern, String role) {
        SecurityCollection collection = new SecurityCollection();
        collection.addPattern(pattern);
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addCollection(collection);
        constraint.addAuthRole(role);
        ctx.addConstraint(constraint);
        ctx.addSecurityRole(role);
    }

    /**
     * The start: java standin.JBossAS &lt;settings file&gt; [&lt;users SQL file&gt;].
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        InputStream in = new FileInputStream(args[0]);
        settings.load(in);
        in.close();
        start(settings);
        if (args.length > 1)
            runScript((DataSource) new InitialContext().lookup(settings.getProperty("ds.jndi", "java:/SeyconDS")),
                    new FileInputStream(args[1]));
        String address = settings.getProperty("bind.address", "localhost");
        System.out.println("JBoss stand-in started: http://" + address + ":" + settings.getProperty("http.port")
                + "/ and /cert, naming jnp://" + address + ":" + settings.getProperty("jnp.port"));
        Thread.currentThread().join();
    }
}
