/*
 * Times JPA operations per thread and emits them as custom events. startEntityOperation creates a
 * deferred payload for an entity with a known origin and files it in activeOperations, and
 * endEntityOperation emits the current one while its completed flag is false. closeCollection and
 * finishOperation share a depth count and, at the outermost end, split collection time and
 * secondary payloads evenly among entities gathered by registerEntity. Query time excludes the
 * interval bracketed by startTiming and endTiming.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.SecondaryPayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.ObjectRecord;
import com.zendeno.agent.util.collections.AbstractOverheadPage;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class JpaProbe extends BaseProbe
{
    /**
     * Assigned from the inherited metaData by each constructor call, so the last probe built
     * supplies operation names to OperationPayload.
     */
    static MetaDataImpl sharedMetaData;

    /**
     * Operation codes; getMetaData lists customTypeNames in this same order, 0 to 9.
     */
    public static final int OP_QUERY             = 0;
    public static final int OP_SQL_QUERY         = 1;
    public static final int OP_CRITERIA          = 2;
    public static final int OP_FILTER            = 3;
    public static final int OP_GET               = 4;
    public static final int OP_REMOVE            = 5;
    public static final int OP_INSERT            = 6;
    public static final int OP_UPDATE            = 7;
    public static final int OP_COLLECTION_REMOVE = 8;
    public static final int OP_COLLECTION_UPDATE = 9;

    private ThreadLocal threadState = new StateThreadLocal(this);
    /**
     * Entity to its pending OperationPayload; startEntityOperation adds entries, and
     * finishOperation, endEntityOperation and clearCurrent remove them.
     */
    ConcurrentMap activeOperations = new com.zendeno.agent.util.collections.concurrent.maps.MapBuilder().weakKeys().buildMap();
    /**
     * Object to ObjectRecord, read by startEntityOperation and pushOrigin.
     */
    ConcurrentMap origins = new com.zendeno.agent.util.collections.concurrent.maps.MapBuilder().weakKeys().buildMap();
    /**
     * Statement to PendingTelemetry; storeMetaData puts and removeMetaData takes.
     */
    ConcurrentMap pendingMetaData = new com.zendeno.agent.util.collections.concurrent.maps.MapBuilder().weakKeys().buildMap();

    public JpaProbe()
    {
        sharedMetaData = metaData;
    }

    public void recordPayload(BasePayloadInfo aPayload, int type)
    {

        // Payloads reporting isInvalid are ignored. Otherwise one owner is picked, in order: an
        // active collection timing, then the current entity payload, then an unpaused query; with
        // none, the payload is dropped. Events are added only during event recording.
        if(!aPayload.isInvalid())
        {
            ProbeTiming state = getState().collectionState;
            if(state.active)
            {
                state.addSecondaryPayload(new SecondaryPayloadInfo(aPayload));

                if(contextImpl.isEventRecording())
                {
                    state.addTelemetry(new SecondaryEvent(type, aPayload));
                }
            }
            else
            {
                ActiveState entityState = getState().entityState;
                if(entityState.payload != null)
                {
                    entityState.payload.addSecondaryPayload(new SecondaryPayloadInfo(aPayload));
                    if(contextImpl.isEventRecording())
                    {
                        entityState.payload.addSecondaryEvent(new SecondaryEvent(type, aPayload));
                    }
                }
                else
                {

                    RecordingState state2 = getState().query;
                    // Between startTiming and endTiming the query is paused, so payloads from that
                    // nested interval are not charged to it.
                    if(state2.operation != null && !state2.paused)
                    {
                        state2.operation.addSecondaryPayload(new SecondaryPayloadInfo(aPayload));
                        if(contextImpl.isEventRecording())
                        {
                            state2.operation.addSecondaryEvent(new SecondaryEvent(type, aPayload));
                        }
                    }
                }
            }
        }

    }

    @Override
    public ProbeMetaData getMetaData()
    {
        // Builds new metadata on every call, with three telemetry groups over the listed operation
        // codes. Get counts as a query but is left out of the average duration, and SQL Query and
        // Filter appear in neither.
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("JPA/Hibernate").payload(true).events(true).telemetry(true);
        metaData.deferredOperations(true);
        metaData.secondaryPayloads(true);
        metaData.startTelemetryGroup("Entity Operation Count", true, "op", true);
        metaData.addCountTelemetry("Entity Operations", new int[] {OP_REMOVE, OP_INSERT, OP_UPDATE}, "eo", false);
        metaData.addCountTelemetry("Collection Operations", new int[] {OP_COLLECTION_REMOVE, OP_COLLECTION_UPDATE}, "co", false);
        metaData.startTelemetryGroup("Query Count");
        metaData.addCountTelemetry("Queries", new int[] {OP_GET, OP_QUERY, OP_CRITERIA}, "qu", true);
        metaData.startTelemetryGroup("Query Duration");
        metaData.addAverageDurationTelemetry("Average Query Duration", new int[] {OP_QUERY, OP_CRITERIA}, "ad", true);
        metaData.customTypeNames(new String[] {"Query", "SQL Query", "Criteria", "Filter", "Get", "Remove", "Insert", "Update", "Collection remove", "Collection update"});
        metaData.formatPayloadOperation(true);
        return metaData;
    }

    void closeCollection(InterceptorContextImpl contextImpl, ThreadContext state, Object target, boolean allowSecondPayloads)
    {
        ProbeTiming collectionState = state.collectionState;
        // Only the outermost call takes this target's entity set out of identityMaps, null if none
        // was gathered, and starts timing; nested calls just raise depth, so outer then inner
        // gives 1 then 2 and finishOperation must run twice.
        if(collectionState.depth == 0)
        {
            Map map = (Map)state.identityMaps.remove(target);
            collectionState.start(contextImpl, map != null ? map.values() : null, allowSecondPayloads);
        }
        else
        {
            collectionState.depth++;
        }
    }

    /**
     * Throws away the entity set registerEntity gathered under this key without timing it.
     */
    void forgetEntity(Object target)
    {
        ThreadContext state = getState();
        state.identityMaps.remove(target);
    }

    void registerEntity(Object collection, Object target)
    {
        ThreadContext state = getState();
        ActiveState entityState = state.entityState;
        // Falls back to the current entity operation's target; completed is set even when no
        // entity ends up added.
        if(target == null)
            target = entityState.target;
        entityState.completed = true;
        if(target != null)
        {
            Map identityMaps = state.identityMaps;
            Map map = (Map)identityMaps.get(collection);
            if(map == null)
            {
                // An IdentityHashMap keys by reference, so the same instance is held once while
                // equal but distinct entities each count.
                map = new IdentityHashMap();
                identityMaps.put(collection, map);
            }
            map.put(target, target);
        }
    }

    void decrementDepth(ThreadContext state)
    {
        ProbeTiming collectionState = state.collectionState;
        // Unwinds one level and stops at zero; unlike finishOperation it divides nothing on
        // reaching zero.
        if(collectionState.depth > 0)
            collectionState.depth--;
    }

    void finishOperation(ThreadContext state, InterceptorContext contextImpl)
    {
        try
        {
            ProbeTiming collectionState = state.collectionState;
            // Same guarded decrement as decrementDepth; a call made with depth already zero still
            // goes on to the check below.
            if(collectionState.depth > 0)
                collectionState.depth--;
            if(collectionState.depth == 0)
            {
                ActiveState entityState = state.entityState;
                Object target = entityState.target;
                // A null or empty set leaves nothing to divide, and payloads in activeOperations
                // stay where they are.
                if(collectionState.entities != null && collectionState.entities.size() > 0)
                {

                    collectionState.calculateTime(contextImpl);

                    // Both are computed once, and the same two collections are handed to every
                    // entity's payload; divideTime scales the events in place.
                    Collection secondaryPayloads = copySecondaryPayloads(collectionState);
                    Collection telemetry = this.contextImpl.isEventRecording() ? divideTime(collectionState) : null;

                    // the collection time is split evenly among all affected entities
                    boolean hasMeaningfulTarget = false;
                    for(Iterator iterator = collectionState.entities.iterator(); iterator.hasNext();)
                    {
                        Object entity = iterator.next();

                        boolean isTarget = entity == target;
                        // The first pass always clears completed, so endEntityOperation will emit
                        // the top-level payload; hasMeaningfulTarget turns true once the current
                        // target is met.
                        if(!hasMeaningfulTarget)
                        {
                            hasMeaningfulTarget = isTarget;
                            entityState.completed = false;
                        }

                        OperationPayload entityPayload = (OperationPayload)activeOperations.remove(entity);

                        // The entry is removed before this check, so skipped entities lose theirs
                        // too.
                        if(entityPayload == null || !contextImpl.isRecording())
                        {
                            continue;
                        }

                        entityPayload.setSecondaryPayloads(secondaryPayloads);
                        entityPayload.setSecondaryEvents(telemetry);

                        // The current target is left for endEntityOperation; each other entity
                        // takes 1/n of the time and a clone of its payload is emitted.
                        if(!isTarget)
                        {
                            entityPayload.addTime(collectionState, 1.0D / (double)collectionState.entities.size());
                            emitEvent((OperationPayload)entityPayload.clone());
                        }
                    }

                    OperationPayload payload = entityState.payload;
                    if(payload != null)
                    {
                        // With 4 entities including the target, each other entity gets 1/4 and
                        // this payload gets 1/4 * 3 = 0.75; without the target among them it gets
                        // the full 1.0.
                        payload.addTime(collectionState, hasMeaningfulTarget ? 1.0D / (double)collectionState.entities.size() * (double)(collectionState.entities.size() - 1) : 1.0D);
                    }
                }
            }
        }
        catch(Throwable t)
        {
            ProbeHandler.handleThrowable(t);
        }
    }

    void emitEvent(OperationPayload payload)
    {
        BaseProbeEvent event = (BaseProbeEvent)contextImpl.createCustomEvent(payload, payload.operation, null);
        // Secondary events are copied only during event recording, yet the payload's list is
        // cleared either way; the descriptor gets only the suffix, without the operation name.
        if(contextImpl.isEventRecording() && payload.getSecondaryEvents() != null)
        {
            event.setSecondaryEvents((SecondaryEvent[])payload.getSecondaryEvents().toArray(new SecondaryEvent[payload.getSecondaryEvents().size()]));
        }

        payload.clearSecondaryEvents();

        event.setDescriptor(contextImpl, payload.getDescriptionSuffix());
        contextImpl.addEvent(event);
        contextImpl.addPayloadInfo(payload);
    }

    Collection divideTime(ProbeTiming timing)
    {
        Collection start = timing.getTelemetry();
        // Scales each event's time in place: with 3 entities a time of 90 becomes 30. entities
        // must be non-empty, which finishOperation checks first.
        if(start != null)
        {
            for(Iterator iterator = start.iterator(); iterator.hasNext();)
            {
                SecondaryEvent secondaryEvent = (SecondaryEvent)iterator.next();
                secondaryEvent.setTime(secondaryEvent.getTime() / timing.entities.size());
            }

        }
        return start;
    }

    Collection copySecondaryPayloads(ProbeTiming timing)
    {
        Collection start = timing.getSecondaryPayloads();
        // Builds new copies and leaves the timing's own list alone: with 4 entities a time of 200
        // is zeroed and refilled as 50, and the count is divided by 4 too.
        if(start != null)
        {
            ArrayList list = new ArrayList(start.size());
            BasePayloadInfo copy;

            // each entity receives an equal share of the original payloads
            for(Iterator iterator1 = start.iterator(); iterator1.hasNext(); list.add(copy))
            {
                BasePayloadInfo original = (BasePayloadInfo)iterator1.next();
                copy = new SecondaryPayloadInfo(original);
                copy.discardTime();
                copy.addTime(original, 1.0D / (double)timing.entities.size());
                copy.setCount(copy.getCount() / timing.entities.size());
            }

            start = list;
        }
        return start;
    }

    void endDuration(InterceptorContext contextImpl)
    {
        RecordingState duration = getState().query;
        // Recording is read from the probe's own context while time is measured with the one
        // passed in; reset runs in every case, so an unrecorded query is dropped.
        if(this.contextImpl.isRecording())
        {
            if(duration.operation != null)
            {
                duration.operation.calculateTime(contextImpl);
                // Removes the nested interval that startTiming and endTiming measured.
                if(duration.timing != null)
                {
                    duration.operation.substractTime(duration.timing);
                }
                emitEvent(duration.operation);
            }
        }
        duration.reset();
    }

    void reset() {
        getState().query.reset();
    }

    ThreadContext getState()
    {
        return (ThreadContext)threadState.get();
    }

    void endEntityOperation(InterceptorContext contextImpl)
    {
        ActiveState state = getState().entityState;
        // Time is computed for any current payload, but it is emitted and its activeOperations
        // entry removed only while completed is false; target and payload are cleared either way.
        if(state.payload != null)
        {
            state.payload.calculateTime(contextImpl);
            if(!state.completed)
            {
                if(this.contextImpl.isRecording())
                {
                    emitEvent(state.payload);
                }
                if(state.target != null) {
                    activeOperations.remove(state.target);
                }
            }
        }
        state.target = null;
        state.payload = null;
    }

    void clearCurrent()
    {
        // Abandons the current entity operation without timing or emitting it.
        ActiveState state = getState().entityState;
        if(state.target != null) {
            activeOperations.remove(state.target);
        }
        state.target = null;
        state.payload = null;
    }

    public void startTiming(InterceptorContextImpl contextImpl)
    {
        // Starts a nested interval only when a query operation is current; otherwise nothing
        // changes.
        getState().query.start(contextImpl);
    }

    public void endTiming(InterceptorContext contextImpl)
    {
        getState().query.stop(contextImpl);
    }

    PendingTelemetry removeMetaData(Object statement)
    {
        return (PendingTelemetry)pendingMetaData.remove(statement);
    }

    void startTelemetry(String queryName, int statementType)
    {
        // Replaces any pending telemetry on this thread until storeMetaData binds it to a
        // statement.
        getState().query.pendingTelemetry = new PendingTelemetry(queryName, statementType);
    }

    void storeMetaData(Object statement)
    {
        PendingTelemetry pendingTelemetry = getState().query.pendingTelemetry;
        // Each pending item binds to at most one statement, since it is cleared once stored; with
        // nothing pending the map is unchanged.
        if(pendingTelemetry != null)
        {
            pendingMetaData.put(statement, pendingTelemetry);
            getState().query.pendingTelemetry = null;
        }
    }

    public void clearTelemetry()
    {
        getState().query.pendingTelemetry = null;
    }

    void startEntityOperation(InterceptorContext contextImpl, Object target, Object target2, int operation, boolean toplevel)
    {
        ObjectRecord origin;
        // target2 is either a NamedOrigin itself or a key into origins; with no origin found
        // nothing is recorded.
        if(target2 instanceof NamedOrigin)
            origin = (NamedOrigin)target2;
        else
            origin = (ObjectRecord)origins.get(target2);
        if(origin != null)
        {
            InterceptorContextImpl interceptorContext = (InterceptorContextImpl)contextImpl;
            // The description suffix is the NamedOrigin's name, or else target2's class name.
            String name = origin instanceof NamedOrigin ? ((NamedOrigin)origin).name : (target2.getClass().getName());
            OperationPayload payload = new OperationPayload(interceptorContext, name, operation, origin);
            payload.setDeferred();
            ProbeHandler.initTime(interceptorContext, payload);
            // A top-level call makes this the thread's current entity operation with a null
            // target, replacing any earlier one; a non-null target also files the payload for
            // finishOperation to find.
            if(toplevel)
                getState().entityState.set(null, payload);
            if(target != null)
                activeOperations.put(target, payload);
        }
    }

    ObjectRecord resolveOrigin(InterceptorContextImpl interceptorContext)
    {
        // Prefers the innermost pushed origin, falling back to the one ProbeHandler derives from
        // the context.
        ObjectRecord origin = currentOrigin();
        if(origin == null)
            origin = ProbeHandler.getOrigin(interceptorContext);
        return origin;
    }

    void pushOrigin(Object target)
    {
        AbstractOverheadPage stack = getState().origins;
        // Each call pushes exactly one entry, so every pushOrigin needs a matching popOrigin. An
        // unknown object inherits the current top, or pushes null on an empty stack, which
        // resolveOrigin then treats as no origin.
        if(target instanceof ObjectRecord)
        {
            stack.push((ObjectRecord)target);
        } else
        {
            ObjectRecord origin = (ObjectRecord)origins.get(target);
            stack.push(origin == null && !stack.isEmpty() ? (ObjectRecord)stack.peek() : origin);
        }
    }

    void popOrigin()
    {
        AbstractOverheadPage stack = getState().origins;
        // An extra pop on an empty stack is ignored.
        if(!stack.isEmpty())
            stack.pop();
    }

    public ObjectRecord currentOrigin()
    {
        AbstractOverheadPage stack = getState().origins;
        if(!stack.isEmpty())
            return (ObjectRecord)stack.peek();
        else
            return null;
    }
}
