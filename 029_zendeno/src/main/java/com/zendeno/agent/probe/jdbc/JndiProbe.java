/*
 * Times JNDI naming and directory operations and records each one as a payload plus an info event.
 * The interception definitions send name-based Context and DirContext methods to an "action"
 * handler and search methods to a "search" handler. recordName and recordNameFilter begin a query
 * whose id is built from the name and optional filter. finishQuery or endQuery record it, while
 * discardQuery or abortQuery end it without recording. Per-call state lives in a PayloadStore:
 * startQuery creates a payload only when the state's enter returns true, and finishQuery records
 * only what exit hands back.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.support.PayloadStore;
import com.zendeno.agent.util.InterceptionDefinition;

/**
 * Each recorded event uses type 0, which is the single custom type "Query" registered in
 * getMetaData.
 */
public class JndiProbe extends AbstractProbe {
    /**
     * Index of the name argument, which comes first in every intercepted signature below. The
     * search entries also pass index 1, which is either a filter string or an Attributes object.
     */
    private static final int NAME_ARG = 0;

    /**
     * Owner types are given as slash-separated internal JVM names.
     */
    private static final String CONTEXT_CLASS = "javax/naming/Context";
    private static final String DIR_CONTEXT_CLASS = "javax/naming/directory/DirContext";

    /**
     * Holds the per-call state that startQuery and finishQuery read through get(); discardQuery
     * ends the call through endCall.
     */
    private PayloadStore state = new PayloadStore();
    
    public JndiProbe() {
        super(true);
    }

    /**
     * Every definition passes the name argument. Only the search overloads add argument 1, so
     * their handler receives both a name and a filter.
     */
    @Override
    public InterceptionDefinition[] getInterceptionMethods () {
        // A single flag value shared by every definition below, so changing it changes all entries
        // together.
        long flags = 8512L;

        // Each operation appears in pairs, one overload taking a Name and one taking a String, so
        // both forms of every listed Context and DirContext method are covered.
        return new InterceptionDefinition[] {
                new InterceptionDefinition(CONTEXT_CLASS, "lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "lookup", "(Ljava/lang/String;)Ljava/lang/Object;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "lookupLink", "(Ljavax/naming/Name;)Ljava/lang/Object;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "lookupLink", "(Ljava/lang/String;)Ljava/lang/Object;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),

                new InterceptionDefinition(CONTEXT_CLASS, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "bind", "(Ljava/lang/String;Ljava/lang/Object;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "rebind", "(Ljava/lang/String;Ljava/lang/Object;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "unbind", "(Ljavax/naming/Name;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "unbind", "(Ljava/lang/String;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "rename", "(Ljavax/naming/Name;Ljavax/naming/Name;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "rename", "(Ljava/lang/String;Ljava/lang/String;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }), 
                new InterceptionDefinition(CONTEXT_CLASS, "list", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "list", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "listBindings", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "listBindings", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "destroySubcontext", "(Ljavax/naming/Name;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "destroySubcontext", "(Ljava/lang/String;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "createSubcontext", "(Ljavax/naming/Name;)Ljavax/naming/Context;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(CONTEXT_CLASS, "createSubcontext", "(Ljava/lang/String;)Ljavax/naming/Context;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),

                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getAttributes", "(Ljavax/naming/Name;)Ljavax/naming/directory/Attributes;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getAttributes", "(Ljava/lang/String;)Ljavax/naming/directory/Attributes;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getAttributes", "(Ljavax/naming/Name;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getAttributes", "(Ljava/lang/String;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "modifyAttributes", "(Ljavax/naming/Name;ILjavax/naming/directory/Attributes;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "modifyAttributes", "(Ljava/lang/String;ILjavax/naming/directory/Attributes;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "modifyAttributes", "(Ljavax/naming/Name;[Ljavax/naming/directory/ModificationItem;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "modifyAttributes", "(Ljava/lang/String;[Ljavax/naming/directory/ModificationItem;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "bind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "rebind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "createSubcontext", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "createSubcontext", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getSchema", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getSchema", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getSchemaClassDefinition", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "getSchemaClassDefinition", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", flags).handlerName("action").argumentIndices(new int[] { NAME_ARG }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).handlerName("search").argumentIndices(new int[] { NAME_ARG, 1 }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).handlerName("search").argumentIndices(new int[] { NAME_ARG, 1 }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", flags).handlerName("search").argumentIndices(new int[] { NAME_ARG, 1 }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", flags).handlerName("search").argumentIndices(new int[] { NAME_ARG, 1 }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljavax/naming/Name;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).handlerName("search").argumentIndices(new int[] { NAME_ARG, 1 }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).handlerName("search").argumentIndices(new int[] { NAME_ARG, 1 }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljavax/naming/Name;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).handlerName("search").argumentIndices(new int[] { NAME_ARG, 1 }),
                new InterceptionDefinition(DIR_CONTEXT_CLASS, "search", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).handlerName("search").argumentIndices(new int[] { NAME_ARG, 1 }),
        };
    }

    /**
     * Describes the recorded data: payloads, events and one count telemetry, all under the "JNDI"
     * label.
     */
    @Override
    public ProbeMetaData getMetaData() {
        ProbeMetaData metaData = ProbeMetaData.create("JNDI").payload(true).events(true).telemetry(true);

        // Counts queries of type 0, the only event type finishQuery records, using the unit label
        // "qu".
        metaData.addCountTelemetry("Queries", new int[] { 0 }, "qu", true);

        // This single custom type name sits at index 0, which matches the event type that
        // finishQuery passes to recordInfoEvent.
        metaData.customTypeNames("Query");

        return metaData;
    }

    /**
     * Begins a query for the name-only operations. Example: a name whose text is
     * "java:comp/env/jdbc/ds" gives the id "[NAME] java:comp/env/jdbc/ds".
     */
    public void recordName(Object name) {
        // When the context is disabled, startQuery is not called, so no payload is created for
        // this call.
        if (contextImpl.isEnabled()) {
            startQuery("[NAME] " + safeString(name));
        }
    }

    public void finishQuery() {
        // A null state means nothing is stored for this call, and the method does nothing.
        PayloadStore.PayloadState s = (PayloadStore.PayloadState) state.get();
        if (s != null) {
            // exit may return null, for example when no payload was created on entry. Only a
            // non-null payload is timed and recorded.
            BasePayloadInfo q = s.exit();
            if (q != null) {
                // Time is calculated before recording, so the recorded payload and the event built
                // from it carry the finished timing.
                q.calculateTime(contextImpl);
                contextImpl.recordPayload(s.manager, q);
                // The info event uses type 0 and no extra data, and it is attached through the
                // same manager that recorded the payload.
                contextImpl.attach(s.manager, contextImpl.recordInfoEvent(s.manager, q, 0, null));
            }
        }
    }

    /**
     * Ends the stored call through the PayloadStore without timing or recording anything.
     */
    public void discardQuery() {
        state.endCall();
    }
    
    /**
     * Begins a query for the search operations. Example: name "ou=people" and filter "(uid=x)"
     * give "[NAME] ou=people [FILTER](uid=x)", with no space after the filter tag.
     */
    public void recordNameFilter(Object name, Object filter) {
        if (contextImpl.isEnabled()) {
            startQuery("[NAME] " + safeString(name) + " [FILTER]" + safeString(filter));
        }
    }

    /**
     * Alias of finishQuery. abortQuery below is likewise an alias of discardQuery.
     */
    public void endQuery() {
        finishQuery();
    }

    public void abortQuery() {
        discardQuery();
    }

    private void startQuery(String id) {
        PayloadStore.PayloadState s = (PayloadStore.PayloadState) state.get();
        // enter decides whether this call gets a new payload. When it returns false, no payload is
        // made and the id built by the caller goes unused.
        if (s.enter()) {
            JndiPayload jndiPayload = new JndiPayload(contextImpl, id);
            // Timing and id are filled before the payload is stored in the state for finishQuery
            // to take through exit.
            ProbeHandler.fillTimingAndId(contextImpl, jndiPayload);
            s.payload = jndiPayload;
        }
    }

    /**
     * Turns names and filters into text so that an application toString failure does not escape
     * into the intercepted call. null gives "<null>", and any Throwable from toString gives
     * "<exception in toString>". A toString that returns null passes null through, which
     * concatenation then shows as "null".
     */
    private String safeString(Object o) {
        try {
            if (o == null) {
                return "<null>";
            }
            return o.toString();
        } catch (Throwable t) {
            return "<exception in toString>";
        }
    }

    /**
     * Payload whose only change from BasePayloadInfo is the type code returned by getType. The
     * query text built by recordName or recordNameFilter is passed to the base constructor as its
     * id.
     */
    private static class JndiPayload extends BasePayloadInfo {
        public JndiPayload(ProbeContext contextImpl, String idString) {
            super(contextImpl, idString);
        }

        @Override
        public int getType() {
            return -3;
        }
    }
}
