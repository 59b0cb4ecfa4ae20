/*
 * Tracks servlet requests: it times and names each outermost servlet call, links it to tracing or
 * JavaScript headers, and records an event when the call ends. processCall runs on entry and
 * processError on exit; both work on the same per-thread RequestState. processCall raises
 * state.depth and pushes interception ids, and processError lowers depth and, back at zero, pops
 * those ids, writes the payload and event, and resets the state. Request names come from the URI
 * or from resolver scripts chosen by the static configuration, with script names suffixed for
 * jakarta requests. Configuration, context, recorder and tracking calls are also forwarded to a
 * NettyHttpProbe delegate.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.AgentContext;
import com.zendeno.agent.AgentSettings;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeTypeCache;
import com.zendeno.agent.probe.codegen.ConfigMode;
import com.zendeno.agent.probe.context.ProbeContext3;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.events.RequestEvent;
import com.zendeno.agent.probe.delegate.NettyHttpProbe;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TracingHeader;
import com.zendeno.agent.scripting.ScriptLoader;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.collections.InterceptionStack;
import com.zendeno.api.agent.HttpRequest;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.Arrays;

public class ServletProbe extends ServletProbe2 {
   /**
    * When the zendeno.debugSplitting system property is true, exceptions thrown by resolver
    * scripts are printed instead of ignored.
    */
   public static final boolean DEBUG_SPLITTING = Boolean.getBoolean("zendeno.debugSplitting");
   /**
    * A request header value starting with this prefix is used as a JavaScript id instead of being
    * parsed as a tracing header.
    */
   public static final String JS_ID_PREFIX = "J1:";
   public static final String PAGE_IMPRESSIONS_NAME = "Page Impressions";
   public static final String COMPLETED_NAME = "Completed";
   public static final String NOT_FOUND_NAME = "Not Found";
   public static final String AVERAGE_DURATION_NAME = "Average Request Duration";
   // Produces the jakarta.servlet variant of a resolver script class compiled against javax.servlet
   private static final ScriptLoader.ClassTransformer JAKARTA_TRANSFORMER = new ScriptLoader.ClassTransformer() {
      public byte[] transform(String sourceName, String targetName, byte[] classBytes) {
         return JakartaClassRewriter.rewriteClassBytes(classBytes);
      }
   };
   /**
    * scriptNames and jakartaScriptNames are static and replaced as whole arrays by
    * setConfiguration; getScripts detects a change by reference comparison.
    */
   public static String[] scriptNames;
   private static String[] jakartaScriptNames;
   public static SplitResolution lookupMode;
   static boolean probeEnabled;
   public static boolean timingEnabled;
   public static boolean includeQuery;
   /**
    * These result codes are the event types processError assigns and the type indexes getMetaData
    * groups into telemetry.
    */
   public static final int RESULT_OK = 0;
   public static final int RESULT_STATUS_ERROR = 1;
   static final int RESULT_EXCEPTION = 2;
   public static final int RESULT_NOT_FOUND = 3;
   private final NettyHttpProbe delegate;

   public ServletProbe() {
      super("x-ejt-ws-cs", true);
      this.delegate = new NettyHttpProbe(this.constructorArgs);
   }

   public NettyHttpProbe getDelegate() {
      return this.delegate;
   }

   @Override
   public ProbeMetaData getMetaData() {
      // Telemetry counts completed events (type 0), errors (types 1 and 2) and not-found events
      // (type 3); the average duration covers all four. The custom type names are listed in the
      // order of those codes.
      MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("Servlet/JSP").payload(true).events(true).telemetry(true);
      metaData.startTelemetryGroup("Page Impressions", true);
      metaData.addCountTelemetry("Completed", new int[]{0}, "pi", true);
      metaData.addCountTelemetry("Errors", new int[]{1, 2}, "pe", true);
      metaData.addCountTelemetry("Not Found", new int[]{3}, "pn", true);
      metaData.startTelemetryGroup("Average Request Duration");
      metaData.addAverageDurationTelemetry("Average Request Duration", new int[]{0, 1, 2, 3}, "rd", true);
      metaData.customTypeNames("Completed", "Error", "Exception", "Not Found");
      return metaData;
   }

   @Override
   protected boolean isTrackingRequests() {
      return true;
   }

   @Override
   protected boolean isServletClassLoaded() {
      return false;
   }

   /**
    * The type is cached per servlet class, and a null servlet yields 0. Only types 1, 2 and 5 are
    * tracked. Every call that passes this check raises depth, and processError lowers it again, so
    * the two calls must stay paired.
    */
   @Override
   protected void processCall(ServletRequestAccessor accessor, Object servlet, Object request) {
      RequestState state = this.currentState();
      int type;
      if (servlet == null) {
         type = 0;
      } else {
         type = this.classifyRequest(accessor, state, this.contextImpl, servlet.getClass(), request);
      }

      state.setStatusCode(type);
      if (type == 1 || type == 2 || type == 5) {
         try {
            ++state.depth;
            boolean remoteTracking = this.isRemoteTracking();
            boolean timingActive = timingEnabled || this.contextImpl.isRecording();
            // Only the outermost tracked call (depth 1) starts timing or tracing; nested calls
            // just raise the depth. Servlet classes listed in ignoredClasses are marked committed,
            // so processError writes no event for them.
            if (state.depth == 1 && (remoteTracking || timingActive)) {
               Class servletClass = servlet.getClass();
               if (ignoredClasses.contains(servletClass.getName())) {
                  state.committed = true;
               } else {
                  String requestUri = null;
                  TracingHeader tracingHeader = null;
                  String javaScriptId = null;

                  try {
                     requestUri = accessor.getRequestURI(request);
                     // constructorArgs is handed to the accessor as the argument array of
                     // getHeader, so it is the one-element array holding the header name.
                     String header = accessor.getHeader(request, this.constructorArgs);
                     if (header != null) {
                        if (header.startsWith("J1:")) {
                           javaScriptId = header;
                        } else {
                           tracingHeader = TracingHeader.parse(header);
                        }
                     }
                  } catch (Throwable e) {
                     // Failures while reading the URI or header are ignored, so the request is
                     // still tracked with whatever was read.
                     ;
                  }

                  if (requestUri != null && timingActive) {
                     PayloadInfo2 payload = null;
                     // A payload is built only while recording. With includeQuery set, target
                     // holds the URI plus its query, and processError uses it as the event
                     // description.
                     if (this.contextImpl.isRecording()) {
                        if (includeQuery) {
                           state.target = requestUri + toQueryString(accessor.getQueryString(request));
                        }

                        payload = new PayloadInfo2();
                        state.payload = payload;
                        ProbeHandler.fillTimingAndId(this.contextImpl, payload);
                     }

                     String name = this.resolveRequestName(accessor, requestUri, request, state);
                     if (payload != null) {
                        // If no name was resolved, the raw URI is used as the description.
                        payload.setDescription(this.contextImpl, name != null ? name : requestUri);
                     }
                  }

                  if (javaScriptId != null && AgentSettings.interceptionEnabled) {
                     long javaScriptMethodId = ProbeHandler.getJavaScriptMethodId(javaScriptId);
                     ((ZendeNoThreadManager)state.threadManager).enterSpecialMethod(javaScriptMethodId, 0, true, true);
                     // The JavaScript method id is kept in endTime, and the tracing interception
                     // id in startTime; processError exits both ids when they are non-zero.
                     state.endTime = javaScriptMethodId;
                  }

                  if (tracingHeader != null && remoteTracking) {
                     state.startTime = state.threadManager.enterInterceptionMethod(tracingHeader, 4, true);
                  }
               }
            }

            if (type == 2) {
               // counter records that a type 2 call is in progress; while it is above zero,
               // classifyRequest skips recording servlet paths.
               ++state.counter;
            }
         } catch (Throwable t) {
            try {
               handleThrowable(t);
            } catch (Throwable t2) {
               t2.printStackTrace();
            }
         }
      }

   }

   /**
    * Example: "a=1" gives "?a=1", while null, "" or "   " give "".
    */
   private static String toQueryString(String query) {
      return query != null && query.trim().length() != 0 ? "?" + query : "";
   }

   /**
    * Runs on exit from a call that processCall tracked, with the thrown exception or null. Only
    * the call that brings depth back to zero finishes the request, and state.reset runs in a
    * finally block so a failure cannot leave stale state for the next request on the thread.
    */
   @Override
   protected void processError(Throwable throwable) {
      RequestState state = this.currentState();
      int statusCode = state.getStatusCode();
      if (statusCode == 1 || statusCode == 2 || statusCode == 5) {
         if (state.depth > 0) {
            --state.depth;
            if (state.depth == 0) {
               try {
                  if (!state.committed) {
                     int eventType = 0;
                     String description = null;
                     Object result = null;
                     if (state.payload != null) {
                        state.payload.calculateTime(this.contextImpl);
                        this.contextImpl.addPayload(state.payload);
                        if (state.target != null) {
                           description = state.target;
                        }

                        // The throwable takes priority over the HTTP status, and only one level of
                        // cause is unwrapped. Example: a payload described as "/shop" with status
                        // 503 and no throwable gives "/shop (Status 503)" and event type 1, while
                        // status 404 gives type 3 with no extra text.
                        if (throwable != null) {
                           if (description == null) {
                              description = state.payload.getDescription();
                           }

                           if (throwable.getCause() != null) {
                              throwable = throwable.getCause();
                           }

                           result = throwable;

                           // toString on the throwable may itself throw, so the class name is used
                           // instead.
                           try {
                              description = description + " (Throwable: " + throwable.toString() + ")";
                           } catch (Throwable e) {
                              description = description + " (Throwable: " + throwable.getClass().getName() + ")";
                           }

                           eventType = 2;
                        } else if (state.status == 404) {
                           result = state.status;
                           eventType = 3;
                        } else if (state.status >= 400) {
                           result = state.status;
                           if (description == null) {
                              description = state.payload.getDescription();
                           }

                           description = description + " (Status " + state.status + ")";
                           eventType = 1;
                        }
                     }

                     if (state.startTime != 0L) {
                        state.threadManager.exitInterceptionMethod(state.startTime, result);
                     }

                     if (state.endTime != 0L) {
                        state.threadManager.exitInterceptionMethod(state.endTime, result);
                     }

                     InterceptionStack interceptions = state.cache;

                     // Interceptions pushed by enterHttpInterception are exited in reverse order.
                     // If any exit returns false, the event is downgraded to type 0.
                     while(!interceptions.isEmpty()) {
                        long methodId = interceptions.pop(0L);
                        if (!state.threadManager.exitInterceptionMethod(methodId, result)) {
                           eventType = 0;
                        }
                     }

                     if (state.payload != null) {
                        RequestEvent event = (RequestEvent)this.contextImpl.createEvent(state.threadManager, state.payload, eventType, null);
                        if (description != null) {
                           event.setDescription(this.contextImpl, description);
                        }

                        this.contextImpl.addEvent(event);
                     }
                  }
               } finally {
                  state.reset();
               }
            }
         }

         // This runs even when depth was already zero, and the guard keeps counter from going
         // negative.
         if (statusCode == 2 && state.counter > 0) {
            --state.counter;
         }

      }
   }

   /**
    * The type of a servlet class is computed once, using the jakarta flag of the accessor, and
    * then served from the cache. The servlet path is recorded only on that first sighting, and
    * only for type 2 when no type 2 call is already in progress.
    */
   private int classifyRequest(ServletRequestAccessor accessor, RequestState state, ProbeContext3 context, Class servletClass, Object request) {
      ProbeTypeCache typeCache = context.getTypeCache();
      Integer cachedType = typeCache.getType(servletClass);
      int type;
      if (cachedType == null) {
         type = typeCache.determineType(accessor.isJakarta(), servletClass);
         typeCache.putType(servletClass, type);
         if (request != null && type == 2 && state.counter == 0) {
            this.recordServletPath(accessor, typeCache, servletClass, request);
         }

         return type;
      } else {
         type = cachedType;
         return type;
      }
   }

   /**
    * Errors while reading the path are ignored, and a null path is not stored.
    */
   private void recordServletPath(ServletRequestAccessor accessor, ProbeTypeCache typeCache, Class servletClass, Object request) {
      if (request != null) {
         try {
            String servletPath = accessor.getServletPath(request);
            if (servletPath != null) {
               typeCache.addServletPath(servletClass, servletPath, 2);
            }
         } catch (Throwable e) {
            ;
         }

      }
   }

   /**
    * In PATH mode, or when no scripts are available, the URI itself names the request. Otherwise
    * each script is asked in turn. A non-null name enters an interception of type 20 plus the
    * script index, and with several scripts the names are joined by tabs; for example, names "A"
    * and "B" from two scripts give "A\tB" with types 20 and 21. If every script threw, the URI is
    * used with type 1. If scripts ran but all returned null, the result is null and no
    * interception is entered.
    */
   private String resolveRequestName(ServletRequestAccessor accessor, String requestUri, Object request, RequestState state) {
      String result = null;

      try {
         RequestResolverScript[] scripts = this.getScripts(accessor, request, state, accessor.getHttpServletRequestClass());
         if (scripts != null && lookupMode != SplitResolution.PATH) {
            boolean resolved = false;
            StringBuilder builder = null;

            for(int i = 0; i < scripts.length; ++i) {
               try {
                  String name = scripts[i].getName(AgentContext.getScriptContext(), state.wrapPayload(accessor, request, requestUri));
                  resolved = true;
                  if (name != null) {
                     this.enterHttpInterception(name, 20 + i, state);
                     if (scripts.length > 1) {
                        if (builder == null) {
                           builder = new StringBuilder(name);
                        } else {
                           builder.append('\t').append(name);
                        }
                     } else {
                        result = name;
                     }
                  }
               } catch (Throwable e) {
                  if (DEBUG_SPLITTING) {
                     e.printStackTrace();
                  }
               }
            }

            if (builder != null) {
               result = builder.toString();
            } else if (!resolved && scripts.length > 0) {
               this.enterHttpInterception(requestUri, 1, state);
               result = requestUri;
            }
         } else {
            this.enterHttpInterception(requestUri, 1, state);
            result = requestUri;
         }
      } catch (Throwable e) {
         ;
      }

      return result;
   }

   private RequestResolverScript[] getScripts(ServletRequestAccessor accessor, Object request, RequestState state, Class requestClass) {
      if (accessor.isJakarta()) {
         // Scripts are cached per state and reloaded only when the configured name array or lookup
         // mode has changed since the last load. Loading uses the class loader of the request
         // class. The javax and jakarta paths keep separate caches, so each request API gets its
         // own script instances.
         if (request != null && (jakartaScriptNames != state.resolverNames || lookupMode != state.resolution) && requestClass != null) {
            state.resolverNames = jakartaScriptNames;
            state.resolution = lookupMode;
            state.genericResolvers = loadScripts(state.resolverNames, requestClass.getClassLoader());
         }

         return state.genericResolvers;
      } else {
         if (request != null && (scriptNames != state.splitParts || lookupMode != state.resolution) && requestClass != null) {
            state.splitParts = scriptNames;
            state.resolution = lookupMode;
            state.servletResolvers = loadScripts(state.splitParts, requestClass.getClassLoader());
         }

         return state.servletResolvers;
      }
   }

   private void enterHttpInterception(String name, int type, RequestState state) {
      // Does nothing when timing is off, so the stack drained in processError then stays empty.
      if (name != null && timingEnabled) {
         long methodId = state.threadManager.enterInterceptionMethod("HTTP: " + name, type, true);
         state.cache.push(methodId);
      }

   }

   /**
    * A failure on any name discards the whole array and returns null, which resolveRequestName
    * treats as no scripts. A null names array also yields null.
    */
   public static RequestResolverScript[] loadScripts(String[] names, ClassLoader loader) {
      try {
         if (names != null) {
            RequestResolverScript[] scripts = new RequestResolverScript[names.length];

            for(int i = 0; i < names.length; ++i) {
               scripts[i] = (RequestResolverScript)ScriptLoader.load(names[i], loader);
            }

            return scripts;
         }
      } catch (Throwable e) {
         System.err.println("ZendeNo> Could not load scripts " + Arrays.toString(names));
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Timing can be turned on only while the probe is enabled, but it can always be turned off.
    * Example: with probeEnabled false, setTimingEnabled(true) leaves timingEnabled false.
    */
   public static void setTimingEnabled(boolean enabled) {
      if (probeEnabled || !enabled) {
         timingEnabled = enabled;
      }

   }

   @Override
   public void setConfiguration(ProbeConfig config, ConfigMode mode, boolean flag) {
      super.setConfiguration(config, mode, flag);
      if (config instanceof ServletProbeConfig) {
         ServletProbeConfig servletConfig = (ServletProbeConfig)config;
         probeEnabled = servletConfig.getSplitEnabled();
         includeQuery = servletConfig.getFullQuery();
         lookupMode = servletConfig.getSplitResolution();
         scriptNames = servletConfig.getResolvers();
         // In SCRIPT_SERVLET mode, each script name gets a variant named with the _Jakarta suffix,
         // and ScriptLoader is told to build it through JAKARTA_TRANSFORMER. In every other mode,
         // jakarta requests share the same array as javax requests.
         if (scriptNames != null && lookupMode == SplitResolution.SCRIPT_SERVLET) {
            String[] jakartaNames = new String[scriptNames.length];

            for(int i = 0; i < jakartaNames.length; ++i) {
               jakartaNames[i] = scriptNames[i] + "_Jakarta";
               ScriptLoader.registerVariant(scriptNames[i], jakartaNames[i], JAKARTA_TRANSFORMER);
            }

            jakartaScriptNames = jakartaNames;
         } else {
            jakartaScriptNames = scriptNames;
         }
      }

      // DISABLED overrides the split setting from the config. Timing then follows the global
      // interception flag only while the probe stays enabled.
      if (mode == ConfigMode.DISABLED) {
         probeEnabled = false;
      }

      if (!probeEnabled) {
         timingEnabled = false;
      } else {
         timingEnabled = AgentSettings.interceptionEnabled;
      }

      this.delegate.setConfiguration(config, mode, flag);
   }

   @Override
   public AbstractProbe tracking(boolean enabled, boolean[] flags, int value) {
      this.delegate.tracking(enabled, flags, value);
      return super.tracking(enabled, flags, value);
   }

   @Override
   public void setRecording(boolean recording, boolean flag1, boolean flag2) {
      this.delegate.setRecording(recording, flag1, flag2);
      super.setRecording(recording, flag1, flag2);
   }

   @Override
   public void setContext(ProbeContext3 context) {
      this.delegate.setContext(context);
      super.setContext(context);
   }

   @Override
   public void setRecorder(ProbeRecorder recorder) {
      this.delegate.setRecorder(recorder);
      super.setRecorder(recorder);
   }

   static {
      // Until a configuration arrives, requests are named by path and timing stays off.
      lookupMode = SplitResolution.PATH;
      probeEnabled = false;
      timingEnabled = false;
      includeQuery = false;
   }

   /**
    * Presents one servlet request to resolver scripts, fetching the query string and method lazily
    * through the accessor. initialize clears every cached value, so an adapter can be reused for
    * another request.
    */
   public static class RequestAdapter implements HttpRequest {
      // Marker meaning the query string has not been fetched yet
      private static final String UNKNOWN_QUERY = "__zendeno_unknown_query";
      private ServletRequestAccessor probe;
      private Object request;
      private String requestUri;
      private String requestString;
      private String queryString;
      private String method;
      private final Object[] headerArgs = new Object[1];

      public void initialize(ServletRequestAccessor accessor, Object request, String requestUri) {
         this.probe = accessor;
         this.request = request;
         this.requestUri = requestUri;
         this.requestString = null;
         this.queryString = "__zendeno_unknown_query";
         this.method = null;
      }

      public String getRequestURI() {
         return this.requestUri;
      }

      public String getQueryString() {
         // The sentinel is compared by identity with the literal assigned in initialize. A null
         // result from the accessor is cached as well, so the reflective call runs at most once
         // per initialize.
         if (this.queryString == "__zendeno_unknown_query") {
            this.queryString = this.probe.getQueryString(this.request);
         }

         return this.queryString;
      }

      /**
       * Example: URI "/a" with query "x=1" gives "/a?x=1", and a null query gives "/a".
       */
      public String getRequestString() {
         if (this.requestString == null) {
            String query = this.getQueryString();
            if (query == null) {
               this.requestString = this.requestUri;
            } else {
               this.requestString = this.requestUri + "?" + query;
            }
         }

         return this.requestString;
      }

      public String getMethod() {
         if (this.method == null) {
            this.method = this.probe.getMethod(this.request);
         }

         return this.method;
      }

      public String getHeader(String name) {
         // The one-element argument array is shared, so the name is written into it before each
         // reflective call.
         this.headerArgs[0] = name;
         return this.probe.getHeader(this.request, this.headerArgs);
      }

      public Object getRequestObject() {
         return this.request;
      }
   }

   public static class ScriptSet {
      final int count;
      final String[] names;

      public ScriptSet(int count, String[] names) {
         this.count = count;
         this.names = names;
      }
   }
}
