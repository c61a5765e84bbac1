/*
 * Extends the JBoss invoker interceptor so that the local-call optimization is used only on JBoss
 * 3.2.8 or later. A static block runs once at class load. It reads org/jboss/version.properties
 * through the org.jboss.Version class and sets isLocalAllowed. isLocal returns false unless that
 * flag is set, and otherwise defers to the superclass.
 */
package es.bralera.loginModule.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jboss.invocation.Invocation;

public class InvokerInterceptor extends org.jboss.invocation.InvokerInterceptor
{
    private static final long serialVersionUID = 2548120545997920357L;

    /**
     * Stays false when the version class or the properties file cannot be found or read, which
     * turns local calls off.
     */
    private static boolean isLocalAllowed = false;

    static
    {
        Properties props = new Properties();
        InputStream in;

        try
        {
            Class cl = Class.forName("org.jboss.Version");
            in = cl.getResourceAsStream("/org/jboss/version.properties");

            if(in != null)
            {
                props.load(in);
                in.close();
                Integer major = new Integer(props.getProperty("version.major"));
                Integer minor = new Integer(props.getProperty("version.minor"));
                // With the comparison below, 3.2.8 and 4.0.0 enable local calls, while 3.2.7 does
                // not.
                Integer revision = new Integer(props
                                               .getProperty("version.revision"));

                // Local optimization is only allowed from JBoss 3.2.8 on
                if((major.intValue() > 3) || (major.intValue() == 3 && (minor.intValue() > 2 || (minor.intValue() == 2 && (revision
                                                                                                                           .intValue() > 7)))))
                    isLocalAllowed = true;
                else
                    isLocalAllowed = false;
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public boolean isLocal(Invocation invocation)
    {
        if(!isLocalAllowed)
            return false;
        return super.isLocal(invocation);
    }
}
