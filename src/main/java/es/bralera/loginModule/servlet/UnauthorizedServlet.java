/*
 * Handles every HTTP method for requests that were refused access. It looks up the SeyconRealm
 * service in the JBoss MBean server through a typed proxy. Users in the SEYCON_CHANGE_PASSWORD
 * role are sent to the identity management URL, or get the change-password page when no URL is
 * set. Everyone else gets the unauthorized page.
 */
package es.bralera.loginModule.servlet;

import es.bralera.loginModule.auth.HtmlGenerator;
import es.bralera.loginModule.jmx.SeyconRealmServerMBean;

import java.io.IOException;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanServerLocator;

public class UnauthorizedServlet extends HttpServlet {

    private static final long serialVersionUID = 5219712645359803191L;

    @Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try
		{
			MBeanServer mbeanServer = MBeanServerLocator.locateJBoss();
			ObjectInstance obj = mbeanServer.getObjectInstance(
					new ObjectName ("jboss.security","service","SeyconRealm"));

			SeyconRealmServerMBean mbean =  (SeyconRealmServerMBean)MBeanProxy.get ( SeyconRealmServerMBean.class, obj.getObjectName() ,  mbeanServer);

			String identityManagementModuleUrl = mbean.getIdentityManagementModuleUrl();
			
			if (request.isUserInRole("SEYCON_CHANGE_PASSWORD"))
			{
				// Both a null and an empty URL fall back to the local change-password page.
				if (identityManagementModuleUrl == null || "".equals(identityManagementModuleUrl))
					new HtmlGenerator().generatePage( getServletContext(), request, response, "changepassword.html");
				else
					response.sendRedirect(identityManagementModuleUrl);
			}
			else
			{
				new HtmlGenerator().generatePage( getServletContext(), request, response, "unauthorized.html");
			}
		}
		catch (Exception e) {
			// The trace is printed before wrapping, so the failure is also logged on this server.
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

}
