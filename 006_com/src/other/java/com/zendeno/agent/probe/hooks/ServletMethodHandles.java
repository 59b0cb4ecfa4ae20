/*
 * Finds the reflective Method handles for getServletPath, getRequestURI, getQueryString and
 * getHeader(String). It looks them up on the HttpServletRequest type in the given class's
 * hierarchy. If the class has no such supertype, the handles stay null. ServletProbe keeps an
 * instance only when isComplete reports that all four were found.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Method;

class ServletMethodHandles 
{
    Method getServletPathMethod;
	Method getRequestURIMethod;
	Method getQueryStringMethod;
	Method getHeaderMethod;
	private Class httpRequestClass;

	public ServletMethodHandles(Class auxObjectClass) 
    {
		// Looks up the HttpServletRequest type in the hierarchy of the request class
		this.httpRequestClass = ReflectionUtil.findSuperType(auxObjectClass, "javax.servlet.http.HttpServletRequest");

		if (this.httpRequestClass != null) 
        {
			this.getServletPathMethod = ReflectionUtil.findMethod(this.httpRequestClass, "getServletPath", new Class[0]).method;
			this.getRequestURIMethod = ReflectionUtil.findMethod(this.httpRequestClass, "getRequestURI", new Class[0]).method;
			this.getQueryStringMethod = ReflectionUtil.findMethod(this.httpRequestClass, "getQueryString", new Class[0]).method;
			this.getHeaderMethod = ReflectionUtil.findMethod(this.httpRequestClass, "getHeader", new Class[] { String.class }).method;
		}
	}

	/**
	 * True only when all four handles resolved, so code that invokes them needs no per-method null
	 * checks.
	 */
	public boolean isComplete() 
    {
		return (this.getServletPathMethod != null && this.getRequestURIMethod != null && this.getQueryStringMethod != null && this.getHeaderMethod != null);
	}
}
