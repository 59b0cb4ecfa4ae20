/*
 * Times JNDI naming and directory operations and records each as a Query payload and event that
 * describes the name it used, plus the filter for searches. The enter hook pushes a payload onto a
 * per-thread stack while recording, when the receiver is a javax.naming.Context. The exit hook
 * pops that payload and records it only when the stack becomes empty. So when one intercepted
 * Context call reaches another, a single Query is recorded for the outermost call. An exceptional
 * exit pops the payload without recording it. getMetaData declares the single custom type and the
 * Queries count telemetry that these events feed.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import javax.naming.Context;

public class JndiProbe extends BaseProbe {
    /**
     * Per-thread stack of payloads for Context calls still in progress, with the outermost call's
     * payload at the bottom; its depth is what decides whether an exit is the outermost one.
     */
    private ThreadLocalStack callStack = new ThreadLocalStack();
    private static final int DEFAULT_TYPE = 0;

    /**
     * Each operation is listed twice, once taking a javax.naming.Name and once taking a String.
     * The DirContext operations follow the plain Context ones. Every listed method takes the name
     * as its first argument, and every search overload has a second argument, which buildQueryName
     * relies on when it reads args[0] and args[1].
     */
    public InterceptionMethod[] getInterceptionMethods()
    {
        return (new InterceptionMethod[] {
                new InterceptionMethod("lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;"),
                new InterceptionMethod("lookup", "(Ljava/lang/String;)Ljava/lang/Object;"),

                new InterceptionMethod("lookupLink", "(Ljavax/naming/Name;)Ljava/lang/Object;"),
                new InterceptionMethod("lookupLink", "(Ljava/lang/String;)Ljava/lang/Object;"),

                new InterceptionMethod("bind", "(Ljavax/naming/Name;Ljava/lang/Object;)V"),
                new InterceptionMethod("bind", "(Ljava/lang/String;Ljava/lang/Object;)V"),

                new InterceptionMethod("rebind", "(Ljavax/naming/Name;Ljava/lang/Object;)V"),
                new InterceptionMethod("rebind", "(Ljava/lang/String;Ljava/lang/Object;)V"),

                new InterceptionMethod("unbind", "(Ljavax/naming/Name;)V"),
                new InterceptionMethod("unbind", "(Ljava/lang/String;)V"),

                new InterceptionMethod("rename", "(Ljavax/naming/Name;Ljavax/naming/Name;)V"),
                new InterceptionMethod("rename", "(Ljava/lang/String;Ljava/lang/String;)V"),

                new InterceptionMethod("list", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("list", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;"),

                new InterceptionMethod("listBindings", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("listBindings", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;"),

                new InterceptionMethod("destroySubcontext", "(Ljavax/naming/Name;)V"),
                new InterceptionMethod("destroySubcontext", "(Ljava/lang/String;)V"),

                new InterceptionMethod("createSubcontext", "(Ljavax/naming/Name;)Ljavax/naming/Context;"),
                new InterceptionMethod("createSubcontext", "(Ljava/lang/String;)Ljavax/naming/Context;"),

                new InterceptionMethod("getAttributes", "(Ljavax/naming/Name;)Ljavax/naming/directory/Attributes;"),
                new InterceptionMethod("getAttributes", "(Ljava/lang/String;)Ljavax/naming/directory/Attributes;"),

                new InterceptionMethod("getAttributes", "(Ljavax/naming/Name;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;"),
                new InterceptionMethod("getAttributes", "(Ljava/lang/String;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;"),

                new InterceptionMethod("modifyAttributes", "(Ljavax/naming/Name;ILjavax/naming/directory/Attributes;)V"),
                new InterceptionMethod("modifyAttributes", "(Ljava/lang/String;ILjavax/naming/directory/Attributes;)V"),

                new InterceptionMethod("modifyAttributes", "(Ljavax/naming/Name;[Ljavax/naming/directory/ModificationItem;)V"),
                new InterceptionMethod("modifyAttributes", "(Ljava/lang/String;[Ljavax/naming/directory/ModificationItem;)V"),

                new InterceptionMethod("bind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V"),
                new InterceptionMethod("bind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V"),

                new InterceptionMethod("rebind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V"),
                new InterceptionMethod("rebind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V"),

                new InterceptionMethod("createSubcontext", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;"),
                new InterceptionMethod("createSubcontext", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;"),

                new InterceptionMethod("getSchema", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;"),
                new InterceptionMethod("getSchema", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;"),

                new InterceptionMethod("getSchemaClassDefinition", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;"),
                new InterceptionMethod("getSchemaClassDefinition", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;"),

                new InterceptionMethod("search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;"),

                new InterceptionMethod("search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;"),

                new InterceptionMethod("search", "(Ljavax/naming/Name;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("search", "(Ljava/lang/String;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;"),

                new InterceptionMethod("search", "(Ljavax/naming/Name;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;"),
                new InterceptionMethod("search", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;")
        });
    }

    /**
     * Payload for one query, built from the description string that buildQueryName produced for
     * the call.
     */
    private static class JndiPayload extends BasePayloadInfo {
        public JndiPayload(String description) {
            super(description);
        }

        public int getType() {
            return -3;
        }
    }

    public ProbeMetaData getMetaData() {
        // Enables payloads, events and telemetry under the probe name JNDI. The Queries count
        // telemetry uses type 0, which matches the single entry of customTypeNames and the 0
        // passed to createCustomEvent in interceptionExit.
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("JNDI").payload(true).events(true).telemetry(true);
        metaData.addCountTelemetry("Queries", new int[] { 0 });
        metaData.customTypeNames(new String[] { "Query" });
        return metaData;
    }

    public void interceptionEnter(InterceptorContext interceptorContext, Object caller, Class declaringClass, String declaringClassName, String methodName, String methodDesc, Object[] args) {
        // Nothing is pushed while not recording; the exit handlers do not check recording and only
        // pop when the stack is non-empty.
        if (!interceptorContext.isRecording()) {
            return;
        }
        // A null caller cannot be a Context, so it is skipped here and in both exit handlers
        // before isContextObject runs.
        if (caller == null) {
            return;
        }

        // The same Context check is made on exit, which keeps every push paired with a pop for the
        // same receiver kind.
        if (isContextObject(caller)) {
            String description = buildQueryName(methodName, args);
            JndiPayload payload = new JndiPayload(description);
            AnnotationHandler.fillAnnotationInfo(payload, true);
            callStack.push(payload);
        }
    }

    public void interceptionExit(InterceptorContext interceptorContext, Object caller, Class declaringClass, String declaringClassName, String methodName, String methodDesc, Object returnValue) {
        if (caller == null) {
            return;
        }

        // The popped payload is this call's own, because its push was the latest one on this
        // thread. It is recorded only when the pop leaves the stack empty. Example: a lookup whose
        // implementation calls another Context lookup pushes two payloads. The inner exit pops to
        // depth 1 and records nothing, and the outer exit pops to depth 0 and adds one payload and
        // one Query event.
        if ((isContextObject(caller)) && (!callStack.isEmpty())) {
            JndiPayload payload = (JndiPayload)callStack.pop();
            if ((payload != null) && (callStack.isEmpty())) {
                payload.calculateTime();
                interceptorContext.addPayloadInfo(payload);
                // The custom event is created from the same payload that was just added, with no
                // caller object.
                interceptorContext.addEvent(interceptorContext.createCustomEvent(payload, 0, null));
            }
        }
    }

    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object caller, Class declaringClass, String declaringClassName, String methodName, String methodDesc, Throwable t) {
        if (caller == null) {
            return;
        }

        // A thrown exception discards this call's payload without recording it, but the pop still
        // keeps the stack depth right, so an enclosing call that later completes normally is still
        // recorded.
        if ((isContextObject(caller)) && (!callStack.isEmpty()))
            callStack.pop();
    }

    /**
     * instanceof needs javax.naming.Context to resolve. If that class cannot be loaded the check
     * throws NoClassDefFoundError, which is turned into false instead of escaping into the
     * intercepted application call.
     */
    private boolean isContextObject(Object caller)
    {
        try {
            return caller instanceof Context;
        } catch (NoClassDefFoundError e) {
        }
        return false;
    }

    /**
     * For search, args[1] is either the Attributes to match or the filter string, and either one
     * is appended after [FILTER]. Other methods describe only args[0], so rename shows just the
     * old name and bind leaves out the bound object. Example: a search with name a and filter b
     * gives "[NAME] a [FILTER]b", while a lookup of a gives "[NAME] a".
     */
    private String buildQueryName(String methodName, Object[] args)
    {
        if (methodName.startsWith("search")) {
            return new StringBuffer().append("[NAME] ").append(describeArgument(args[0])).append(" [FILTER]").append(describeArgument(args[1])).toString();
        }

        return new StringBuffer().append("[NAME] ").append(describeArgument(args[0])).toString();
    }

    /**
     * A null argument becomes <null> so that building the description never throws; other values
     * use their own toString.
     */
    private String describeArgument(Object argument) {
        return argument == null ? "<null>" : argument.toString();
    }
}
