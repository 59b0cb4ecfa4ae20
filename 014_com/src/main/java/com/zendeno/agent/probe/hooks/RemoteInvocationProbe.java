/*
 * Propagates a tracking token across remote calls so a call on the receiving side can be linked to
 * the call site that made it. Outbound hooks open a call site in the per-thread ThreadState. They
 * then write contextKey plus the site's remote string into the connection's abbrevs object or into
 * a context map. Inbound hooks find that string, parse it into a CallSiteKey and enter an
 * interception method whose handle waits in pendingMethod until the matching exit hook. Every
 * enter hook relies on its paired exit hook on the same thread to clear that state.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.CallSiteKey;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.reflect.AccessUtil;
import com.zendeno.agent.util.reflect.ReflectionCache;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

public class RemoteInvocationProbe extends AbstractProbe {
    /**
     * Used both as the prefix of the written abbrev and as the map key for the token, so a token
     * written under one key is only found by a probe using the same key.
     */
    private final String contextKey;
    private static final String remoteKeyName = "__ejt.rcs";

    public final static String pcsKey = "__ejt.pcs";
    /**
     * One ThreadState per thread, created by initialValue on the first get, so hooks on different
     * threads never share call-site or pending-method fields.
     */
    private ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>() {
        protected ThreadState createThreadState() {
            return new ThreadState();
        }

        protected ThreadState initialValue() {
            return createThreadState();
        }
    };

    public RemoteInvocationProbe(String contextKey) {
        this.contextKey = contextKey;
    }

    /**
     * With the default key, a written abbrev is "__ejt.rcs" immediately followed by the call
     * site's remote string.
     */
    public RemoteInvocationProbe() {
        this.contextKey = remoteKeyName;
    }

    private ThreadState getThreadState() {
        return threadState.get();
    }

    /**
     * Only enterCallSite2 checks this flag; the other enter hooks keep tracking while it is set.
     */
    public void suppressTracking(Class clazz, Object object) {
        getThreadState().suppressed = true;
    }

    public void resumeTracking(Class clazz) {
        getThreadState().suppressed = false;
    }

    /**
     * Does nothing when tracking is off, no call site is open on this thread, or the connection is
     * null. The call site is read, not taken, so it stays open until exitActiveCallSite clears it.
     */
    public void writeAbbrevsOnSend(Class clazz, Object object, Object connectionObject) {
        if (!isTracking()) {
            return;
        }

        ThreadState threadState = getThreadState();
        ProbeHandler.CallSite callSite = threadState.currentCallSite;
        if (callSite == null) {
            return;
        }

        if (connectionObject == null) {
            return;
        }

        try {
            writeAbbrevs(threadState, false, connectionObject, callSite);
        } catch (IllegalArgumentException e) {
            // The whole write is rerun with the flag true; an exception from this second attempt
            // is not caught here.
            writeAbbrevs(threadState, true, connectionObject, callSite);
        }
    }

    private void writeAbbrevs(ThreadState threadState, boolean useLambdaProxy, Object connectionObject,
                              ProbeHandler.CallSite callSite) {
        RemoteInvocationProbe.ContextAccessors contextAccessors = (RemoteInvocationProbe.ContextAccessors) threadState
                .accessorsFor(connectionObject, useLambdaProxy);
        // Handles are resolved once per accessor object and then reused; UNRESOLVED_METHOD marks
        // one not yet looked up. getAbbrevs is looked up with no parameters on the connection's
        // runtime class.
        if (contextAccessors.abbrevsWriterCache == ReflectionCache.UNRESOLVED_METHOD) {
            contextAccessors.abbrevsWriterCache = AccessUtil
                    .findMethod(connectionObject.getClass(), "getAbbrevs", new Class[0]).method;
        }
        Object abbrevs = contextAccessors.invoke(useLambdaProxy,
                contextAccessors.abbrevsWriterCache, connectionObject);
        // Without an abbrevs object there is nowhere to put the token, so the send proceeds
        // without it.
        if (abbrevs == null)
            return;
        // addAbbrev is resolved against the abbrevs object's own class with one Object parameter
        // and cached apart from the getter, because the two live on different classes.
        if (contextAccessors.abbrevsSenderCache == ReflectionCache.UNRESOLVED_METHOD) {
            contextAccessors.abbrevsSenderCache = AccessUtil
                    .findMethod(abbrevs.getClass(), "addAbbrev", Object.class).method;
        }
        // Example: with the default key and a remote string R, the added abbrev is "__ejt.rcs" +
        // R; findRemoteSite strips those nine characters to recover R.
        contextAccessors
                .invokeWithArgument(
                        useLambdaProxy,
                        contextAccessors.abbrevsSenderCache,
                        abbrevs,
                        contextKey + callSite.getRemoteStringInAgent());
    }

    /**
     * Reflection caches, one handle per receiver class. The three getContextData caches are kept
     * apart because each is resolved against a different object's class even though the method
     * name is the same.
     */
    static class ContextAccessors extends ReflectionCache {
        private Method contextDataMethodCache = UNRESOLVED_METHOD;
        private Method abbrevsWriterCache = UNRESOLVED_METHOD;
        private Method abbrevsSenderCache = UNRESOLVED_METHOD;
        private Method abbrevsGetterCache = UNRESOLVED_METHOD;
        private Field abbrevsField = UNRESOLVED_FIELD;

        public Method clientInvocationContextMethod = UNRESOLVED_METHOD;
        public Method contextDataMethod = UNRESOLVED_METHOD;
        public Method contextDataFieldMethod = UNRESOLVED_METHOD;


        /**
         * Two hops: getClientInvocationContext on the given object, then getContextData on its
         * result, cast to Map. Returns null when the first hop yields null; a non-Map result fails
         * the cast.
         */
        public Map getClientContextMap(boolean lambdaProxy, Object invocationContext) {
            clientInvocationContextMethod = resolveMethod(clientInvocationContextMethod,
                    invocationContext.getClass(), "getClientInvocationContext");
            Object clientContext = invoke(lambdaProxy, clientInvocationContextMethod, invocationContext);
            if (clientContext != null) {
                contextDataMethod = resolveMethod(contextDataMethod, clientContext.getClass(),
                        "getContextData");
                return (Map) invoke(lambdaProxy, contextDataMethod, clientContext);
            }
            return null;
        }

        /**
         * Unlike getContextMapOf this returns the raw result without a Map cast, so the caller can
         * test its type first.
         */
        public Object getContextData(boolean lambdaProxy, Object invContext) {
            contextDataFieldMethod = resolveMethod(contextDataFieldMethod, invContext.getClass(), "getContextData");
            return invoke(lambdaProxy, contextDataFieldMethod, invContext);
        }

        public Map getContextMapOf(boolean b, Object targetObject) {
            contextDataMethodCache = resolveMethod(contextDataMethodCache, targetObject.getClass(), "getContextData");
            return (Map) invoke(b, contextDataMethodCache, targetObject);
        }


        /**
         * Uses resolveAnyMethod for the getter, then reads the field named abbrevs on the returned
         * object instead of calling a method on it. Returns null when the getter returns null.
         */
        public Object getAbbrevs(boolean lambdaProxy, Object mjc) {
            abbrevsGetterCache = resolveAnyMethod(abbrevsGetterCache, mjc.getClass(), "getAbbrevs");
            Object abbrevObject = invoke(lambdaProxy, abbrevsGetterCache, mjc);
            if (abbrevObject != null) {
                abbrevsField = resolveField(abbrevsField, abbrevObject.getClass(), "abbrevs");
                return readField(lambdaProxy, abbrevsField, abbrevObject);
            }
            return null;
        }
    }

    /**
     * currentCallSite holds the open outbound site, and pendingMethod holds the handle from
     * enterInterceptionMethod, where 0 means none. The inherited accessor cache is per thread as
     * well.
     */
    private static class ThreadState extends ReflectionCache.AccessorCache {
        public ProbeHandler.CallSite currentCallSite;
        public long pendingMethod;
        private boolean suppressed;

        protected RemoteInvocationProbe.ContextAccessors createAccessors() {
            return new RemoteInvocationProbe.ContextAccessors();
        }

        /**
         * The take methods read and clear in one step, so a repeated exit hook finds null or 0 and
         * does not exit twice.
         */
        public ProbeHandler.CallSite takeCallSite() {
            ProbeHandler.CallSite callSite = currentCallSite;
            currentCallSite = null;
            return callSite;
        }

        public long takePendingMethod() {
            long pm = pendingMethod;
            pendingMethod = 0;
            return pm;
        }

        /**
         * Each lookup method first uses the false access mode. On IllegalArgumentException it
         * fetches accessors for the true mode and repeats the same call.
         */
        public Map lookupMap(Object invocationContext) {
            try {
                RemoteInvocationProbe.ContextAccessors c = (RemoteInvocationProbe.ContextAccessors)
                        accessorsFor(invocationContext, false);
                return c.getClientContextMap(false, invocationContext);
            } catch (IllegalArgumentException e) {
                RemoteInvocationProbe.ContextAccessors c = (RemoteInvocationProbe.ContextAccessors)
                        accessorsFor(invocationContext, true);
                return c.getClientContextMap(true, invocationContext);
            }
        }

        public Object lookupData(Object targetObject) {
            try {
                RemoteInvocationProbe.ContextAccessors c = (RemoteInvocationProbe.ContextAccessors)
                        accessorsFor(targetObject, false);
                return c.getContextData(false, targetObject);
            } catch (IllegalArgumentException e) {
                RemoteInvocationProbe.ContextAccessors c = (RemoteInvocationProbe.ContextAccessors)
                        accessorsFor(targetObject, true);
                return c.getContextData(true, targetObject);
            }
        }

        public Map lookupContextMap(Object targetObject) {
            try {
                RemoteInvocationProbe.ContextAccessors c = (RemoteInvocationProbe.ContextAccessors)
                        accessorsFor(targetObject, false);
                return c.getContextMapOf(false, targetObject);
            } catch (IllegalArgumentException e) {
                RemoteInvocationProbe.ContextAccessors c = (RemoteInvocationProbe.ContextAccessors)
                        accessorsFor(targetObject, true);
                return c.getContextMapOf(true, targetObject);
            }
        }

        /**
         * Supplies a new ContextAccessors for the inherited cache; the casts of accessorsFor
         * results in this file depend on that type.
         */
        @Override
        protected Object createState() {
            return this.createAccessors();
        }
    }

    /**
     * Scans the abbrevs collection for the first String that starts with contextKey and parses the
     * remainder. Non-Collection abbrevs, non-String entries and a collection with no match all
     * give null. The first match wins even if CallSiteKey.parse returns null for it.
     */
    private CallSiteKey findRemoteSite(ThreadState threadState, boolean useLambdaProxy, Object connectionObject) {
        ContextAccessors contextAccessors = (ContextAccessors) threadState.accessorsFor(connectionObject, useLambdaProxy);
        Object abbrevsObject = contextAccessors.getAbbrevs(useLambdaProxy, connectionObject);
        if (abbrevsObject instanceof Collection) {
            Collection<?> abbrevs = (Collection<?>) abbrevsObject;
            for (Object abbrev : abbrevs) {
                if (!(abbrev instanceof String)) {
                    continue;
                }
                String str = (String) abbrev;
                if (str.startsWith(contextKey)) {
                    String token = str.substring(contextKey.length());
                    return CallSiteKey.parse(token);
                }
            }
        }
        // failed to find a remote string.
        return null;
    }

    /**
     * Opens an interception method for the caller's site and stores its handle for exitRemoteCall.
     * Unlike readContext, it does not skip when this thread already has an open call site.
     */
    public void enterRemoteCall(Class clazz, Object object, Object connectionObject) {
        if (!isTracking()) {
            return;
        }

        if (connectionObject == null) {
            return;
        }

        ThreadState threadState = getThreadState();

        // 1st attempt
        CallSiteKey callSite = null;
        try {
            callSite = findRemoteSite(threadState, false, connectionObject);
        } catch (IllegalArgumentException e) {
            // 2nd attempt in the alternative access mode
            callSite = findRemoteSite(threadState, true, connectionObject);
        }

        if (callSite != null) {
            threadState.pendingMethod = getInterceptorRecorder().getTracker().enterInterceptionMethod(callSite,
                    5);
        }
    }

    public void exitRemoteCall(Class clazz) {
        exitInterceptionMethod2();
    }

    /**
     * Only the last argument is inspected: for args {a, b, map} the map is read, while null, an
     * empty array or a non-Map last argument leaves state unchanged.
     */
    public void readContextFromArgs(Class clazz, Object object, Object[] args) {
        if (!isTracking()) return;

        if ((args != null) && (args.length > 0) && (args[args.length - 1] instanceof Map)) {
            readContext((Map) args[args.length - 1]);
        }
    }

    /**
     * Enters an interception method only when the value under contextKey is a String, it parses to
     * a key, and this thread has no open outbound call site; otherwise nothing changes.
     */
    private void readContext(Map clientContext) {
        Object tag = clientContext.get(contextKey);
        if (tag instanceof String) {
            ThreadState threadState = getThreadState();

            CallSiteKey childKey = CallSiteKey.parse((String) tag);
            if (childKey != null && threadState.currentCallSite == null) {
                threadState.pendingMethod = getInterceptorRecorder().getTracker().enterInterceptionMethod(childKey,
                        5);
            }
        }
    }

    public void exitInboundCall(Class clazz) {
        exitInterceptionMethod2();
    }

    /**
     * The context's getContextData map receives contextKey mapped to the new site's remote string,
     * and the site stays in currentCallSite until exitCallSiteOnly. No site is opened when the map
     * is null. invContext must be non-null because its class drives the lookup.
     */
    public void enterCallSiteWithContext(Class clazz, Object object, Object invContext) {
        if (!isTracking()) {
            return;
        }

        ThreadState ts = getThreadState();
        Map clientContext = ts.lookupContextMap(invContext);
        if (clientContext != null) {
            ProbeHandler.CallSite callSite = getInterceptorRecorder().getTracker()
                    .enterCallSite(clazz.getName(), "processInvocation", false);
            ts.currentCallSite = callSite;
            clientContext.put(contextKey, callSite.getRemoteStringInAgent());
        }
    }

    public void exitCallSiteOnly(Class clazz) {
        exitActiveCallSite();
    }

    /**
     * Only a Map result from getContextData is passed on to readContext; any other value is
     * ignored.
     */
    public void readContextFromResult(Class clazz, Object object, Object invContext) {
        if (!isTracking()) return;

        if (invContext == null) return;

        ThreadState ts = getThreadState();
        Object contextObject = ts.lookupData(invContext);

        if (contextObject instanceof Map) {
            readContext((Map) contextObject);
        }
    }

    public void exitMethodCall(Class clazz) {
        exitInterceptionMethod2();
    }

    /**
     * Same flow as enterCallSiteWithContext, but the map is reached through
     * getClientInvocationContext first, and a null context returns early.
     */
    public void enterCallSiteWithMap(Class clazz, Object object, Object context) {
        if (!isTracking()) {
            return;
        }

        if (context == null) {
            return;
        }

        ThreadState ts = getThreadState();
        Map invContext = ts.lookupMap(context);
        if (invContext != null) {
            ProbeHandler.CallSite callSite = getInterceptorRecorder()
                    .getTracker().enterCallSite(clazz.getName(), "processInvocation", false);
            ts.currentCallSite = callSite;
            invContext.put(contextKey, callSite.getRemoteStringInAgent());
        }
    }

    public void exitSiteAfterMap(Class clazz) {
        exitActiveCallSite();
    }

    /**
     * Shared by every inbound exit hook. The tracker is told to exit only when a handle is
     * pending, so an enter hook that returned early leaves nothing to close.
     */
    private void exitInterceptionMethod2() {
        ThreadState ts = getThreadState();
        long pm = ts.takePendingMethod();

        if (pm != 0) {
            getInterceptorRecorder().getTracker().exitInterceptionMethod(pm, null);
        }
    }

    /**
     * The type string is passed to enterCallSite as the site's kind. This is skipped while
     * suppressTracking is in effect on this thread. A site already held in currentCallSite is
     * overwritten without being exited.
     */
    public void enterCallSite2(String type, Class clazz, Object object) {
        if (!isTracking()) {
            return;
        }

        ThreadState ts = getThreadState();

        if (ts.suppressed) {
            return;
        }

        ts.currentCallSite = getInterceptorRecorder().getTracker().enterCallSite(clazz.getName(), type, false);
    }

    public void exitCallSite2(String type, Class clazz) {
        exitActiveCallSite();
    }

    /**
     * Shared by every outbound exit hook. exitCallSite runs only if a site was open, which keeps
     * the tracker's enters and exits balanced when an enter hook returned early.
     */
    private void exitActiveCallSite() {
        ThreadState ts = getThreadState();
        ProbeHandler.CallSite call = ts.takeCallSite();
        if (call != null) {
            getInterceptorRecorder().getTracker().exitCallSite();
        }
    }

    /**
     * Targets are WebLogic RJVM abbrev writing and outbound sends, WebLogic server refs' invoke
     * and JNDI lookup, then JBoss EJB client receivers and server-side invocation handlers, each
     * bound to a handler name.
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{
                new InterceptionMethodBuilder("weblogic/rjvm/MsgAbbrevJVMConnection",
                        "writeMsgAbbrevs", "(Lweblogic/rjvm/MsgAbbrevOutputStream;)V", 6144)
                        .handler("wlWriteMsgAbbrevs").argIndices(new int[]{0}),

                new InterceptionMethodBuilder("weblogic/rjvm/BasicOutboundRequest",
                        "sendOneWay", "()V", 16640)
                        .handler("client_sendOneWay"),

                new InterceptionMethodBuilder("weblogic/rjvm/BasicOutboundRequest",
                        "sendReceive", null, 16640)
                        .handler("client_sendReceive"),
                new InterceptionMethodBuilder("weblogic/rjvm/BasicOutboundRequest",
                        "sendAsync", null, 16640)
                        .handler("client_sendAsync"),

                new InterceptionMethodBuilder("weblogic/rmi/internal/BasicServerRef",
                        "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
                        16640)
                        .handler("wlServer").argIndices(new int[]{1}),
                new InterceptionMethodBuilder("weblogic/rmi/internal/ActivatableServerRef",
                        "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
                        16640)
                        .handler("wlServer").argIndices(new int[]{1}),
                new InterceptionMethodBuilder("weblogic/rmi/internal/activation/ActivatableServerRef",
                        "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
                        16640)
                        .handler("wlServer").argIndices(new int[]{1}),
                // For JNDI
                new InterceptionMethodBuilder("weblogic.jndi.internal.WLContextImpl",
                        "lookup", "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;", 16640)
                        .handler("wlLookup"),

                // For Jboss
                new InterceptionMethodBuilder("org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver",
                        "processInvocation", "(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V",
                        16640)
                        .handler("jbClient").argIndices(new int[]{0}),
                new InterceptionMethodBuilder("org.jboss.ejb.protocol.remote.RemoteEJBReceiver",
                        "processInvocation", "(Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V",
                        16640)
                        .handler("jbClient11").argIndices(new int[]{0}),
                new InterceptionMethodBuilder("org/jboss/as/ejb3/remote/protocol/versionone/MethodInvocationMessageHandler",
                        "invokeMethod", null, 16640)
                        .handler("jbServer").enableOption(),

                new InterceptionMethodBuilder("org.jboss.as.ejb3.remote.AssociationImpl",
                        "invokeWithIdentity", "(Lorg/jboss/as/ee/component/ComponentView;Lorg/jboss/invocation/InterceptorContext;Lorg/wildfly/security/auth/server/SecurityIdentity;)Ljava/lang/Object;",
                        16640)
                        .handler("jbServer11").argIndices(new int[]{1}),
        };
    }

}
