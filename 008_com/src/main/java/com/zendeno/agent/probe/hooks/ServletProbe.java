/*
 * Records servlet, JSP and filter calls as request payloads and events. interceptionEnter reads
 * the request URI and query string by reflection. It builds a RequestEntry for the outermost
 * intercepted call only and pushes null for nested ones. interceptionExit and
 * interceptionExceptionExit both go through finishRequest, which pops that stack; once the stack
 * is empty again, it closes the URL annotation and stores the payload with one custom event. A
 * second stack tracks how deep calls of component type 2 are nested, so the servlet path is
 * registered as display name just for the outermost one, while setConfiguration supplies the mode,
 * filter script and query prefixes that shape the payload URL.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ConfigScope;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Probe for recording HTTP requests related to servlets.
 */
public class ServletProbe extends BaseProbe {

  public static final String DO_FILTER = "doFilter";
  /**
   * JVM method descriptors, paired with the method names, pick the exact overloads to intercept:
   * the filter chain signature for doFilter and the HTTP request/response signature for service
   * and _jspService.
   */
  public static final String DO_FILTER_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/" +
                                              "FilterChain;)V";

  public static final String SERVICE = "service";
  public static final String SERVICE_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

  public static final String JSP_SERVICE = "_jspService";
  public static final String JSP_SERVICE_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

  /**
   * Set from ServletSettings. Mode 3 with a filter script lets the script build the payload URL,
   * and mode 2 lets buildQueryString keep listed query parameters; any other value, or mode 3
   * without a script, yields the bare request URI.
   */
  private int mode;
  private Script filterScript;
  /**
   * Parameter-name prefixes such as "id=" built by setConfiguration; they stay null until a
   * configuration carries query parameters, and buildQueryString then returns "".
   */
  private String[] queryPrefixes;
  /**
   * Holds one RequestEntry for the outermost call and a null for each nested call, so every exit
   * pop matches an enter push and only the pop that empties the stack can yield an entry.
   */
  private ThreadLocalStack requestStack = new ThreadLocalStack();
  /**
   * Only its depth matters: nulls are pushed for component type 2 calls so registerServletPath
   * runs just while it is empty.
   */
  private ThreadLocalStack servletStack = new ThreadLocalStack();

  /**
   * When true, entries are pushed even while not recording, and the request is wrapped in a "URL:
   * ..." annotation; trackParameters makes the event take the full URL with the raw query as its
   * name.
   */
  private boolean urlTracking = false;
  private boolean trackParameters = false;

  private static final int DEFAULT_MODE = 0;


  /**
   * Return an array of methods that are intercepted.
   */
  public InterceptionMethod[] getInterceptionMethods() {
    return new InterceptionMethod[] {
      new InterceptionMethod(SERVICE, SERVICE_DESC),
      new InterceptionMethod(JSP_SERVICE, JSP_SERVICE_DESC),
      new InterceptionMethod(DO_FILTER, DO_FILTER_DESC)
    };
  }


  /**
   * @see BaseProbe#getMetaData()
   */
  public ProbeMetaData getMetaData() {
    MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("Servlet/JSP").payload(true).events(true).telemetry(true);
    // Counts events of kind 0, the kind finishRequest passes to createCustomEvent, so each stored
    // outermost request counts once.
    metaData.addCountTelemetry("Page Impressions", new int[] { 0 });
    metaData.customTypeNames(new String[] { "Impression" });
    return metaData;
  }


  /**
   * @see BaseProbe#getInstrumentationType()
   */
  public int getInstrumentationType() {
    return 2;
  }


  public void interceptionEnter(InterceptorContext context, Object methodThis, Class methodThisClass, String className, 
                                String methodName, String methodDesc, Object[] methodParams) {
    if (methodThis == null) return;
    // finishRequest applies the same component-type test; both must accept the same types or the
    // stacks lose their push/pop pairing.
    int componentType = Agent.getComponentType(methodThis.getClass());
    if (componentType == 1 ||
        componentType == 2 ||
        componentType == 5) {
      try {
        if (urlTracking || context.isRecording()) {
          String requestURI = null;
          String queryString = null;
          String payloadUrl = null;
          try {
            // Any failure in this block, such as a missing parameter or a method that cannot be
            // found, is swallowed and leaves requestURI null, so a null frame is pushed below.
            final Object servletRequest = methodParams[0];
            final Method[] methods = new Method[2];
            // Lookup and setAccessible run inside doPrivileged, so under a security manager the
            // agent's own permissions apply rather than those of the calling code.
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
              public Object run() throws NoSuchMethodException {
                methods[0] = servletRequest.getClass().getMethod("getRequestURI", CLASSES_NO_PARAMETERS);
                methods[0].setAccessible(true);
                methods[1] = servletRequest.getClass().getMethod("getQueryString", CLASSES_NO_PARAMETERS);
                methods[1].setAccessible(true);
                return null;
              }
            });
            requestURI = (String)methods[0].invoke(servletRequest, OBJECTS_NO_PARAMETERS);
            queryString = (String)methods[1].invoke(servletRequest, OBJECTS_NO_PARAMETERS);
            if (filterScript != null && mode == 3) {
              try {
                // The script gets the URI and raw query, and its result becomes the payload URL.
                // If it throws, the fallback yields only the URI, because buildQueryString returns
                // "" whenever mode is not 2.
                payloadUrl = (String)filterScript.evaluate(new Object[] { requestURI, queryString });
              } catch (Throwable t) {
                // in case the script fails
                payloadUrl = requestURI + buildQueryString(queryString);
              }
            } else {
              payloadUrl = requestURI + buildQueryString(queryString);
            }
          } catch (Throwable e) {
          }
          // Only the outermost call creates an entry. Its url keeps the full raw query, e.g.
          // "/shop/cart?id=7&x=1", while the payload uses the filtered payloadUrl or, failing
          // that, the URI.
          if (requestURI != null && requestStack.isEmpty()) {
            RequestEntry entry = new RequestEntry(requestURI + queryOf(queryString));
            if (context.isRecording()) {
              entry.payload = new ServletPayload(payloadUrl != null ? payloadUrl : requestURI);
              AnnotationHandler.fillAnnotationInfo(entry.payload, true);
            }
            // When no annotation is opened, the handle keeps its default 0, which finishRequest
            // uses to skip exitAnnotationMethod.
            if (payloadUrl != null && urlTracking) {
              entry.annotationHandle = AnnotationHandler.enterAnnotationMethod("URL: " + payloadUrl);
            }
            requestStack.push(entry);
          } else {
            requestStack.push(null);
          }
        }

        /* register the servlet path as display name for the outermost servlet call */
        if (componentType == 2) {
          // methodParams[0] is passed as the HTTP request; registerServletPath returns on null and
          // swallows reflection failures.
          if (servletStack.isEmpty()) registerServletPath(methodThis, methodParams[0]);
          servletStack.push(null);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Looks up getServletPath on the request's runtime class, calls it, and registers a non-null
   * result as the display name of the servlet's class.
   */
  private static void registerServletPath(final Object servletThis, final Object httpServletRequest) {
    if (httpServletRequest == null) return;
    try {
      final Method method = (Method)AccessController.doPrivileged(new PrivilegedExceptionAction() {
        public Object run() throws NoSuchMethodException {
          Method m = httpServletRequest.getClass().getMethod("getServletPath", CLASSES_NO_PARAMETERS);
          m.setAccessible(true);
          return m;
        }
      });
      String servletPath = (String)method.invoke(httpServletRequest, OBJECTS_NO_PARAMETERS);
      if (servletPath != null) {
        Agent.registerDisplayName(servletThis.getClass().getName(), servletPath, 2);
      }
    } catch (Throwable t) {
    }
  }


  /**
   * @see BaseProbe#interceptionExit(InterceptorContext, Object, Class, String, String, String, Object)
   */
  public void interceptionExit(InterceptorContext context, Object methodThis, Class methodThisClass, String className, String methodName,
                               String methodDesc, Object returnValue) {
    finishRequest((ProbeInterceptorContext)context, methodThis);
  }


  /**
   * {@inheritDoc}
   */
  public void interceptionExceptionExit(InterceptorContext context, Object methodThis, Class methodThisClass, String className,
                                        String methodName, String methodDesc, Throwable throwable) {
    // Exceptional exits end the call exactly like normal ones, so a failed request is still stored
    // as a payload and its annotation closed.
    finishRequest((ProbeInterceptorContext)context, methodThis);
  }


  private void finishRequest(ProbeInterceptorContext context, Object methodThis) {
    if (methodThis == null) return;
    int componentType = Agent.getComponentType(methodThis.getClass());
    if (componentType == 1 ||
        componentType == 2 ||
        componentType == 5) {
      if (!requestStack.isEmpty()) {
        Object object = requestStack.pop();
        // Runs only when this pop empties the stack, i.e. on the outermost call, and skips null
        // frames left by nested calls or failed URI reads.
        if (requestStack.isEmpty() && object instanceof RequestEntry) {
          RequestEntry entry = (RequestEntry)object;
          if (entry.annotationHandle != 0) AnnotationHandler.exitAnnotationMethod(entry.annotationHandle);
          if (entry.payload != null) {
            // The payload's time is computed before it is stored and turned into a kind-0 event.
            entry.payload.calculateTime();
            context.storePayload(entry.payload);
            BaseProbeEvent event = (BaseProbeEvent)context.createCustomEvent(entry.payload, 0, null);
            if (trackParameters) event.setDescriptorName(entry.url);
            context.addEvent(event);
          }
        }
      }
      // The isEmpty guard keeps an exit from popping when enter never pushed for this servlet.
      if (componentType == 2 && !servletStack.isEmpty()) {
        servletStack.pop();
      }
    }
  }


  /**
   * Keeps only the query pairs that start with a configured prefix, in their original order.
   * Example with prefixes "id=","page=" and query "id=7&x=1&page=2": "id=7" is kept, "x=1" dropped
   * and "page=2" kept, giving "?id=7&page=2". No match, no prefixes, a null query or a mode other
   * than 2 gives "".
   */
  private String buildQueryString(String queryString) {
    if (queryString == null || queryPrefixes == null || queryPrefixes.length == 0 || mode != 2) return "";
    StringTokenizer tokenizer = new StringTokenizer(queryString, "&");
    StringBuffer buffer = new StringBuffer();
    while (tokenizer.hasMoreTokens()) {
      String string = tokenizer.nextToken();
      for (int i = 0; i < queryPrefixes.length; i++) {
        // break stops at the first matching prefix, so a pair is appended once even when several
        // prefixes match it.
        if (string.startsWith(queryPrefixes[i])) {
          if (buffer.length() > 0) buffer.append('&');
          buffer.append(string);
          break;
        }
      }
    }
    String filterString = buffer.toString();
    if (filterString.length() == 0) return "";
    return "?" + filterString;
  }


  private static String queryOf(String queryString) {
    // Blank queries such as "" or "  " add nothing; any other query is appended unchanged after
    // "?".
    if (queryString == null || queryString.trim().length() == 0) return "";
    return "?" + queryString;
  }


  /**
   * @see BaseProbe#setConfiguration(ProbeConfig, ConfigScope, boolean)
   */
  public void setConfiguration(ProbeConfig configuration, ConfigScope configScope, boolean reportCorruptConfiguration) {
    if (configuration instanceof ServletSettings) {
      ServletSettings settings = (ServletSettings)configuration;
      this.urlTracking = settings.isUrlTracking();
      this.trackParameters = settings.isTrackParameters();
      this.filterScript = settings.getFilterScript();
      mode = settings.getMode();
      String queryParametersString = settings.getQueryParameters();
      // Each comma-separated name is trimmed and given "=", e.g. " id, page" becomes
      // "id=","page=", so "idx=1" does not match "id=". A null string keeps the previous prefixes.
      if (queryParametersString != null) {
        StringTokenizer tokenizer = new StringTokenizer(queryParametersString, ",");
        java.util.List list = new ArrayList();
        while (tokenizer.hasMoreTokens()) {
          list.add(tokenizer.nextToken().trim() + "=");
        }
        queryPrefixes = (String[])list.toArray(new String[list.size()]);
      }
    }
    // Applied after any settings and also for configurations that are not ServletSettings, so a
    // restricted scope always turns URL tracking off.
    if (configScope == ConfigScope.RESTRICTED) urlTracking = false;
  }


  /**
   * Frame pushed for the outermost call. url is the URI plus the raw query, and payload stays null
   * unless the call started while recording.
   */
  private static class RequestEntry {

    ServletPayload payload;
    long annotationHandle;
    String url;

    private RequestEntry(String url) {
      this.url = url;
    }
  }

  
  private static class ServletPayload extends BasePayloadInfo {

    public ServletPayload(String descriptorName) {
      super(descriptorName);
    }

    public int getType() {
      return -4;
    }
  }
}
