/*
 * Records JNDI naming and directory operations as timed payloads and Query events.
 * getInterceptionMethods hooks overloads on javax.naming.Context and
 * javax.naming.directory.DirContext, passing the name argument, plus the second argument for
 * search. recordName and recordNameAndFilter build a text such as [NAME] x and hand it to
 * beginPayload, which stores one NamingPayload in the state obtained from queryState. endLookup,
 * also reached through onReturn, takes that payload, times it and publishes payload info and an
 * event, while onFailure, also reached through onThrow, takes it and drops it.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.BaseInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.threading.ProbeState;
import com.zendeno.agent.probe.threading.ThreadLocalHandle;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import javax.naming.Context;

/**
 * Every handler works through the inherited contextImpl for recording checks, events and payload
 * info.
 */
public class NamingProbe extends BaseInterceptorProbe {

    /**
     * Slash-separated internal class names, the same form the method descriptors below use.
     */
    private static final String CONTEXT_CLASS = "javax/naming/Context";
    private static final String DIR_CONTEXT_CLASS = "javax/naming/directory/DirContext";

    /**
     * Index 0 serves both as the slot of the Queries count telemetry and as the event type,
     * matching the single custom type name Query.
     */
    private static final int TELEMETRY_INDEX = 0;

    /**
     * Holds the pending NamingPayload between beginPayload and endLookup or onFailure.
     */
    private ThreadLocalHandle queryState = new ThreadLocalHandle();

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        final int FLAGS = 8480;
        // Handlers named action receive only argument 0, the Name or String that names the entry.
        final int[] NAME_ARGUMENT = {0};
        // Search handlers also receive argument 1, which is a String filter in some overloads and
        // an Attributes object in others.
        final int[] NAME_AND_FILTER_ARGUMENTS = {0, 1};

        // Every operation appears twice, once taking a javax.naming.Name and once a String, so
        // both forms are traced. For rename only the old name is passed, and for bind, rebind,
        // modifyAttributes and createSubcontext the bound object or attributes stay out of the
        // recorded text. The DirContext entries add overloads that Context lacks, among them eight
        // search variants routed to the search handler.
        return new InterceptionMethod[]{
                new InterceptionDefinition(CONTEXT_CLASS, "lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "lookup", "(Ljava/lang/String;)Ljava/lang/Object;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "lookupLink", "(Ljavax/naming/Name;)Ljava/lang/Object;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "lookupLink", "(Ljava/lang/String;)Ljava/lang/Object;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "bind", "(Ljava/lang/String;Ljava/lang/Object;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "rebind", "(Ljava/lang/String;Ljava/lang/Object;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "unbind", "(Ljavax/naming/Name;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "unbind", "(Ljava/lang/String;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "rename", "(Ljavax/naming/Name;Ljavax/naming/Name;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "rename", "(Ljava/lang/String;Ljava/lang/String;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "list", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "list", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "listBindings", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "listBindings", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "destroySubcontext", "(Ljavax/naming/Name;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "destroySubcontext", "(Ljava/lang/String;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "createSubcontext", "(Ljavax/naming/Name;)Ljavax/naming/Context;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(CONTEXT_CLASS, "createSubcontext", "(Ljava/lang/String;)Ljavax/naming/Context;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getAttributes", "(Ljavax/naming/Name;)Ljavax/naming/directory/Attributes;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getAttributes", "(Ljava/lang/String;)Ljavax/naming/directory/Attributes;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getAttributes", "(Ljavax/naming/Name;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getAttributes", "(Ljava/lang/String;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "modifyAttributes", "(Ljavax/naming/Name;ILjavax/naming/directory/Attributes;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "modifyAttributes", "(Ljava/lang/String;ILjavax/naming/directory/Attributes;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "modifyAttributes", "(Ljavax/naming/Name;[Ljavax/naming/directory/ModificationItem;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "modifyAttributes", "(Ljava/lang/String;[Ljavax/naming/directory/ModificationItem;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "bind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "rebind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "createSubcontext", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "createSubcontext", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getSchema", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getSchema", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getSchemaClassDefinition", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getSchemaClassDefinition", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", FLAGS)
                        .handlerName("action").argumentIndices(NAME_ARGUMENT),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", FLAGS)
                        .handlerName("search").argumentIndices(NAME_AND_FILTER_ARGUMENTS),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", FLAGS)
                        .handlerName("search").argumentIndices(NAME_AND_FILTER_ARGUMENTS),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", FLAGS)
                        .handlerName("search").argumentIndices(NAME_AND_FILTER_ARGUMENTS),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", FLAGS)
                        .handlerName("search").argumentIndices(NAME_AND_FILTER_ARGUMENTS),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljavax/naming/Name;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", FLAGS)
                        .handlerName("search").argumentIndices(NAME_AND_FILTER_ARGUMENTS),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", FLAGS)
                        .handlerName("search").argumentIndices(NAME_AND_FILTER_ARGUMENTS),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljavax/naming/Name;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", FLAGS)
                        .handlerName("search").argumentIndices(NAME_AND_FILTER_ARGUMENTS),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", FLAGS)
                        .handlerName("search").argumentIndices(NAME_AND_FILTER_ARGUMENTS),

        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl mdImpl = (MetaDataImpl) ProbeMetaData.create("JNDI")
                .payload(true).events(true).telemetry(true);

        // Registers a count telemetry named Queries on slot TELEMETRY_INDEX and names custom type
        // 0 Query, the type endLookup gives its events.
        mdImpl.addCountTelemetry("Queries", new int[]{TELEMETRY_INDEX}, "qu", true);
        mdImpl.customTypeNames(new String[]{"Query"});
        return mdImpl;
    }

    /**
     * Starts a payload only when recording is on and the target is a Context; DirContext extends
     * Context, so directory targets pass too.
     */
    public void recordName(Class cls, Object target, Object name) {
        if (!contextImpl.isRecording() || !(target instanceof Context)) return;
        // Example: a lookup of java:comp/env/ds produces the text [NAME] java:comp/env/ds.
        beginPayload("[NAME] " + safeToString(name));
    }

    /**
     * Unlike the begin methods this does not check isRecording, so a payload begun while recording
     * is still published after recording stops.
     */
    public void endLookup(Class cls, Object target) {
        if (!(target instanceof Context)) return;
        BasePayloadInfo payload = queryState.takePayload();
        // When no payload is pending, e.g. recording was off when the operation began, nothing is
        // published.
        if (payload != null) {
            // Timing is computed before the payload is added or turned into an event.
            payload.calculateTime(contextImpl);
            contextImpl.addPayloadInfo(payload);
            contextImpl.addEvent(contextImpl.createCustomEvent(payload, TELEMETRY_INDEX, null));
        }
    }

    /**
     * Takes the pending payload and drops it, so a failed operation produces no event and its
     * payload is not reported by a later endLookup.
     */
    public void onFailure(Throwable th, Class cls, Object target) {
        if (!(target instanceof Context)) return;
        queryState.takePayload();
    }

    public void recordNameAndFilter(Class cls, Object target, Object name, Object filter) {
        if (!contextImpl.isRecording() || !(target instanceof Context)) return;
        // Example: name ou=people and filter (uid=x) give [NAME] ou=people [FILTER](uid=x), with
        // no space after [FILTER]; for overloads whose second argument is Attributes, the filter
        // text is that object's toString.
        beginPayload("[NAME] " + safeToString(name) + " [FILTER]" + safeToString(filter));
    }

    /**
     * Delegates unchanged to endLookup, with the same target check and payload handling.
     */
    public void onReturn(Class cls, Object target) {
        endLookup(cls, target);
    }

    /**
     * Delegates unchanged to onFailure; the throwable itself is not recorded.
     */
    public void onThrow(Throwable th, Class cls, Object target) {
        onFailure(th, cls, target);
    }

    private void beginPayload(String message) {
        ProbeState state = (ProbeState) queryState.get();
        // A state already holding work keeps it and the new operation is ignored, so nested naming
        // calls do not replace the outer payload.
        if (!state.isIdle()) return; // we are already doing something
        NamingPayload currentQuery = new NamingPayload(contextImpl, message);
        // The payload gets its timing and id from ProbeHandler.fillTimingAndId before it is placed
        // in the state.
        ProbeHandler.fillTimingAndId(contextImpl, currentQuery);
        state.payload = currentQuery;
    }

    /**
     * Catches Throwable, so a failing toString on an application object cannot escape into the
     * intercepted naming call; null becomes <null> and a throwing toString becomes <exception in
     * toString>.
     */
    private String safeToString(Object object) {
        try {
            return object == null ? "<null>" : object.toString();
        } catch (Throwable t) {
            return "<exception in toString>";
        }
    }
}
