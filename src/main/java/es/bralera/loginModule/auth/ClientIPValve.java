/*
 * Tracks, for each request, the chain of addresses it passed through, so code later on the same
 * thread can ask for the client address without the request object. invoke parses the route and
 * pushes it on a thread-local stack. It then runs the rest of the pipeline and pops the route in a
 * finally block, so nested pushRoute calls on one thread stack up and unwind in order. The static
 * getters read only the top entry, a three-element array of client, untrusted part and trusted
 * part.
 */
package es.bralera.loginModule.auth;

import es.bralera.loginModule.jmx.SeyconRealmClientMBean;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Stack;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.jboss.logging.Logger;
import org.jboss.mx.util.JMXInvocationHandler;
import org.jboss.mx.util.MBeanProxyCreationException;
import org.jboss.mx.util.MBeanServerLocator;

public class ClientIPValve extends ValveBase {
	Logger logger = Logger.getLogger(ClientIPValve.class);
	/**
	 * Holds one stack per thread, created lazily by push. A pushRoute without a matching pop
	 * leaves its entry behind on a pooled thread.
	 */
	static ThreadLocal<Stack<String[]>> clientIpStack = new ThreadLocal<Stack<String[]>>();

	private static SeyconRealmClientMBean mbean;

	/**
	 * Builds a JMX proxy to the jboss.security SeyconRealm service on first use and caches it in
	 * the static field for every instance. Lookup failures surface as the declared exceptions.
	 */
	private static SeyconRealmClientMBean getMBean() throws InstanceNotFoundException, MalformedObjectNameException,
			MBeanProxyCreationException {

		if(mbean == null){
			MBeanServer mbeanServer = MBeanServerLocator.locateJBoss();
			ObjectInstance obj = mbeanServer.getObjectInstance(new ObjectName("jboss.security", "service", "SeyconRealm"));
			mbean = (SeyconRealmClientMBean) Proxy.newProxyInstance(
		        		SeyconRealmClientMBean.class.getClassLoader(),
		        		new Class[] {SeyconRealmClientMBean.class},
		        		new JMXInvocationHandler(mbeanServer, obj.getObjectName()));
		}
		return mbean;
	}

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {
		HttpServletRequest req = request.getRequest();
		String[] route = pushRoute(req);
		// The pop sits in finally, so an exception from a later valve still removes this request's
		// route.
		try {
			getNext().invoke(request, response);
		} finally {
			pop();
			logger.trace("Pop [" + route[0] + "] [" + route[1] + "] [" + route[2] + "]");
		}
	}

	public String[] pushRoute(HttpServletRequest request) throws ServletException, IOException {
		String clientIP = request.getRemoteAddr();
		String forwardedFor = request.getHeader("x-forwarded-for");
		// The header goes before the socket address, giving a comma-separated list from the
		// farthest hop to the nearest.
		if (forwardedFor != null)
			clientIP = forwardedFor + ", " + clientIP;

		String[] route;
		try {
			route = parseRoute(clientIP);
		} catch (InstanceNotFoundException e) {
			throw new ServletException(e);
		} catch (MalformedObjectNameException e) {
			throw new ServletException(e);
		} catch (MBeanProxyCreationException e) {
			throw new ServletException(e);
		}
		logger.trace("Push [" + route[0] + "] [" + route[1] + "] [" + route[2] + "]");
		push(route);
		return route;
	}

	public void popRoute() {
		pop();
	}

	private String[] parseRoute(String route) throws InstanceNotFoundException, MalformedObjectNameException,
			MBeanProxyCreationException {
		String trusted = null;
		String untrusted = null;
		String client = null;
		String current = null;
		boolean isTrusted = true;

		String[] tokens = route.split("[ ,]+");
		String[] trustedProxies = getMBean().getTrustedProxies();
		// With no list, every address counts as untrusted, so the client is the socket address.
		if (trustedProxies == null)
			isTrusted = false;

		for (int i = tokens.length - 1; i >= 0; i--) {
			current = tokens[i];
			if (isTrusted) {
				boolean found = false;
				for (int j = 0; (!found) && (j < trustedProxies.length); j++) {
					if (current.equals(trustedProxies[j])) {
						if (trusted == null)
							trusted = current;
						else
							trusted = current + ", " + trusted;
						found = true;
					}
				}
				// Once cleared, isTrusted never turns true again, so a listed address further back
				// still lands in the untrusted part.
				if (!found)
					isTrusted = false;
			}
			if (!isTrusted) {
				if (untrusted == null) {
					client = current;
					untrusted = client;
				} else {
					untrusted = current + ", " + untrusted;
				}
			}
		}

		return new String[] { client, untrusted, trusted };

	}

	private void push(String[] route) {
		Stack<String[]> stack = clientIpStack.get();
		if (stack == null) {
			stack = new Stack<String[]>();
			clientIpStack.set(stack);
		}
		stack.push(route);
	}

	private String[] pop() {
		Stack<String[]> stack = clientIpStack.get();
		if (stack != null) {
			return stack.pop();
		}
		return null;
	}

	/**
	 * Returns null only when this thread never pushed. Stack.peek on an existing but empty stack
	 * throws EmptyStackException.
	 */
	private static String[] peek() {
		Stack<String[]> stack = clientIpStack.get();
		if (stack != null) {
			return stack.peek();
		}
		return null;
	}

	public static String getClientIP() {
		String[] route = peek();
		if (route == null)
			return null;
		else
			return route[0];
	}

	public static String getFullIPRoute() {
		String[] route = peek();
		if (route == null)
			return null;
		if (route[1] != null && route[2] == null) {
			return route[1];
		} else if (route[1] == null && route[2] != null) {
			return route[2];
		} else {
			return route[1] + ", " + route[2];
		}
	}

	public static String getTrustedIPRoute() {
		String[] route = peek();
		if (route == null)
			return null;
		else
			return route[2];
	}

	public static String getUntrustedIPRoute() {
		String[] route = peek();
		if (route == null)
			return null;
		else
			return route[1];
	}
}
