/*
 * Instruments servlet service calls to produce per-request payloads, events and HTTP telemetry.
 * doServiceCall runs on entry. It caches reflective request accessors, classifies the servlet
 * class, and for the outermost qualifying call reads the request URI and a header. It then creates
 * a timed payload, resolves a request name through optional scripts, and enters interception
 * methods whose ids it keeps in the per-thread ServletThreadState. doServiceError runs on exit.
 * When depth returns to 0 it submits the payload, derives a status from the exception or HTTP
 * status code, exits those interception methods, emits the event and resets the thread state.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.probe.NameCache;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.structures.CallSiteKey;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.tracking.ProbeContext2;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.collections.SplitStateHandle;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.Arrays;

public class ServletProbe extends AbstractServletProbe {
   /**
    * Read from the zendeno.debugSplitting system property; it only controls printing of
    * request-resolver script failures.
    */
   private static final boolean debugSplitting = Boolean.getBoolean("zendeno.debugSplitting");

   /**
    * Header values with this prefix name a JavaScript method rather than a call-site key.
    */
   private static final String javaScriptPrefix = "J1:";
   
   // configuration parameters
   private int scriptMode;
   /**
    * Compared by reference against each thread's resolvedNames, so a new array from
    * setConfiguration makes each thread reload its scripts on its next request.
    */
   private String[] scriptNames;
   /**
    * Static, so one setConfiguration call changes these for every ServletProbe instance.
    */
   private static boolean probeEnabled = false;
   private static boolean telemetryEnabled = false;
   private static boolean includeQueryString = false;

   /**
    * Used as the event status and as the indexes in getMetaData's telemetry: 0 completed, 1 and 2
    * errors, 3 not found.
    */
   private static final int STATUS_OK = 0;
   private static final int STATUS_ERROR = 1;
   private static final int STATUS_EXCEPTION = 2;
   private static final int STATUS_NOT_FOUND = 3;

   public ServletProbe() {
      super("X-ejt-ws-cs");
   }

   @Override
   public ProbeMetaData getMetaData() {
      // The int arrays select which status values each telemetry counts; customTypeNames lists
      // names for statuses 0 to 3 in order.
      MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Servlet/JSP").payload(true).events(true).telemetry(true);
      metaData.startTelemetryGroup("Page Impressions", true);
      metaData.addCountTelemetry("Completed", new int[] {0}, "pi", true);
      metaData.addCountTelemetry("Errors", new int[] {1, 2}, "pe", true);
      metaData.addCountTelemetry("Not Found", new int[] {3}, "pn", true);
      metaData.startTelemetryGroup("Average Request Duration");
      metaData.addAverageDurationTelemetry("Average Request Duration", new int[]{0, 1, 2, 3}, "rd", true);
      metaData.customTypeNames("Completed", "Error", "Exception", "Not Found");
      return metaData;
   }

   @Override
   protected boolean isEnabled() {
      return true;
   }

   @Override
   protected boolean hasServletApi() {
      return false;
   }

   /**
    * Called on entry of a servlet service method. Enters the interception methods and
    * prepares the payload for top level web requests.
    */
   @Override
   protected void doServiceCall(Object targetObject, Object argument) {
      ServletThreadState threadState = getState();
      // Built from the first non-null request's class and kept only if every accessor resolved;
      // otherwise it is retried on the next call.
      if (threadState.reflection == null && argument != null) {
         ServletReflection reflection = new ServletReflection(argument.getClass());
         if (reflection.allMethodsFound()) {
            threadState.reflection = reflection;
         }
      }
      // A null target gives type 0, which does nothing further; only types 1, 2 and 5 proceed.
      final int callType = targetObject == null ? 0 : cacheStatementName(threadState, contextImpl, targetObject.getClass(), argument);
      threadState.setStatus(callType);
      boolean success = callType == 1 || callType == 2 || callType == 5;
      if (success) {
         try {
            // Counts nested qualifying calls on this thread; doServiceError decrements it, so only
            // the outermost call, at depth 1, records the request.
            threadState.depth++;
            boolean isRecording = isTracking();
            boolean needTracking = telemetryEnabled || contextImpl.isRecording();
            // Only consider top level web requests
            if (threadState.depth == 1 && (isRecording || needTracking)) {
               Class servletClass = targetObject.getClass();
               // For ignored servlet classes, reported makes the exit path skip the payload and
               // event, while the state is still reset there.
               if (ignoredServlets.contains(servletClass.getName())) {
                  // just count this top level web request, but don't enter an InterceptionMethod
                  threadState.reported = true;
               } else {
                  String unfilteredPath = null;
                  CallSiteKey callSiteId = null;
                  String jsMethod = null;
                  try {
                     if (threadState.reflection != null) {
                        // A reflective failure leaves unfilteredPath and the header values null,
                        // which skips the tracking steps below.
                        unfilteredPath = (String) threadState.reflection.getRequestUriMethod.invoke(argument, OBJECTS_NO_PARAMETERS);
                        String headerName = ((String) threadState.reflection.getHeaderMethod.invoke(argument, pluginArgs));
                        if (headerName != null) {
                           if (headerName.startsWith(javaScriptPrefix)) {
                              jsMethod = headerName;
                           } else {
                              callSiteId = CallSiteKey.parse(headerName);
                           }
                        }
                     }
                  } catch (Throwable ignored) {
                  }
                  // unfilteredPath is non-null only when reflection exists, so the query-string
                  // invoke below can use it.
                  if (unfilteredPath != null && needTracking) {
                     ServletPayload payload = null;
                     if (contextImpl.isRecording()) {
                        if (includeQueryString) {
                           // servletPath is set only with includeQueryString; "/a" with query
                           // "x=1" becomes "/a?x=1", and a blank query adds nothing.
                           threadState.servletPath = unfilteredPath + withQueryPrefix((String) threadState.reflection.getQueryStringMethod.invoke(argument, OBJECTS_NO_PARAMETERS));
                        }
                        payload = new ServletPayload(null);
                        threadState.payload = payload;
                        ProbeHandler.fillTimingAndId(contextImpl, payload);
                     }
                     // Called even when not recording, because resolving the name also enters the
                     // HTTP telemetry methods; the description falls back to the raw path when no
                     // name comes back.
                     String resolvedName = resolveRequestName(unfilteredPath, argument, threadState);
                     if (payload != null) {
                        payload.setDescription(contextImpl, resolvedName != null ? resolvedName : unfilteredPath);
                     }
                  }
                  if (jsMethod != null && SplitDispatcher.enabled) {
                     long id = ProbeHandler.getJavaScriptMethodId(jsMethod);
                     ((ZendeNoThreadManager) threadState.threadManager).enterSpecialMethod(id, 0);
                     // endTime holds the JavaScript method id here, and doServiceError passes it
                     // to exitInterceptionMethod.
                     threadState.endTime = id;
                  }
                  if (callSiteId != null && isRecording) {
                     // startTime holds the id of the call-site interception, which is exited in
                     // doServiceError.
                     threadState.startTime = threadState.threadManager.enterInterceptionMethod(callSiteId, 4);
                  }
               }
            }
            if (callType == 2) {
               // While nesting is above 0, cacheStatementName records no servlet names.
               threadState.nesting++;
            }
         } catch (Throwable e) {
            try {
               // Anything handleThrowable throws is only printed, so this block never throws out
               // of doServiceCall.
               handleThrowable(e);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
         }
      }
   }

   private static String withQueryPrefix(String queryString) {
      if (queryString == null || queryString.trim().length() == 0) {
         return "";
      } else {
         return "?" + queryString;
      }
   }

   /**
    * Called on exit of a servlet service method. Exits the interception methods and
    * reports the event for top level web requests.
    */
   @Override
   protected void doServiceError(Throwable exception) {
      ServletThreadState threadState = getState();
      int nesting = threadState.getNesting();
      // Accepted with the same values 1, 2 and 5 that doServiceCall lets through.
      boolean success = nesting == 1 || nesting == 2 || nesting == 5;
      if (success) {
         if (threadState.depth > 0) {
            threadState.depth--;
            // Only the outermost exit finishes the request; the finally block resets thread state
            // even when reported was set or a step throws.
            if (threadState.depth == 0) {
               try {
                  if (!threadState.reported) {
                     int status = STATUS_OK;
                     String path = null;
                     Object data = null;
                     if (threadState.payload != null) {
                        // finish submitting payload
                        threadState.payload.calculateTime(contextImpl);
                        contextImpl.submitPayload(threadState.payload);
                        if (threadState.servletPath != null) {
                           path = threadState.servletPath;
                        }
                        // Check for Throwable
                        if (exception != null) {
                           if (path == null) {
                              path = threadState.payload.getDescription();
                           }
                           // Only one level of cause is unwrapped.
                           if (exception.getCause() != null) {
                              exception = exception.getCause();
                           }
                           data = exception;
                           try {
                              // toString may itself throw, in which case only the exception's
                              // class name is appended.
                              path = path + " (Throwable: " + exception.toString() + ")";
                           } catch (Throwable ex) {
                              path = path + " (Throwable: " + exception.getClass().getName() + ")";
                           }
                           status = STATUS_EXCEPTION;
                        } else if (threadState.statusCode == 404) {
                           data = Integer.valueOf(threadState.statusCode);
                           status = STATUS_NOT_FOUND;
                        } else if (threadState.statusCode >= 400) {
                           data = Integer.valueOf(threadState.statusCode);
                           if (path == null) {
                              path = threadState.payload.getDescription();
                           }
                           path = path + " (Status " + threadState.statusCode + ")";
                           status = STATUS_ERROR;
                        }
                     }

                     // Exits happen in this order: the call-site interception, then the JavaScript
                     // method, then every id pushed by enterHttpMethod, popped until counters is
                     // empty.
                     if (threadState.startTime != 0) {
                        threadState.threadManager.exitInterceptionMethod(threadState.startTime, data);
                     }

                     if (threadState.endTime != 0) {
                        threadState.threadManager.exitInterceptionMethod(threadState.endTime, data);
                     }
                     SplitStateHandle handle = threadState.counters;
                     while (!handle.isEmpty()) {
                        if(!threadState.threadManager.exitInterceptionMethod(handle.pop(0), data)) {
                           // If any of these exits returns false, the event goes out with status
                           // 0.
                           status = 0;
                        }
                     }

                     if (threadState.payload != null) {
                        // Events are only created when a payload exists, which happens only while
                        // recording.
                        ProbeEvent event = (ProbeEvent) contextImpl.createEvent(threadState.threadManager, threadState.payload, status, null);
                        if (path != null) {
                           event.setDescription(contextImpl, path);
                        }
                        contextImpl.addEvent(event);
                     }
                  }
               } finally {
                  threadState.reset();
               }
            }
         }
         // Mirrors the increment that doServiceCall makes for type-2 calls and never goes below 0.
         if (nesting == 2 && threadState.nesting > 0) {
            threadState.nesting--;
         }
      }
   }

   /**
    * The classification is cached per class in the NameCache. The servlet path is recorded only on
    * the first miss, only for type 2, and only outside nested type-2 calls.
    */
   private int cacheStatementName(ServletThreadState threadState, ProbeContext2 contextImpl, Class servletClass, Object argument) {
      NameCache cache = contextImpl.getNameCache();
      Integer result = cache.lookup(servletClass);
      if (result == null) {
         int cst = cache.classify(servletClass);
         cache.store(servletClass, cst);
         if (argument != null && cst == 2 && threadState.nesting == 0) {
            recordStatementName(threadState, cache, servletClass, argument);
         }
         return cst;
      }
      return result;
   }

   private void recordStatementName(ServletThreadState threadState, NameCache cache, Class servletClass, Object argument) {
      if (argument != null) {
         if (threadState.reflection != null) {
            try {
               // Non-String results and reflective failures are ignored, leaving the class without
               // a recorded name.
               Object path = threadState.reflection.getServletPathMethod.invoke(argument, OBJECTS_NO_PARAMETERS);
               if (path instanceof String) {
                  cache.addName(servletClass, servletClass.getName(), (String) path, 2);
               }
            } catch (Throwable ignored) {
            }
         }
      }
   }

   public String resolveRequestName(String unfilteredPath, Object argument, ServletThreadState state) {
      String request = null;
      try {
         // The identity check reloads scripts once per new configuration array on each thread,
         // using the request class's class loader.
         if (argument != null && scriptNames != state.resolvedNames && state.reflection != null && state.reflection.servletRequestClass != null) {
            state.resolvedNames = scriptNames;
            state.resolvers = loadScripts(state.resolvedNames, state.reflection.servletRequestClass.getClassLoader());
         }
         RequestResolverScript[] resolvers = state.resolvers;
         // Scripts run only when scriptMode is 2; otherwise the raw path is used with task type 1.
         if (resolvers != null && scriptMode == 2) {
            boolean scriptRan = false;
            StringBuilder builder = null;
            for (int i = 0; i < resolvers.length; i++) {
               try {
                  String name = resolvers[i].getName(GlobalScriptContext.getInstance(), argument);
                  scriptRan = true;
                  if (name != null) {
                     // Each non-null result enters its own HTTP method with task type 20 plus the
                     // script index, e.g. 21 for the second script.
                     enterHttpMethod(name, 20 + i, state);
                     // With several scripts the names are joined by tabs, e.g. "cart\tcheckout"; a
                     // single script's name is returned as is.
                     if (resolvers.length > 1) {
                        if (builder == null) {
                           builder = new StringBuilder(name);
                        } else {
                           builder.append('\t').append(name);
                        }
                     } else {
                        request = name;
                     }
                  }
               } catch (Throwable e) {
                  if (debugSplitting) {
                     e.printStackTrace();
                  }
               }
            }
            if (builder != null) {
               request = builder.toString();
            } else if (!scriptRan && resolvers.length > 0) {
               enterHttpMethod(unfilteredPath, 1, state);
               request = unfilteredPath;
            }
         } else {
            enterHttpMethod(unfilteredPath, 1, state);
            request = unfilteredPath;
         }
      } catch (Throwable ignored) {
      }
      return request;
   }

   protected void enterHttpMethod(String request, int taskType, ServletThreadState state) {
      // Does nothing unless telemetry is on; each id pushed here is popped and exited in
      // doServiceError.
      if (request != null && telemetryEnabled) {
         long id = state.threadManager.enterInterceptionMethod("HTTP: " + request, taskType);
         state.counters.push(id);
      }
   }

   private static RequestResolverScript[] loadScripts(String[] names, ClassLoader servletRequestClassLoader) {
      if (names != null) {
         try {
            // One failing script makes the whole load return null, so resolveRequestName falls
            // back to the raw path.
            RequestResolverScript[] result = new RequestResolverScript[names.length];
            for (int i = 0; i < names.length; i++) {
               result[i] = (RequestResolverScript) SessionLoader.newScript(names[i], servletRequestClassLoader);
            }
            return result;
         } catch (Throwable throwable) {
            System.err.println("ZendeNo> Could not load scripts " + Arrays.toString(names));
            throwable.printStackTrace();
         }
      }
      return null;
   }

   public static void setTelemetry(boolean flag) {
      // Telemetry can be switched on only while the probe is enabled, but it can always be
      // switched off.
      if (probeEnabled || !flag) {
         telemetryEnabled = flag;
      }
   }

   @Override
   public void setConfiguration(Probe2 probeConfig, ToggleState dflt, boolean enableInstrumentation) {
      super.setConfiguration(probeConfig, dflt, enableInstrumentation);
      if (probeConfig instanceof RequestResolverConfig) {
         RequestResolverConfig config = (RequestResolverConfig) probeConfig;
         probeEnabled = config.isUrlSplitting();
         includeQueryString = config.isFullQuery();

         this.scriptNames = config.getRequestResolvers();
         this.scriptMode = config.getSplittingResolution();
      }

      // A DISABLED default overrides the url-splitting setting; telemetry then follows
      // SplitDispatcher.enabled only if the probe is still enabled.
      if (dflt == ToggleState.DISABLED) {
         ServletProbe.probeEnabled = false;
      }

      if (!ServletProbe.probeEnabled) {
         telemetryEnabled = false;
      } else {
         telemetryEnabled = SplitDispatcher.enabled;
      }
   }

   public static class IndexedNames {
      final int index;
      final String[] names;

      public IndexedNames(int index, String[] names) {
         this.index = index;
         this.names = names;
      }
   }
}
