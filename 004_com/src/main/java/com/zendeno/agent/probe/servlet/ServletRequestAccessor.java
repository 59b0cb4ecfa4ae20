/*
 * Reads fields of an HTTP servlet request through reflection, so code can work with a request
 * object without linking to a particular servlet API. A subclass supplies the request class; the
 * constructor looks up five accessor methods on it once. Each getter calls its method on the given
 * request and returns null on any failure; getMethod returns "GET" instead. The complete flag
 * gates every getter, so a failed setup turns them all into fallbacks rather than errors.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.reflect.HttpConstants;
import com.zendeno.agent.util.reflect.MethodLookup;

import java.lang.reflect.Method;

/**
 * A subclass chooses the request class and reports through isJakarta which servlet API that class
 * belongs to.
 */
public abstract class ServletRequestAccessor {
   private final Class httpServletRequestClass;
   private final Method getServletPath;
   private final Method getRequestURI;
   private final Method getQueryString;
   private final Method getHeader;
   private final Method getMethod;
   /**
    * True only when the class loaded and all five lookups finished without throwing.
    */
   private final boolean complete;

   /**
    * loadRequestClass runs before the subclass constructor body, so an override must not rely on
    * the subclass's own instance fields. If any step throws, the methods already found are still
    * stored, but complete stays false and the getters ignore them.
    */
   public ServletRequestAccessor() {
      Class requestClass = null;
      Method servletPathMethod = null;
      Method requestUriMethod = null;
      Method queryStringMethod = null;
      Method headerMethod = null;
      Method methodMethod = null;
      boolean found = false;

      try {
         requestClass = this.loadRequestClass();
         servletPathMethod = MethodLookup.find(requestClass, "getServletPath").method;
         requestUriMethod = MethodLookup.find(requestClass, "getRequestURI").method;
         queryStringMethod = MethodLookup.find(requestClass, "getQueryString").method;
         headerMethod = MethodLookup.find(requestClass, "getHeader", String.class).method;
         methodMethod = MethodLookup.find(requestClass, "getMethod").method;
         found = true;
      } catch (Throwable e) {
         ProbeHandler.handleThrowable(e);
      }

      this.httpServletRequestClass = requestClass;
      this.getServletPath = servletPathMethod;
      this.getRequestURI = requestUriMethod;
      this.getQueryString = queryStringMethod;
      this.getHeader = headerMethod;
      this.getMethod = methodMethod;
      this.complete = found;
   }

   /**
    * A ClassNotFoundException thrown here is reported through ProbeHandler and leaves the accessor
    * incomplete.
    */
   protected abstract Class loadRequestClass() throws ClassNotFoundException;

   public abstract boolean isJakarta();

   public String getQueryString(Object request) {
      if (this.complete) {
         try {
            return (String)this.getQueryString.invoke(request, HttpConstants.EMPTY_ARGS);
         } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
         }
      }

      return null;
   }

   /**
    * args is passed straight to the reflective call, so it must be a one-element array holding the
    * header name. Failures are dropped silently here, unlike in getQueryString and getServletPath.
    */
   public String getHeader(Object request, Object[] args) {
      if (this.complete) {
         try {
            return (String)this.getHeader.invoke(request, args);
         } catch (Throwable e) {
            ;
         }
      }

      return null;
   }

   public String getServletPath(Object request) {
      if (this.complete) {
         try {
            return (String)this.getServletPath.invoke(request, HttpConstants.EMPTY_ARGS);
         } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
         }
      }

      return null;
   }

   public String getRequestURI(Object request) {
      if (this.complete) {
         try {
            return (String)this.getRequestURI.invoke(request, HttpConstants.EMPTY_ARGS);
         } catch (Throwable e) {
            ;
         }
      }

      return null;
   }

   public String getMethod(Object request) {
      if (this.complete) {
         try {
            return (String)this.getMethod.invoke(request, HttpConstants.EMPTY_ARGS);
         } catch (Throwable e) {
            ;
         }
      }

      // Reached when the accessor is incomplete or the call threw.
      return "GET";
   }

   public Class<?> getHttpServletRequestClass() {
      return this.httpServletRequestClass;
   }

   public boolean isComplete() {
      return this.complete;
   }
}
