/*
 * Records servlet and JSP service calls as URL annotations. setFilterParameters decides whether
 * URL annotations are made at all and which query parameters are kept. interceptionEnter derives
 * the significant URL part and opens an annotation only for the outermost request on a thread;
 * endRequest, reached from normal and exceptional exits alike, pops the same per-thread stacks and
 * closes that annotation when the outermost call returns. For component type 2 a second stack lets
 * the servlet path be registered as display name only on outermost calls.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AnnotationHandler;

import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.interceptor.ThreadLocalStack;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class UrlInterceptor extends BaseInterceptor {
	public static final String SERVICE_METHOD = "service";

	public static final String SERVICE_SIGNATURE = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

	public static final String JSP_SERVICE_METHOD = "_jspService";

	public static final String JSP_SERVICE_SIGNATURE = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

	/**
	 * Static, so one resolver serves every instance; when null, the URI plus filtered query string
	 * is used.
	 */
	private static com.zendeno.api.agent.Controller.HTTPRequestResolver requestResolver;
	
	public static void setRequestResolver(com.zendeno.api.agent.Controller.HTTPRequestResolver resolver) {
		requestResolver = resolver;
	}
	
	/*
	 * URL annotations of the current thread
	 */
	private ThreadLocalStack requestStack = new ThreadLocalStack();

	/**
	 * Only its depth is used; entries are null.
	 */
	private ThreadLocalStack jspStack = new ThreadLocalStack();

	public short getTypeId() {
		return -4;
	}

	public InterceptionMethod[] getInterceptionMethods() {
		// intercept the service and _jspService methods
		return new InterceptionMethod[] { new InterceptionMethod(SERVICE_METHOD, SERVICE_SIGNATURE),
				new InterceptionMethod(JSP_SERVICE_METHOD, JSP_SERVICE_SIGNATURE) };
	}

	public int getComponentKind() {
		return 2;
	}

	private String[] parameterNames;

	private boolean filterEnabled;

	/**
	 * Each comma-separated name becomes a prefix such as "id=" so that buildQueryString matches
	 * whole parameter names; "id, page" gives "id=" and "page=". Null turns URL annotations off.
	 */
	public void setFilterParameters(String parameters) {
		if (parameters != null) {
			StringTokenizer st = new StringTokenizer(parameters, ",");
			ArrayList params = new ArrayList();
			while (st.hasMoreTokens()) {
				params.add(new StringBuffer().append(st.nextToken().trim()).append("=").toString());
			}
			parameterNames = (String[]) params.toArray(new String[params.size()]);
			filterEnabled = true;
		} else {
			filterEnabled = false;
		}
	}

	/**
	 * @param instance
	 *            the object on which the method is called
	 * @param methodName
	 *            the name of the called method
	 * @param methodSignature
	 *            the signature of the method
	 * @param parameters
	 *            all method parameters
	 */
	public void interceptionEnter(Object instance, String className, String methodName, String methodSignature,
			Object[] parameters) {
		if (instance == null)
			return;

		int componentType = Agent.getComponentType(instance.getClass());
		
		// Only component types 1 and 2 are handled.
		if (! ((componentType != 1) && (componentType != 2))) {
			try {
				// Both intercepted signatures take the request as the first argument.
				Object httpServletRequest = parameters[0];
				if (httpServletRequest != null) {	
					if (filterEnabled) {
						String significantPart;
						try {
							// Get the privileged actions
							final Method[] methods = new Method[2]; // 0: requestURI, 1: queryString
							// Lookups run through reflection on the runtime class, with access
							// made possible inside a privileged block.
							AccessController.doPrivileged(new PrivilegedExceptionAction() { 
								public Object run() throws NoSuchMethodException {
									methods[0] = httpServletRequest.getClass().getMethod("getRequestURI", NO_PARAMETER_TYPES);
									methods[0].setAccessible(true);
									methods[1] = httpServletRequest.getClass().getMethod("getQueryString", NO_PARAMETER_TYPES);
									methods[1].setAccessible(true);
									return null;
								}
							});
							
							String requestURI = (String) methods[0].invoke(httpServletRequest, NO_ARGUMENTS);
							String queryString = (String) methods[1].invoke(httpServletRequest, NO_ARGUMENTS);
							if (requestResolver == null) {
								significantPart = new StringBuffer().append(requestURI).append(buildQueryString(queryString)).toString();								
							} else {
								significantPart = requestResolver.getSignificantPart(requestURI, queryString);
							}
						} catch (Throwable th) {
							// Any failure here leaves an empty placeholder pushed below, so the
							// pop in endRequest stays balanced.
							significantPart = null;
						}
						
						if (significantPart == null) {
							requestStack.push("");
						} else if (requestStack.isEmpty()) {						
							long infoId = AnnotationHandler.enterAnnotationMethod(new StringBuffer().append("URL: ").append(significantPart).toString());	
							requestStack.push(new Long(infoId));
						} else {
							requestStack.push(significantPart);
						}
					}
					
					if (componentType == 2) {
						// The servlet path is registered only when no JSP call is already active
						// on this thread.
						if (jspStack.isEmpty()) {
							try {
								// Get the servlet path
								Method method = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() { 
									public Object run() throws NoSuchMethodException {
										Method m = httpServletRequest.getClass().getMethod("getServletPath", NO_PARAMETER_TYPES);
										m.setAccessible(true);
										return m;
									}
								});
								String servletPath = (String) method.invoke(httpServletRequest, NO_ARGUMENTS);
								Agent.registerDisplayName(instance.getClass().getName(), servletPath, 2);							
							} catch (Throwable ignored) {
							}							
						}
						// Pushed on every type 2 entry so endRequest can pop once per exit.
						jspStack.push(null);						
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private String buildQueryString(String queryString) {
		// Example with prefixes "id=" and "page=": "id=7&x=1&page=2" gives "?id=7&page=2", while
		// "idx=3" does not match "id=". A null query, an empty prefix list or no matches give "".
		if ((queryString != null) && (parameterNames.length != 0)) {
			StringTokenizer st = new StringTokenizer(queryString, "&");
			StringBuffer sb = new StringBuffer();
			while (st.hasMoreTokens()) {
				String parameter = st.nextToken();
				for (int i = 0; i < parameterNames.length; i++) {
					if (parameter.startsWith(parameterNames[i])) {
						if (sb.length() > 0)
							sb.append('&');
						sb.append(parameter);
						break;
					}
				}
			}
			String result = sb.toString();
			if (result.length() == 0)
				return "";
			return new StringBuffer().append("?").append(result).toString();
		} else {
			return "";
		}
	}

	public void interceptionExit(Object instance, String className, String methodName, String methodSignature,
			Object returnValue) {
		if (instance == null)
			return;

		endRequest(instance);
	}

	public void interceptionExceptionExit(Object instance, String className, String methodName, String methodSignature,
			Throwable exception) {
		if (instance == null)
			return;

		endRequest(instance);
	}

	private void endRequest(Object instance) {
		int componentType = Agent.getComponentType(instance.getClass());
		if (! ((componentType != 1) && (componentType != 2))) {
			if (filterEnabled) {
				Object obj = requestStack.pop();
				if (requestStack.isEmpty()) {
					// Nested entries hold strings, so only the outermost Long id closes its
					// annotation.
					if ((obj != null) && (obj instanceof Long)) {
						AnnotationHandler.exitAnnotationMethod(((Long) obj).intValue());
					}
				}
			}
			if (componentType == 2) {
				jspStack.pop();
			}
		}
	}

}
