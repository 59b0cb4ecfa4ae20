/*
 * Records activity on a mock JPA entity manager in the current session state while the context is
 * recording. Map puts register a new probe state under the key. Entity operations are recorded
 * against the session and closed by the matching return callback. Typed query execution starts a
 * deferred record built from the query's string form. The two overrides list the mock methods to
 * intercept, with a label for each and, for entity methods, the argument positions to pass on.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.probe.structures.InterceptionMethod;

public class MockEntityManagerProbe extends AbstractProbe {

    public static final String MOCK_ENTITY_MANAGER = "com/welneria/mock/jpa/MockEntityManager";

    public MockEntityManagerProbe(ProbeContext2 contextImpl, boolean scopedState) {
        super(contextImpl, scopedState);
    }

    /**
     * Stores a new probe state, created from the session, under the key, so later lookups of that
     * object find it; any existing entry for the same key is replaced.
     */
    public void onMapPut(Class cl, Object o, Object key) {
        if (contextImpl.isRecording()) {
            ProbeContext2.SessionState sessionState = currentSession();
            sessionState.entries.put(key, SessionHelper.createProbeState(sessionState));
        }
    }

    public void onEntityOperation(int actionId, Class cl, Object o, Object entity) {
        if (contextImpl.isRecording()) {
            SessionHelper.recordEntity(currentSession(), null, entity, actionId, true, true);
        }
    }

    /**
     * This callback does not check isRecording, so the operation exit is signalled whether or not
     * the matching entry recorded anything.
     */
    public void onEntityReturn(int actionId, Class cl) {
        SessionHelper.operationExit(currentSession());
    }

    public void onQueryStart(Class cl, Object query) {
        if (contextImpl.isRecording()) {
            // Every query here gets kind 0 and no extra data. The new record overwrites whatever
            // the action slot held.
            currentSession().actionSlot.record = new ProbeContext2.DeferredRecord(contextImpl, query.toString(), 0, null);
        }
    }

    public void onEnter(Class cl) {
        SessionHelper.queryExit();
    }

    @Override
    public InterceptionMethod[] queryMethods() {
        return new InterceptionMethod[] {
            new InterceptionMethodBuilder("com/welneria/mock/jpa/MockTypedQuery", "getResultList", "()Ljava/util/List;", 16640).withName("query")
        };
    }

    @Override
    public InterceptionMethod[] entityMethods() {
        return new InterceptionMethod[] {
            new InterceptionMethodBuilder(MOCK_ENTITY_MANAGER, "addObject", "(Ljava/lang/Object;)V", 16384).withName("operation_6").withArguments(new int[] {0}),
            new InterceptionMethodBuilder(MOCK_ENTITY_MANAGER, "removeObject", "(Ljava/lang/Object;)V", 16384).withName("operation_5").withArguments(new int[] {0}),
            new InterceptionMethodBuilder(MOCK_ENTITY_MANAGER, "persist", "(Ljava/lang/Object;)V", 6144).withName("origin").withArguments(new int[] {0}),
            new InterceptionMethodBuilder(MOCK_ENTITY_MANAGER, "remove", "(Ljava/lang/Object;)V", 6144).withName("origin").withArguments(new int[] {0}),
        };
    }

}
