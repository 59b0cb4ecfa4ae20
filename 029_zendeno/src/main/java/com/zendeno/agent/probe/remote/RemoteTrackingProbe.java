/*
 * Propagates a call-site identity across remote calls. On the sending side it enters a call site
 * on the thread manager, keeps that site's ids per thread, and writes them into the outgoing
 * context or map under remoteKey. On the receiving side it reads that key back, parses a
 * RemoteCallSite and enters an interception method so that the server work links to the caller.
 * Per-thread RemoteState holds the open ids, so each enter must be matched by its exit on the same
 * thread: call-site exits clear the site and exit the call site, and interception exits clear the
 * interception id and exit the interception.
 */
package com.zendeno.agent.probe.remote;

import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;

import java.util.Collection;
import java.util.Map;

public class RemoteTrackingProbe extends AbstractProbe {
  /**
   * Used by the no-argument constructor; readers match context strings that start with the key,
   * and maps are looked up by the exact key.
   */
  private static final String defaultRemoteKey = "__ejt.rcs";
  public static final String callSiteKey = "__ejt.pcs";
  /**
   * Each thread gets its own RemoteState from the supplied factory, so calls running on different
   * threads never see each other's ids.
   */
  private ThreadLocal<RemoteState> threadState = ThreadSupportProvider.getSupport().createThreadLocal(() -> new RemoteState());
  private final String remoteKey;

  /**
   * Per-thread record of the current outgoing call site (siteId and methodId, with 0 meaning
   * none), the open interception id (0 meaning none), and whether call-site entry is suppressed.
   */
  private static class RemoteState {
    public int siteId;
    public long methodId;
    public long interceptionId;
    private boolean suppressed;

    /**
     * Read-and-clear: a second exit on the same thread sees 0, so exitCallSite2 does not exit the
     * thread manager's call site twice.
     */
    public int takeSiteId() {
      int ret = siteId;
      siteId = 0;
      methodId = 0L;
      return ret;
    }

    /**
     * Read-and-clear, so exitInterception closes a given interception at most once.
     */
    public long takeInterceptionId() {
      long ret = interceptionId;
      interceptionId = 0L;
      return ret;
    }

    public void setCallSite(CallSite callSite) {
      // A null site from the thread manager resets both fields to 0, which later makes
      // injectContext and injectCallSite skip writing anything.
      if (callSite == null) {
        siteId = 0;
        methodId = 0L;
      } else {
        siteId = callSite.getId();
        methodId = callSite.getMethodId();
      }
    }
  }

  /**
   * Passes false to the base constructor, while the default constructor passes true.
   */
  public RemoteTrackingProbe(String remoteKey) {
    super(false);
    this.remoteKey = remoteKey;
  }

  public RemoteTrackingProbe() {
    super(true);
    remoteKey = defaultRemoteKey;
  }

  private RemoteState currentState() {
    return threadState.get();
  }

  /**
   * While the flag is set, enterClassCallSite records no new call site on this thread;
   * resumeRemote clears it.
   */
  public void suppressRemote() {
    RemoteState state = currentState();
    state.suppressed = true;
  }

  public void resumeRemote() {
    currentState().suppressed = false;
  }

  public void injectContext(ContextAccessor contextAccessor, Object o) {
    if (isRemoteTracking()) {
      RemoteState state = currentState();
      int siteId = state.siteId;
      // Nothing is written unless this thread has a recorded call site and the target object is
      // non-null.
      if (siteId != 0 && o != null) {
        contextAccessor.writeContext(o, siteId, state.methodId, remoteKey);
      }
    }
  }

  /**
   * Only a Collection context is searched. The first String element starting with remoteKey is
   * parsed from the text after the key, and a non-collection context or no matching element gives
   * null.
   */
  private RemoteCallSite extractRemoteSite(ContextAccessor contextAccessor, Object remoteInvocationContext) {
    Object context = contextAccessor.readContext(remoteInvocationContext);
    if (context instanceof Collection) {
      Collection c = (Collection) context;
      for (Object o : c) {
        if (o instanceof String) {
          String s = (String) o;
          if (s.startsWith(remoteKey)) {
            return RemoteCallSite.parse(s.substring(remoteKey.length()));
          }
        }
      }
    }
    return null;
  }

  /**
   * Stores the interception id so that exitRemoteCall can close it. When tracking is off, the
   * context is null or no site is found, interceptionId stays unchanged.
   */
  public void enterRemoteSite(ContextAccessor contextAccessor, Object remoteInvocationContext) {
    if (isRemoteTracking()) {
      if (remoteInvocationContext != null) {
        RemoteCallSite remoteCallSite = extractRemoteSite(contextAccessor, remoteInvocationContext);
        if (remoteCallSite != null) {
          RemoteState state = currentState();
          state.interceptionId = getInterceptorRecorder().getThreadManager().enterInterceptionMethod(
                  remoteCallSite, 5, false);
        }
      }
    }
  }

  public void exitRemoteCall() {
    exitInterception();
  }

  public void enterFromArguments(Object[] args) {
    if (!isRemoteTracking()) {
      return;
    }
    // Only the last argument is examined, and only if it is a Map; for example, with three
    // arguments only args[2] is checked.
    if (args != null && args.length > 0) {
      if (args[args.length - 1] instanceof Map) {
        enterFromMap((Map) args[args.length - 1]);
      }
    }
  }

  private void enterFromMap(Map remoteContext) {
    Object o = remoteContext.get(remoteKey);
    if (o instanceof String) {
      RemoteCallSite remoteCallSite = RemoteCallSite.parse((String) o);
      RemoteState remoteProbeState = currentState();
      // Entry is skipped when parsing yields null or when this thread already has an outgoing call
      // site recorded (siteId != 0).
      if (remoteCallSite != null && remoteProbeState.siteId == 0) {
        remoteProbeState.interceptionId = getInterceptorRecorder().getThreadManager().enterInterceptionMethod(remoteCallSite,
                5, false);
      }
    }
  }

  public void exitFromArguments() {
    exitInterception();
  }

  /**
   * Shared by exitRemoteCall, exitFromArguments and exitAsyncCall; if no interception id is
   * stored, the thread manager is not called.
   */
  private void exitInterception() {
    RemoteState remoteProbeState = currentState();
    long interceptionId = remoteProbeState.takeInterceptionId();
    if (interceptionId != 0L) {
      getInterceptorRecorder().getThreadManager().exitInterceptionMethod(interceptionId, null);
    }
  }

  /**
   * The call site is named from cls's name and the given name, so cls must be non-null whenever a
   * tracking update is possible.
   */
  public void enterClassCallSite(String name, Class cls) {
    if (isRemoteTrackingUpdatePossible()) {
      RemoteState remoteProbeState = currentState();
      if (!remoteProbeState.suppressed) {
        remoteProbeState.setCallSite(getInterceptorRecorder().getThreadManager().enterCallSite(cls.getName(), name, false));
      }
    }
  }

  public void exitProcessInvocation() {
    exitCallSite2();
  }

  /**
   * Client-side send: enters a call site under a fixed class name and publishes it into the map
   * that the accessor extracts from the invocation context.
   */
  public void enterRemoteReceiver(MapContextAccessor contextAccessor, Object invocationContext) {
    if (isRemoteTrackingUpdatePossible()) {
      injectCallSite("org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver", currentState(),
              contextAccessor.extractRemoteMap(invocationContext));
    }
  }

  private void injectCallSite(String prefix, RemoteState probeState, Map remoteMap) {
    // A null map skips entering the call site entirely, so the matching exit finds siteId 0 and
    // does nothing.
    if (remoteMap != null) {
      probeState.setCallSite(getInterceptorRecorder().getThreadManager().enterCallSite(prefix, "processInvocation", false));
      // The map entry is written only when the thread manager returned a site; its value is the
      // site and method id encoded by CallSite.toRemoteString.
      if (probeState.siteId != 0) {
        remoteMap.put(remoteKey, new CallSite(probeState.siteId, probeState.methodId).toRemoteString());
      }
    }
  }

  public void exitRemoteInvocation() {
    exitCallSite2();
  }

  /**
   * Response path: the value extracted from the response must be a Map, which is then handled like
   * an argument map, including the siteId check.
   */
  public void enterFromResponse(MapContextAccessor contextAccessor, Object remoteResponse) {
    if (isRemoteTracking()) {
      if (remoteResponse != null) {
        Object value = contextAccessor.extractValue(remoteResponse);
        if (value instanceof Map) {
          Map context = (Map) value;
          enterFromMap(context);
        }
      }
    }
  }

  public void exitAsyncCall() {
    exitInterception();
  }

  public void enterRemoteProtocol(MapContextAccessor contextAccessor, Object clientInvocationContext) {
    // Unlike enterRemoteReceiver, a null invocation context is rejected here before the accessor
    // is called.
    if (isRemoteTrackingUpdatePossible() && clientInvocationContext != null) {
      RemoteState remoteProbeState = currentState();
      injectCallSite("org.jboss.ejb.protocol.remote.RemoteEJBReceiver", remoteProbeState,
              contextAccessor.extractMap(clientInvocationContext));
    }
  }

  public void exitRemoteSend() {
    exitCallSite2();
  }

  /**
   * Exits the call site only when one was recorded by enterClassCallSite or injectCallSite; the
   * site fields are cleared either way.
   */
  private void exitCallSite2() {
    RemoteState remoteProbeState = currentState();

    if (remoteProbeState.takeSiteId() != 0) {
      getInterceptorRecorder().getThreadManager().exitCallSite();
    }
  }

  /**
   * Reads and writes the context object carried by an intercepted call. readContext must yield a
   * Collection of key-prefixed strings for extractRemoteSite to find a site.
   */
  public interface ContextAccessor {
    void writeContext(Object remoteInvocationContext, int siteId, long methodId, String remoteKey);

    Object readContext(Object o);
  }

  /**
   * Pulls maps or values out of intercepted invocation and response objects; a null or non-Map
   * result makes the callers do nothing.
   */
  public interface MapContextAccessor {
    Map extractRemoteMap(Object o);

    Map extractMap(Object o);

    Object extractValue(Object o);
  }

  /**
   * Each definition gives a class, method, descriptor and flags plus a key, and some add the
   * argument indices to capture and a loader context. The same key wlServer is reused for three
   * server-side classes with identical descriptors.
   */
  @Override
  public InterceptionDefinition[] getInterceptionMethods() {
    return new InterceptionDefinition[] {
            new InterceptionDefinition(
                    "weblogic/rjvm/MsgAbbrevJVMConnection",
                    "writeMsgAbbrevs",
                    "(Lweblogic/rjvm/MsgAbbrevOutputStream;)V",
                    6144L)
                    .withKey("wlWriteMsgAbbrevs")
                    .withArgumentIndices(new int[]{0})
                    .withLoaderContext(LoaderContextType.WEBLOGIC),

            new InterceptionDefinition(
                    "weblogic/rjvm/BasicOutboundRequest",
                    "sendOneWay",
                    "()V",
                    4294983936L)
                    .withKey("client_sendOneWay"),

            new InterceptionDefinition(
                    "weblogic/rjvm/BasicOutboundRequest",
                    "sendReceive",
                    null,
                    4294983936L)
                    .withKey("client_sendReceive"),

            new InterceptionDefinition(
                    "weblogic/rjvm/BasicOutboundRequest",
                    "sendAsync",
                    null,
                    4294983936L)
                    .withKey("client_sendAsync"),

            new InterceptionDefinition(
                    "weblogic/rmi/internal/BasicServerRef",
                    "invoke",
                    "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
                    16640L)
                    .withKey("wlServer")
                    .withArgumentIndices(new int[]{1})
                    .withLoaderContext(LoaderContextType.WEBLOGIC),
            new InterceptionDefinition(
                    "weblogic/rmi/internal/ActivatableServerRef",
                    "invoke",
                    "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
                    16640L)
                    .withKey("wlServer")
                    .withArgumentIndices(new int[]{1})
                    .withLoaderContext(LoaderContextType.WEBLOGIC),
            new InterceptionDefinition(
                    "weblogic/rmi/internal/activation/ActivatableServerRef",
                    "invoke",
                    "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
                    16640L)
                    .withKey("wlServer")
                    .withArgumentIndices(new int[]{1})
                    .withLoaderContext(LoaderContextType.WEBLOGIC),

            new InterceptionDefinition(
                    "weblogic.jndi.internal.WLContextImpl",
                    "lookup",
                    "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;",
                    16640L)
                    .withKey("wlLookup"),

            new InterceptionDefinition(
                    "org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver",
                    "processInvocation",
                    "(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V",
                    16640L)
                    .withKey("jbClient")
                    .withArgumentIndices(new int[]{0})
                    .withLoaderContext(LoaderContextType.WILDFLY),
            new InterceptionDefinition(
                    "org.jboss.ejb.protocol.remote.RemoteEJBReceiver",
                    "processInvocation",
                    "(Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V",
                    16640L)
                    .withKey("jbClient11")
                    .withArgumentIndices(new int[]{0})
                    .withLoaderContext(LoaderContextType.WILDFLY),
            new InterceptionDefinition(
                    "org/jboss/as/ejb3/remote/protocol/versionone/MethodInvocationMessageHandler",
                    "invokeMethod",
                    null,
                    16640L)
                    .withKey("jbServer")
                    .withDefaultContext(),

            new InterceptionDefinition(
                    "org.jboss.as.ejb3.remote.AssociationImpl",
                    "invokeWithIdentity",
                    "(Lorg/jboss/as/ee/component/ComponentView;Lorg/jboss/invocation/InterceptorContext;Lorg/wildfly/security/auth/server/SecurityIdentity;)Ljava/lang/Object;",
                    16640L)
                    .withKey("jbServer11")
                    .withArgumentIndices(new int[]{1})
                    .withLoaderContext(LoaderContextType.WILDFLY)
    };
  }
}
