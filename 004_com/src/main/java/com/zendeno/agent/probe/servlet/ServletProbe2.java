/*
 * Intercepts servlet entry points and response status calls for both the javax and jakarta servlet
 * packages, and keeps per-thread request state so that subclasses can record each request.
 * getInterceptionMethods lists the hooks. onEnter, onExit and onError wrap the subclass's
 * processCall and processError, and recordStatus stores a response code in the thread's state.
 * Each thread has its own RequestState in a ThreadLocal. That state holds the payload, status,
 * nesting depth and resolver data between those calls. Any Throwable from the subclass goes to
 * handleThrowable instead of being rethrown into the intercepted method.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.servlet.RequestAdapter;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.request.InterceptionStack;
import com.zendeno.agent.util.request.RequestStoreImpl;
import com.zendeno.agent.util.request.tracking.RequestTracker;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.util.HashSet;

public abstract class ServletProbe2 extends AbstractProbe {
   public static final String DO_FILTER_NAME = "doFilter";
   public static final String DO_FILTER_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
   public static final String DO_FILTER_JAKARTA_DESC = "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;Ljakarta/servlet/FilterChain;)V";
   public static final String SERVICE_NAME = "service";
   public static final String SERVICE_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
   public static final String SERVICE_JAKARTA_DESC = "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";
   public static final String JSP_SERVICE_NAME = "_jspService";
   public static final String JSP_SERVICE_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
   public static final String JSP_SERVICE_JAKARTA_DESC = "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";
   private static final String SEND_ERROR_NAME = "sendError";
   private static final String SET_STATUS_NAME = "setStatus";
   private static final int DEFAULT_STATUS = 200;
   /**
    * Protected set seeded with one class name in the constructor; subclasses can add more.
    */
   protected final HashSet<String> ignoredClasses = new HashSet<>();
   /**
    * Holds one RequestState per thread, created lazily on that thread's first currentState call.
    */
   private ThreadLocal<RequestState> state;
   /**
    * The probe name from the constructor, wrapped as a one-element array.
    */
   protected final Object[] constructorArgs;

   protected abstract void processCall(ServletRequestAccessor accessor, Object request, Object response);

   protected abstract void processError(Throwable throwable);

   protected abstract boolean isServletClassLoaded();

   protected abstract boolean isTrackingRequests();

   protected ServletProbe2(String name, boolean enabled) {
      super(enabled);
      // isTrackingRequests is called when each thread's state is first created, not here during
      // construction. A thread's state gets a RequestTracker only if tracking was on at that
      // moment, and a later change does not add or remove a tracker in a state that already
      // exists.
      this.state = new ThreadLocal() {
         protected RequestState newState() {
            return new RequestState(ServletProbe2.this, ServletProbe2.this.isTrackingRequests() ? new RequestTracker() : null);
         }

         @Override
         protected Object initialValue() {
            return this.newState();
         }
      };
      this.constructorArgs = new Object[]{name};
      this.ignoredClasses.add("org.apache.catalina.servlets.DefaultServlet");
   }

   /**
    * Returns 16 definitions, eight per servlet package, with javax first and jakarta second. In
    * each package the two sendError overloads and two setStatus overloads use the "status" handler
    * with parameter index 0, the int code. Jetty's handle uses "service" with index 2, the
    * HttpServletRequest that follows the target string and the Jetty Request. Servlet.service,
    * HttpJspPage._jspService and Filter.doFilter use "service" with index 0. When
    * isServletClassLoaded is false, those last three get a null class name and their flags lack
    * the extra 16.
    */
   public InterceptionMethod[] getInterceptionMethods() {
      boolean servletClassLoaded = this.isServletClassLoaded();
      return new InterceptionMethod[]{new InterceptionDefinition("javax/servlet/http/HttpServletResponse", "sendError", "(ILjava/lang/String;)V", 6160).setEnterParameterIndices(new int[]{0}).withHandler("status"), new InterceptionDefinition("javax/servlet/http/HttpServletResponse", "sendError", "(I)V", 6160).setEnterParameterIndices(new int[]{0}).withHandler("status"), new InterceptionDefinition("javax/servlet/http/HttpServletResponse", "setStatus", "(I)V", 6160).setEnterParameterIndices(new int[]{0}).withHandler("status"), new InterceptionDefinition("javax/servlet/http/HttpServletResponse", "setStatus", "(ILjava/lang/String;)V", 6160).setEnterParameterIndices(new int[]{0}).withHandler("status"), new InterceptionDefinition("org.eclipse.jetty.server.Handler|-org.eclipse.jetty.server", "handle", "(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", 532498).withHandler("service").setEnterParameterIndices(new int[]{2}).withApiVariant(com.zendeno.agent.util.ApiVariant.SERVLET), new InterceptionDefinition(servletClassLoaded ? "javax.servlet.Servlet" : null, "service", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", 8194 | (servletClassLoaded ? 16 : 0)).withHandler("service").setEnterParameterIndices(new int[]{0}).withApiVariant(com.zendeno.agent.util.ApiVariant.SERVLET), new InterceptionDefinition(servletClassLoaded ? "javax.servlet.jsp.HttpJspPage" : null, "_jspService", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", 8194 | (servletClassLoaded ? 16 : 0)).withHandler("service").setEnterParameterIndices(new int[]{0}).withApiVariant(com.zendeno.agent.util.ApiVariant.SERVLET), new InterceptionDefinition(servletClassLoaded ? "javax.servlet.Filter" : null, "doFilter", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V", 8194 | (servletClassLoaded ? 16 : 0)).withHandler("service").setEnterParameterIndices(new int[]{0}).withApiVariant(com.zendeno.agent.util.ApiVariant.SERVLET), new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", "sendError", "(ILjava/lang/String;)V", 6160).setEnterParameterIndices(new int[]{0}).withHandler("status"), new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", "sendError", "(I)V", 6160).setEnterParameterIndices(new int[]{0}).withHandler("status"), new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", "setStatus", "(I)V", 6160).setEnterParameterIndices(new int[]{0}).withHandler("status"), new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", "setStatus", "(ILjava/lang/String;)V", 6160).setEnterParameterIndices(new int[]{0}).withHandler("status"), new InterceptionDefinition("org.eclipse.jetty.server.Handler|-org.eclipse.jetty.server", "handle", "(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V", 532498).withHandler("service").setEnterParameterIndices(new int[]{2}).withApiVariant(com.zendeno.agent.util.ApiVariant.JAKARTA_SERVLET), new InterceptionDefinition(servletClassLoaded ? "jakarta.servlet.Servlet" : null, "service", "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V", 8194 | (servletClassLoaded ? 16 : 0)).withHandler("service").setEnterParameterIndices(new int[]{0}).withApiVariant(com.zendeno.agent.util.ApiVariant.JAKARTA_SERVLET), new InterceptionDefinition(servletClassLoaded ? "jakarta.servlet.jsp.HttpJspPage" : null, "_jspService", "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V", 8194 | (servletClassLoaded ? 16 : 0)).withHandler("service").setEnterParameterIndices(new int[]{0}).withApiVariant(com.zendeno.agent.util.ApiVariant.JAKARTA_SERVLET), new InterceptionDefinition(servletClassLoaded ? "jakarta.servlet.Filter" : null, "doFilter", "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;Ljakarta/servlet/FilterChain;)V", 8194 | (servletClassLoaded ? 16 : 0)).withHandler("service").setEnterParameterIndices(new int[]{0}).withApiVariant(com.zendeno.agent.util.ApiVariant.JAKARTA_SERVLET)};
   }

   /**
    * Stores the code only when the context is enabled and the thread is inside an intercepted
    * request (depth above 0) with a payload set. A status set outside a request, or before the
    * payload exists, is dropped. For example, a call with 404 at depth 1 with a payload sets
    * status to 404, and it stays 404 until reset restores 200.
    */
   public void recordStatus(Class type, Object response, int status) {
      if (this.contextImpl.isEnabled()) {
         RequestState current = this.currentState();
         if (current.depth > 0 && current.payload != null) {
            current.status = status;
         }

      }
   }

   protected RequestState currentState() {
      // The cast is needed because the ThreadLocal is declared without a type argument.
      return (RequestState)this.state.get();
   }

   /**
    * A failure in processCall goes to handleThrowable. If that handler also fails, its error is
    * only printed, so neither error is rethrown into the intercepted method.
    */
   public void onEnter(Class type, ServletRequestAccessor accessor, Object request, Object response) {
      try {
         this.processCall(accessor, request, response);
      } catch (Throwable throwable) {
         try {
            this.handleThrowable(throwable);
         } catch (Throwable handlerError) {
            handlerError.printStackTrace();
         }
      }

   }

   /**
    * On a normal exit, processError receives null, which stands for no error; onError passes the
    * actual Throwable instead. Failures are contained in two levels, as in onEnter.
    */
   public void onExit(Class type, ServletRequestAccessor accessor) {
      try {
         this.processError((Throwable)null);
      } catch (Throwable throwable) {
         try {
            this.handleThrowable(throwable);
         } catch (Throwable handlerError) {
            handlerError.printStackTrace();
         }
      }

   }

   /**
    * Passes the Throwable raised by the intercepted method to processError, with the same
    * two-level containment as onEnter.
    */
   public void onError(Throwable error, Class type, ServletRequestAccessor accessor) {
      try {
         this.processError(error);
      } catch (Throwable throwable) {
         try {
            this.handleThrowable(throwable);
         } catch (Throwable handlerError) {
            handlerError.printStackTrace();
         }
      }

   }

   /**
    * Mutable state shared by the entry, status and exit callbacks on one thread. The same instance
    * serves each request on that thread, and reset clears it between requests.
    */
   public static class RequestState extends AbstractProbe.ProbeState {
      PayloadInfo2 payload;
      public InterceptionStack cache = new RequestStoreImpl();
      public long startTime;
      public long endTime;
      String target;
      public int status = 200;
      public int depth;
      int counter;
      public boolean committed;
      /**
       * Null unless tracking was on when this state was created; setStatusCode and getStatusCode
       * need it to be set.
       */
      private RequestTracker tracker;
      public RequestResolverScript[] servletResolvers;
      public RequestResolverScript[] genericResolvers;
      public String[] splitParts;
      public String[] resolverNames;
      public SplitResolution resolution;
      /**
       * A single adapter that every wrapPayload call on this thread reuses, except calls under
       * SCRIPT_SERVLET.
       */
      RequestAdapter payloadInfo = new RequestAdapter();

      public RequestState(AbstractProbe probe, RequestTracker tracker) {
         super(probe);
         this.tracker = tracker;
      }

      public void setStatusCode(int statusCode) {
         this.tracker.setStatusCode(statusCode);
      }

      int getStatusCode() {
         return this.tracker.getStatusCode();
      }

      /**
       * Clears the request-specific values and puts status back to 200. It leaves depth, counter,
       * tracker, both resolver arrays, splitParts, resolverNames, resolution and payloadInfo
       * unchanged.
       */
      public void reset() {
         this.payload = null;
         this.cache.clear();
         this.target = null;
         this.status = 200;
         this.startTime = 0L;
         this.endTime = 0L;
         this.committed = false;
      }

      /**
       * For any resolution other than SCRIPT_SERVLET, including null, the same adapter is
       * reinitialised and returned. An adapter handed out earlier on this thread therefore
       * reflects the newest request after the next call.
       */
      public Object wrapPayload(ServletRequestAccessor accessor, Object request, String name) {
         // Script servlet resolvers receive the raw request object.
         if (this.resolution == SplitResolution.SCRIPT_SERVLET) {
            return request;
         } else {
            this.payloadInfo.initialize(accessor, request, name);
            return this.payloadInfo;
         }
      }
   }

   /**
    * Payload info that reports type -4 for every instance and passes its name to BasePayloadInfo.
    */
   protected static class PayloadInfo2 extends BasePayloadInfo {
      public PayloadInfo2(String name) {
         super(name);
      }

      @Override
      public int getType() {
         return -4;
      }
   }
}
