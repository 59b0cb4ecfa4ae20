/*
 * Carries a tracing context across remote calls in both directions, keeping its per-thread state
 * in a ThreadLocal. On the sending side, enterCallSiteHook or attachRemoteContext opens a tracker
 * call site and stores its ids. recordRemoteContext then writes those ids as a prefixed string
 * into the connection's abbreviation list, or attachRemoteContext writes them into a context-data
 * map. On the receiving side, enterRemoteInterception, processIncomingArguments and
 * applyReturnedContext find that string, parse it into a TracingHeader and enter an interception
 * method whose id is held until an exit hook. The exit hooks clear the stored id before telling
 * the tracker, so a repeated exit does nothing.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.structures.TracingHeader;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.reflect.HttpConstants;
import com.zendeno.agent.util.reflect.MethodLookup;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

public class RemoteTrackingProbe extends AbstractProbe {
    private static final String REMOTE_CONTEXT_KEY = "__ejt.rcs";
    public static final String PROCESS_CONTEXT_KEY = "__ejt.pcs";

    /**
     * Each thread gets its own state object, created on first get, so the call-site and
     * interception ids of concurrent requests do not mix.
     */
    private ThreadLocal<ThreadRemoteState> threadState = new ThreadLocal<ThreadRemoteState>() {
        protected ThreadRemoteState createState() {
            return new ThreadRemoteState();
        }

        @Override
        protected ThreadRemoteState initialValue() {
            return createState();
        }
    };

    /**
     * Key under which the encoded call site is stored in context maps, and also the prefix that
     * marks it inside the abbreviation list.
     */
    private final String contextKey;

    public RemoteTrackingProbe(String contextKey) {
        super(false);
        this.contextKey = contextKey;
    }

    /**
     * Uses the same value as REMOTE_CONTEXT_KEY; the other constructor lets the caller choose the
     * key.
     */
    public RemoteTrackingProbe() {
        super(true);
        this.contextKey = "__ejt.rcs";
    }

    private ThreadRemoteState currentState() {
        return this.threadState.get();
    }

    /**
     * Suppression is a single flag, not a counter: two begins followed by one end leave it
     * cleared. While it is set, enterCallSiteHook opens no call site.
     */
    public void beginSuppression(Class cls, Object host) {
        ThreadRemoteState state = currentState();
        state.suppressed = true;
    }

    public void endSuppression(Class cls) {
        ThreadRemoteState state = currentState();
        state.suppressed = false;
    }

    /**
     * Acts only while a call site is open on this thread (callSiteId non-zero), because the
     * written string encodes that call site's ids.
     */
    public void recordRemoteContext(Class cls, Object host, Object connection) {
        if (!isRemoteTracking()) return;
        ThreadRemoteState state = currentState();
        int callSiteId = state.callSiteId;
        if (callSiteId == 0 || connection == null) return;
        // Retry with the alternate access strategy if the first one rejects the target
        try {
            writeRemoteContext(state, false, connection, callSiteId, state.methodId);
        } catch (IllegalArgumentException e) {
            // If the fallback attempt also throws, the exception propagates to the caller.
            writeRemoteContext(state, true, connection, callSiteId, state.methodId);
        }
    }

    /**
     * Both method handles start as the sentinel, are looked up once through the class hierarchy,
     * and are then reused from the cached accessor. The written value is contextKey followed by
     * CallSite.getRemoteString of the ids. A null abbreviation object skips the write.
     */
    private void writeRemoteContext(ThreadRemoteState state, boolean useFallbackStrategy, Object connection, int callSiteId, long methodId) {
        RemoteAccessor accessor = (RemoteAccessor) state.lookupFor(connection, useFallbackStrategy);
        if (accessor.getAbbrevsMethod == HttpConstants.sentinelMethod) {
            accessor.getAbbrevsMethod = MethodLookup.findMethodHierarchy(connection.getClass(), "getAbbrevs", new Class[0]).method;
        }
        Object abbrevs = accessor.invokeMethod(useFallbackStrategy, accessor.getAbbrevsMethod, connection);

        if (abbrevs != null) {
            if (accessor.addAbbrevMethod == HttpConstants.sentinelMethod) {
                accessor.addAbbrevMethod = MethodLookup.findMethodHierarchy(abbrevs.getClass(), "addAbbrev", Object.class).method;
            }
            accessor.invokeMethodArgs(useFallbackStrategy, accessor.addAbbrevMethod, abbrevs,
                    this.contextKey + CallSite.getRemoteString(callSiteId, methodId));
        }
    }

    /**
     * Reads the abbrevs field of the object returned by the connection's getAbbrevs and returns
     * the first String that starts with contextKey, parsed after the prefix is stripped. For
     * example, with key "K" the element "Kxyz" is parsed as "xyz". A non-collection value,
     * non-String elements or no match give null.
     */
    private TracingHeader extractRemoteId(ThreadRemoteState state, boolean useFallbackStrategy, Object connection) {
        RemoteAccessor accessor = (RemoteAccessor) state.lookupFor(connection, useFallbackStrategy);
        Object abbrevs = accessor.getAbbrevs(useFallbackStrategy, connection);
        if (abbrevs instanceof Collection) {
            for (Object abbrev : (Collection) abbrevs) {
                if (abbrev instanceof String) {
                    String abbrevStr = (String) abbrev;
                    if (abbrevStr.startsWith(this.contextKey)) {
                        return TracingHeader.parse(abbrevStr.substring(this.contextKey.length()));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Does nothing when remote tracking is off or the connection is null. The fallback strategy is
     * tried once if the first extraction throws IllegalArgumentException.
     */
    public void enterRemoteInterception(Class cls, Object host, Object connection) {
        if (!isRemoteTracking()) return;
        if (connection == null) return;
        ThreadRemoteState state = currentState();
        TracingHeader remoteId = null;
        try {
            remoteId = extractRemoteId(state, false, connection);
        } catch (IllegalArgumentException e) {
            remoteId = extractRemoteId(state, true, connection);
        }
        if (remoteId != null) {
            // The returned id replaces any stored interceptionId without exiting it;
            // exitRemoteInterception closes it later.
            state.interceptionId = getInterceptorRecorder().getTracker().enterInterceptionMethod(remoteId, 5, false);
        }
    }

    public void exitRemoteInterceptionEntry(Class cls) {
        exitRemoteInterception();
    }

    /**
     * Only the last argument is examined, and only if it is a Map. A null or empty argument array
     * is ignored.
     */
    public void processIncomingArguments(Class cls, Object host, Object[] args) {
        if (!isRemoteTracking()) return;
        if (args == null || args.length <= 0) return;
        Object lastArg = args[args.length - 1];
        if (!(lastArg instanceof Map)) return;
        applyRemoteContext((Map) lastArg);
    }

    private void applyRemoteContext(Map context) {
        Object contextValue = context.get(this.contextKey);
        if (contextValue instanceof String) {
            TracingHeader remoteId = TracingHeader.parse((String) contextValue);
            ThreadRemoteState state = currentState();
            // An inbound context is ignored while this thread has its own call site open. A value
            // that does not parse (null header) is ignored too.
            if (remoteId != null && state.callSiteId == 0) {
                state.interceptionId = getInterceptorRecorder().getTracker().enterInterceptionMethod(remoteId, 5, false);
            }
        }
    }

    public void exitInterceptionOnReturn(Class cls) {
        exitRemoteInterception();
    }

    /**
     * takeInterceptionId clears the id first, so the return and error hooks can both run without
     * exiting the tracker twice.
     */
    private void exitRemoteInterception() {
        ThreadRemoteState state = currentState();
        long interceptionId = state.takeInterceptionId();
        if (interceptionId != 0L) {
            getInterceptorRecorder().getTracker().exitInterceptionMethod(interceptionId, null);
        }
    }

    public void enterCallSiteHook(String methodName, Class cls, Object host) {
        if (!isRemoteTrackingUpdatePossible()) return;
        ThreadRemoteState state = currentState();
        if (state.suppressed) return;
        // A null CallSite from the tracker resets both ids to zero. recordRemoteContext and
        // exitCurrentCallSite then do nothing.
        state.setCallSite(getInterceptorRecorder().getTracker().enterCallSite(cls.getName(), methodName, false));
    }

    public void exitCallSiteHook(String methodName, Class cls) {
        exitCurrentCallSite();
    }

    public void injectRemoteContext(Class cls, Object host, Object invocationContext) {
        if (!isRemoteTrackingUpdatePossible()) return;
        ThreadRemoteState state = currentState();
        attachRemoteContext(cls, state, state.getContextDataMap(invocationContext));
    }

    /**
     * Opens a call site under the fixed method name processInvocation and puts its encoded ids
     * into the map under contextKey. If the tracker returns no call site, the map is left
     * untouched. A call site already stored in state is overwritten without an exit.
     */
    public void attachRemoteContext(Class cls, ThreadRemoteState state, Map contextData) {
        if (contextData == null) return;
        state.setCallSite(getInterceptorRecorder().getTracker().enterCallSite(cls.getName(), "processInvocation", false));
        if (state.callSiteId != 0) {
            contextData.put(this.contextKey, CallSite.getRemoteString(state.callSiteId, state.methodId));
        }
    }

    public void exitCallSiteOnReturn(Class cls) {
        exitCurrentCallSite();
    }

    /**
     * Unlike getContextDataMap, the value is fetched uncast and checked with instanceof, so a
     * non-Map result is skipped instead of failing.
     */
    public void applyReturnedContext(Class cls, Object host, Object returnedContext) {
        if (!isRemoteTracking()) return;
        if (returnedContext == null) return;
        ThreadRemoteState state = currentState();
        Object contextData = state.getContextDataValue(returnedContext);
        if (!(contextData instanceof Map)) return;
        applyRemoteContext((Map) contextData);
    }

    public void exitInterceptionOnError(Class cls) {
        exitRemoteInterception();
    }

    public void attachContextFromMap(Class cls, Object host, Object clientContext) {
        if (!isRemoteTrackingUpdatePossible()) return;
        if (clientContext == null) return;
        ThreadRemoteState state = currentState();
        attachRemoteContext(cls, state, state.getContextMap(clientContext));
    }

    public void exitCallSiteOnError(Class cls) {
        exitCurrentCallSite();
    }

    /**
     * Calls the tracker's exitCallSite only if an id was stored, which keeps it balanced with the
     * enterCallSite calls that produced a non-null call site.
     */
    private void exitCurrentCallSite() {
        ThreadRemoteState state = currentState();
        int callSiteId = state.resetCallSite();
        if (callSiteId != 0) {
            getInterceptorRecorder().getTracker().exitCallSite();
        }
    }

    /**
     * Each entry gives a target class in slash or dot form, a method name, a descriptor (null
     * where none is given), a flag value and a label. Three server-side invoke entries share the
     * label wlServer.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{
                new InterceptionDefinition("weblogic/rjvm/MsgAbbrevJVMConnection", "writeMsgAbbrevs",
                        "(Lweblogic/rjvm/MsgAbbrevOutputStream;)V", 6144)
                        .withName("wlWriteMsgAbbrevs").withArguments(new int[]{0}),
                new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendOneWay",
                        "()V", 16640).withName("client_sendOneWay"),
                new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendReceive",
                        null, 16640).withName("client_sendReceive"),
                new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendAsync",
                        null, 16640).withName("client_sendAsync"),
                new InterceptionDefinition("weblogic/rmi/internal/BasicServerRef", "invoke",
                        "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
                        16640)
                        .withName("wlServer").withArguments(new int[]{1}),
                new InterceptionDefinition("weblogic/rmi/internal/ActivatableServerRef", "invoke",
                        "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
                        16640)
                        .withName("wlServer").withArguments(new int[]{1}),
                new InterceptionDefinition("weblogic/rmi/internal/activation/ActivatableServerRef", "invoke",
                        "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
                        16640)
                        .withName("wlServer").withArguments(new int[]{1}),
                new InterceptionDefinition("weblogic.jndi.internal.WLContextImpl", "lookup",
                        "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;", 16640)
                        .withName("wlLookup"),
                new InterceptionDefinition("org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver", "processInvocation",
                        "(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V",
                        16640)
                        .withName("jbClient").withArguments(new int[]{0}),
                new InterceptionDefinition("org.jboss.ejb.protocol.remote.RemoteEJBReceiver", "processInvocation",
                        "(Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V", 16640)
                        .withName("jbClient11").withArguments(new int[]{0}),
                new InterceptionDefinition("org/jboss/as/ejb3/remote/protocol/versionone/MethodInvocationMessageHandler", "invokeMethod",
                        null, 16640)
                        .withName("jbServer").withAllArguments(),
                new InterceptionDefinition("org.jboss.as.ejb3.remote.AssociationImpl", "invokeWithIdentity",
                        "(Lorg/jboss/as/ee/component/ComponentView;Lorg/jboss/invocation/InterceptorContext;Lorg/wildfly/security/auth/server/SecurityIdentity;)Ljava/lang/Object;",
                        16640)
                        .withName("jbServer11").withArguments(new int[]{1})
        };
    }

    /**
     * Caches reflective handles for the remoting objects. Every handle starts as a sentinel
     * meaning not yet resolved. Each getter passes its current handle, the class of the object it
     * is given and a member name to the resolve helper, then invokes the result with the chosen
     * access strategy.
     */
    static class RemoteAccessor extends HttpConstants {
        private Method contextDataMapMethod = HttpConstants.sentinelMethod;
        private Method getAbbrevsMethod = HttpConstants.sentinelMethod;
        private Method addAbbrevMethod = HttpConstants.sentinelMethod;
        /**
         * Kept apart from getAbbrevsMethod: this one is found with resolveDeclaredMethod on the
         * read path, while the other is found through the class hierarchy on the write path.
         */
        private Method abbrevsGetterMethod = HttpConstants.sentinelMethod;
        private Field abbrevsField = HttpConstants.sentinelField;
        public Method clientContextMethod = HttpConstants.sentinelMethod;
        public Method invocationContextMethod = HttpConstants.sentinelMethod;
        public Method contextDataMethod = HttpConstants.sentinelMethod;

        /**
         * Works in two steps: getClientInvocationContext on the invocation, then getContextData on
         * that result. A null intermediate context gives null.
         */
        public Map getClientContextMap(boolean useFallbackStrategy, Object clientInvocation) {
            this.clientContextMethod = resolveMethod(this.clientContextMethod, clientInvocation.getClass(), "getClientInvocationContext");
            Object clientContext = invokeMethod(useFallbackStrategy, this.clientContextMethod, clientInvocation);
            if (clientContext == null) return null;

            this.invocationContextMethod = resolveMethod(this.invocationContextMethod, clientContext.getClass(), "getContextData");
            return (Map) invokeMethod(useFallbackStrategy, this.invocationContextMethod, clientContext);
        }

        public Object getContextDataValue(boolean useFallbackStrategy, Object invocation) {
            this.contextDataMethod = resolveMethod(this.contextDataMethod, invocation.getClass(), "getContextData");
            return invokeMethod(useFallbackStrategy, this.contextDataMethod, invocation);
        }

        /**
         * Makes the same call as getContextDataValue but keeps its own cached handle, and casts
         * the result, so a non-Map value throws ClassCastException.
         */
        public Map getContextDataMap(boolean useFallbackStrategy, Object invocation) {
            this.contextDataMapMethod = resolveMethod(this.contextDataMapMethod, invocation.getClass(), "getContextData");
            return (Map) invokeMethod(useFallbackStrategy, this.contextDataMapMethod, invocation);
        }

        /**
         * Returns the value of the abbrevs field, not the object returned by getAbbrevs. A null
         * from getAbbrevs gives null.
         */
        public Object getAbbrevs(boolean useFallbackStrategy, Object connection) {
            this.abbrevsGetterMethod = resolveDeclaredMethod(this.abbrevsGetterMethod, connection.getClass(), "getAbbrevs");
            Object abbrevs = invokeMethod(useFallbackStrategy, this.abbrevsGetterMethod, connection);
            if (abbrevs == null) return null;
            this.abbrevsField = resolveField(this.abbrevsField, abbrevs.getClass(), "abbrevs");
            return getField(useFallbackStrategy, this.abbrevsField, abbrevs);
        }
    }

    /**
     * Holds the per-thread state: the ids of the open call site and interception, and the
     * suppression flag. computeValue supplies a fresh RemoteAccessor for the inherited lookup
     * cache.
     */
    private static class ThreadRemoteState extends HttpConstants.CachedLookup {
        public int callSiteId;
        public long methodId;
        public long interceptionId;
        private boolean suppressed;

        protected RemoteAccessor newAccessor() {
            return new RemoteAccessor();
        }

        /**
         * Returns the id that was open and clears both ids, so callers can tell whether an exit is
         * due.
         */
        public int resetCallSite() {
            int previousId = this.callSiteId;
            this.callSiteId = 0;
            this.methodId = 0L;
            return previousId;
        }

        public long takeInterceptionId() {
            long id = this.interceptionId;
            this.interceptionId = 0L;
            return id;
        }

        /**
         * Each of the three wrappers tries the default access strategy first. On
         * IllegalArgumentException it repeats with the fallback strategy and its own accessor
         * lookup.
         */
        public Map getContextMap(Object clientContext) {
            try {
                return ((RemoteAccessor) lookupFor(clientContext, false))
                        .getClientContextMap(false, clientContext);
            } catch (IllegalArgumentException e) {
                return ((RemoteAccessor) lookupFor(clientContext, true))
                        .getClientContextMap(true, clientContext);
            }
        }

        public Object getContextDataValue(Object invocation) {
            try {
                return ((RemoteAccessor) lookupFor(invocation, false))
                        .getContextDataValue(false, invocation);
            } catch (IllegalArgumentException e) {
                return ((RemoteAccessor) lookupFor(invocation, true))
                        .getContextDataValue(true, invocation);
            }
        }

        public Map getContextDataMap(Object invocation) {
            try {
                return ((RemoteAccessor) lookupFor(invocation, false))
                        .getContextDataMap(false, invocation);
            } catch (IllegalArgumentException e) {
                return ((RemoteAccessor) lookupFor(invocation, true))
                        .getContextDataMap(true, invocation);
            }
        }

        public void setCallSite(CallSite cs) {
            if (cs == null) {
                this.callSiteId = 0;
                this.methodId = 0L;
            } else {
                this.callSiteId = cs.getId();
                this.methodId = cs.getMethodId();
            }
        }

        @Override
        protected Object computeValue() {
            return newAccessor();
        }
    }
}
