/*
 * Records calls made through javax.naming Context and DirContext as "Query" payloads whose text
 * holds the name passed in and, for search, a second argument. Every lookup, bind, list,
 * attribute, subcontext and schema overload is routed to the "action" target with the first
 * argument. Every search overload is routed to the "search" target with the first two arguments.
 * logName and logNameAndFilter store a payload in a per-thread slot only while the context is
 * recording. On exit that slot is popped, timed and reported as both payload info and a custom
 * event; on error it is popped and discarded. The thread-local slot is the only state passed
 * between the entry hooks and the exit or error hooks.
 */
package com.zendeno.agent.probe.apache5;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.codegen.PayloadThreadLocal;
import com.zendeno.agent.probe.context.ProbeContext3;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

public class JndiProbe extends AbstractProbe {
    /**
     * Class names use slashes, as in bytecode, to match the JVM method descriptors used in the
     * definitions below.
     */
    private static final String CONTEXT_CLASS_NAME = "javax/naming/Context";
    private static final String DIR_CONTEXT_CLASS_NAME = "javax/naming/directory/DirContext";
    private static final int QUERY_TYPE = 0;
    /**
     * Per-thread slot that attachRecord fills and flushEvent and clearState pop. Because it is per
     * thread, calls running at the same time on different threads keep separate records.
     */
    private PayloadThreadLocal probeState = new PayloadThreadLocal();

    public JndiProbe() {
        super(true);
    }

    /**
     * Each definition is keyed by owning class, method name and exact JVM descriptor, so the Name
     * and String variants of every method must be listed separately. An overload whose descriptor
     * does not appear here gets no definition.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        int flags = 8512;
        // For action targets only argument 0, the name, is passed on. Search targets get arguments
        // 0 and 1. Looking at the search descriptors, argument 1 is an Attributes object in some
        // overloads and a filter String in others, e.g. search(String, String, SearchControls)
        // passes the name and the filter string.
        int[] actionArgs = {0};
        int[] searchArgs = {0, 1};
        // DirContext methods are listed apart from Context ones because their descriptors differ:
        // they add Attributes, String[] or ModificationItem[] parameters, or return DirContext, so
        // a Context entry would not match them.
        return new InterceptionMethod[] {
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "lookup", "(Ljava/lang/String;)Ljava/lang/Object;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "lookupLink", "(Ljavax/naming/Name;)Ljava/lang/Object;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "lookupLink", "(Ljava/lang/String;)Ljava/lang/Object;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "bind", "(Ljava/lang/String;Ljava/lang/Object;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "rebind", "(Ljava/lang/String;Ljava/lang/Object;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "unbind", "(Ljavax/naming/Name;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "unbind", "(Ljava/lang/String;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "rename", "(Ljavax/naming/Name;Ljavax/naming/Name;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "rename", "(Ljava/lang/String;Ljava/lang/String;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "list", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "list", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "listBindings", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "listBindings", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "destroySubcontext", "(Ljavax/naming/Name;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "destroySubcontext", "(Ljava/lang/String;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "createSubcontext", "(Ljavax/naming/Name;)Ljavax/naming/Context;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(CONTEXT_CLASS_NAME, "createSubcontext", "(Ljava/lang/String;)Ljavax/naming/Context;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getAttributes", "(Ljavax/naming/Name;)Ljavax/naming/directory/Attributes;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getAttributes", "(Ljava/lang/String;)Ljavax/naming/directory/Attributes;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getAttributes", "(Ljavax/naming/Name;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getAttributes", "(Ljava/lang/String;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "modifyAttributes", "(Ljavax/naming/Name;ILjavax/naming/directory/Attributes;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "modifyAttributes", "(Ljava/lang/String;ILjavax/naming/directory/Attributes;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "modifyAttributes", "(Ljavax/naming/Name;[Ljavax/naming/directory/ModificationItem;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "modifyAttributes", "(Ljava/lang/String;[Ljavax/naming/directory/ModificationItem;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "bind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "rebind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "createSubcontext", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "createSubcontext", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getSchema", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getSchema", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getSchemaClassDefinition", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getSchemaClassDefinition", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", flags).setTargetMethodName("action").withArguments(actionArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).setTargetMethodName("search").withArguments(searchArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).setTargetMethodName("search").withArguments(searchArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", flags).setTargetMethodName("search").withArguments(searchArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", flags).setTargetMethodName("search").withArguments(searchArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljavax/naming/Name;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).setTargetMethodName("search").withArguments(searchArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljava/lang/String;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).setTargetMethodName("search").withArguments(searchArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljavax/naming/Name;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).setTargetMethodName("search").withArguments(searchArgs),
                new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).setTargetMethodName("search").withArguments(searchArgs)
        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Turns on payload, event and telemetry collection under the "JNDI" category. The cast
        // relies on ProbeMetaData.create producing a MetaDataImpl and throws ClassCastException
        // otherwise.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("JNDI").payload(true).events(true).telemetry(true);
        metaData.addCountTelemetry("Queries", new int[] { 0 }, "qu", true);
        // This custom type name is the label under which the recorded payloads are shown, matching
        // the "Query" records described for this probe.
        metaData.customTypeNames("Query");
        return metaData;
    }

    /**
     * The name string is built only while the context is recording, so toString is not called on
     * the name when nothing would be kept.
     */
    public void logName(Class clazz, Object object, Object name) {
        if (contextImpl.isRecording()) attachRecord("[NAME] " + safeToString(name));
    }

    /**
     * The payload is popped, not read, so the slot is emptied before the report is made. Time is
     * computed before the payload is added. The same object is then added as payload info and also
     * wrapped in a custom event.
     */
    public void flushEvent(Class clazz) {
        BasePayloadInfo payloadInfo = probeState.popPayload();
        if (payloadInfo != null) {
            payloadInfo.calculateTime(contextImpl);
            contextImpl.addPayloadInfo(payloadInfo);
            contextImpl.addEvent(contextImpl.createCustomEvent(payloadInfo, 0, null));
        }
    }

    /**
     * On failure the payload is popped and dropped, so the failed call is never timed or reported
     * and does not stay in the slot for the next call on this thread. The throwable is not
     * inspected.
     */
    public void clearState(Throwable throwable, Class clazz) {
        probeState.popPayload();
    }

    /**
     * Produces text such as "[NAME] ou=people [FILTER](uid=x)" for name "ou=people" and filter
     * "(uid=x)". A space follows "[NAME]", but the filter value is appended right after
     * "[FILTER]".
     */
    public void logNameAndFilter(Class clazz, Object object, Object name, Object filter) {
        if (contextImpl.isRecording()) attachRecord("[NAME] " + safeToString(name) + " [FILTER]" + safeToString(filter));
    }

    /**
     * Each intercepted call ends through this method or onMethodError, and either path pops the
     * thread's slot.
     */
    public void onMethodExit(Class clazz) {
        flushEvent(clazz);
    }

    public void onMethodError(Throwable throwable, Class clazz) {
        clearState(throwable, clazz);
    }

    /**
     * A new payload is built and stored only when state.enter() returns true; otherwise the text
     * is discarded and any payload already in the slot stays. Timing and id are filled here at
     * capture, and calculateTime later runs on the same object in flushEvent.
     */
    private void attachRecord(String text) {
        PayloadThreadLocal.PayloadState state = (PayloadThreadLocal.PayloadState) probeState.get();
        if (state.enter()) {
            JndiPayloadInfo payload = new JndiPayloadInfo(contextImpl, text);
            ProbeHandler.fillTimingAndId(contextImpl, payload);
            state.payload = payload;
        }
    }

    /**
     * Runs inside the intercepted application call, so a null name becomes "<null>" and any
     * Throwable from a custom toString becomes a placeholder instead of escaping into the caller.
     */
    private String safeToString(Object name) {
        try {
            return name == null ? "<null>" : name.toString();
        } catch (Throwable t) {
            return "<exception in toString>";
        }
    }

    /**
     * Payload subtype that carries only the recorded text; getType always returns -3 for it.
     */
    private static class JndiPayloadInfo extends BasePayloadInfo {
        public JndiPayloadInfo(ProbeContext3 context, String text) {
            super(context, text);
        }

        @Override
        public int getType() {
            return -3;
        }
    }
}
