/*
 * Turns intercepted Hibernate calls into persistence payloads and parent links for the agent's
 * tracker. Query, criteria and action hooks fill one deferred payload held in the current state's
 * query holder, and only the first writer sets it. Queue, collection and map hooks record, in
 * state.parents, the parent in effect when an object was added, and createPayload later reads
 * those links when an action or loaded entity is turned into a payload stored in state.payloads.
 * Hibernate internals are read by reflection through ActionAccessor handles that are resolved
 * lazily and cached per class. A lookup that throws IllegalArgumentException is retried once with
 * hardLookup set to true.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ParentInfo;
import com.zendeno.agent.util.AdviceSpec;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.agent.util.reflect.ReflectionLookup;
import com.zendeno.agent.util.reflect.ReflectiveAccessor;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The two advice lists name the Hibernate methods to intercept and the handler keys that route to
 * these callbacks. Callbacks that record data first check contextImpl.isRecording(). Callbacks
 * that only close a tracker scope or reset flags run regardless.
 */
public class HibernateProbe extends PersistenceProbeHandler {
    protected static final String EXECUTE_METHOD = "execute";
    protected static final String ADD_TO_BATCH_METHOD = "addToBatch";
    protected static final String DO_EXECUTE_BATCH_METHOD = "doExecuteBatch";
    protected static final String ADD_ACTION_METHOD = "addAction";
    protected static final String ADD_COLLECTION_METHOD = "addCollection";
    protected static final String ENTITY_IS_METHOD = "entityIs";
    protected static final String FLUSH_EVERYTHING_METHOD = "flushEverythingToExecutions";
    protected static final String AUTO_FLUSH_METHOD = "autoFlushIfRequired";
    protected static final String LOAD_METHOD = "load";
    protected static final String FIND_METHOD = "find";
    protected static final String ITERATE_METHOD = "iterate";
    protected static final String FILTER_METHOD = "filter";
    protected static final String CASCADE_METHOD = "cascade";
    protected static final String ON_FLUSH_ENTITY_METHOD = "onFlushEntity";
    /**
     * Class names here use the internal slash form, as the advice specs and their JVM descriptors
     * expect.
     */
    protected static final String BATCHING_BATCHER_CLASS = "org/hibernate/jdbc/BatchingBatcher";
    protected static final String ACTION_QUEUE_CLASS = "org/hibernate/engine/ActionQueue";
    protected static final String STATEFUL_PERSISTENCE_CONTEXT_CLASS = "org/hibernate/engine/StatefulPersistenceContext";
    protected static final String COLLECTION_PACKAGE = "org/hibernate/collection/";
    protected static final String QUERY_IMPL_CLASS = "org/hibernate/impl/QueryImpl";
    protected static final String CRITERIA_IMPL_CLASS = "org/hibernate/impl/CriteriaImpl";
    protected static final String SQL_QUERY_IMPL_CLASS = "org/hibernate/impl/SQLQueryImpl";
    protected static final String COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/impl/CollectionFilterImpl";
    protected static final String SESSION_IMPL_CLASS = "org/hibernate/impl/SessionImpl";

    public HibernateProbe(PersistenceProbe probe, boolean installable) {
        super(probe, installable);
    }

    /**
     * Opens an execute scope on the tracker, but only while recording.
     */
    public void onBeforeExecute(Class callLocation, Object query) {
        if (contextImpl.isRecording()) {
            tracker.beginExecute();
        }
    }


    /**
     * Closes the execute scope without checking recording. A scope opened while recording is
     * therefore still closed if recording stopped before the call returned.
     */
    public void onAfterExecute(Class callLocation) {
        tracker.endExecute();
    }

    /**
     * Sets the pending query payload from the raw SQL and the caller-supplied type, with no
     * parent. If a payload already exists, for example from onQueryCreate earlier in the same
     * call, it is kept and this SQL is dropped.
     */
    public void recordQuery(int type, Class callLocation, Object query, String sql) {
        if (contextImpl.isRecording()) {
            // The query holder is the single slot shared by recordQuery, onQueryCreate,
            // onCriteriaCreate and recordAction. Whichever fills it first decides the statement
            // text and type.
            PersistenceProbe.QueryHolder deferredAction = state().query;
            if (deferredAction.payload == null) {
                deferredAction.payload = new PersistenceProbe.PersistencePayload(contextImpl, sql, type, null);
            }
        }
    }


    /**
     * Closes a batch scope normally. onBatchError is the failing counterpart.
     */
    public void onBatchExit(int stackId, Class callLocation) {
        tracker.exit();
    }


    public void onBatchError(int stackId, Throwable throwable, Class callLocation) {
        tracker.exitWithError();
    }


    /**
     * Remembers the parent that was current when the action was queued, keyed by the action
     * object. The action can run much later, under a different current parent.
     */
    public void onAddAction(Class callLocation, Object queue, Object action) {
        if (contextImpl.isRecording()) {
            PersistenceProbe.State state = state();
            state.parents.put(action, tracker.currentParent(state));
        }
    }


    /**
     * Fills the pending query payload with type 4, using the entity name read reflectively from
     * the loader through entityNameOfLoader. That call tries a soft lookup and then a hard one.
     */
    public void onQueryCreate(Class callLocation, Object query) {
        if (contextImpl.isRecording()) {
            PersistenceProbe.State state = state();
            PersistenceProbe.QueryHolder deferredAction = state.query;
            if (deferredAction.payload == null) {
                String queryString = state.accessors().entityNameOfLoader(query);
                deferredAction.payload = new PersistenceProbe.PersistencePayload(contextImpl, queryString, 4, null);
            }
        }
    }


    /**
     * Ends the scope opened around the intercepted batch call. The error path uses exitWithError
     * instead.
     */
    public void onBatchEnd(Class callLocation) {
        tracker.exit();
    }


    public void onExecuteError(Throwable throwable, Class callLocation) {
        tracker.exitWithError();
    }


    /**
     * Fills the pending query payload with type 2 for a criteria query. The text starts as the
     * criteria object's toString(). When that text has the default "CriteriaImpl(...)" shape, the
     * resolver output replaces it, and any same wrapper is then stripped. A null toString() or a
     * null resolver result is stored as a null query string.
     */
    public void onCriteriaCreate(Class callLocation, Object query) {
        if (contextImpl.isRecording()) {
            PersistenceProbe.State state = state();
            PersistenceProbe.QueryHolder deferredAction = state.query;
            if (deferredAction.payload == null) {
                String queryString = query.toString();
                if (queryString != null) {
                    if (queryString.startsWith("CriteriaImpl(") && queryString.endsWith(")")) {
                        queryString = state.accessors().entityNameOf(query);
                        if (queryString != null) {
                            if (queryString.startsWith("CriteriaImpl(") && queryString.endsWith(")")) {
                                // Strips the wrapper. For example, "CriteriaImpl(Order)" has 19
                                // characters and the prefix has 13, so substring(13, 18) yields
                                // "Order".
                                queryString = queryString.substring("CriteriaImpl(".length(), queryString.length() -  1);
                            }
                        }
                    }
                }
                deferredAction.payload = new PersistenceProbe.PersistencePayload(contextImpl, queryString, 2, null);
            }
        }
    }


    public void onCriteriaEnd(Class callLocation) {
        tracker.exit();
    }


    public void onCriteriaError(Throwable throwable, Class callLocation) {
        tracker.exitWithError();
    }


    /**
     * Marks that entity/collection scope is active. While it is set, onAddCollectionWithRetry
     * registers nothing.
     */
    public void enterCollectionScope(Class callLocation, Object session) {
        state().entityScope.active = true;
    }


    /**
     * Clears the scope flag unconditionally, so a scope entered while recording is always left,
     * even if recording stopped in between.
     */
    public void exitCollectionScope(Class callLocation) {
        state().entityScope.active = false;
    }


    /**
     * Links the added collection to the current parent, so later collection actions on it can find
     * that parent in createPayload.
     */
    public void onAddCollectionEntry(Class callLocation, Object collectionEntry, Object collection) {
        if (contextImpl.isRecording()) {
            PersistenceProbe.State state = state();
            state.parents.put(collection, tracker.currentParent(state));
        }
    }


    /**
     * The current parent is read once and shared by every element. An empty collection adds no
     * links.
     */
    public void onAddCollectionAll(Class callLocation, Object list, Collection collection) {
        if (contextImpl.isRecording()) {
            PersistenceProbe.State state = state();
            ParentInfo parentPayloadInfo = tracker.currentParent(state);
            for (Object collectionEntry : collection) {
                state.parents.put(collectionEntry, parentPayloadInfo);
            }
        }
    }


    /**
     * The key and the value are both linked to the same parent, because either one may later be
     * looked up as an action's collection or instance.
     */
    public void onAddEntityPair(Class callLocation, Object hashMap, Object key, Object value) {
        if (contextImpl.isRecording()) {
            PersistenceProbe.State state = state();
            ParentInfo parentPayloadInfo = tracker.currentParent(state);
            state.parents.put(key, parentPayloadInfo);
            state.parents.put(value, parentPayloadInfo);
        }
    }


    /**
     * Every key and every value of the incoming map t is linked to one parent, computed once
     * before the loop. The target map itself is not inspected.
     */
    public void onPutAll(Class callLocation, Map map, Map t) {
        if (contextImpl.isRecording()) {
            PersistenceProbe.State state = state();
            ParentInfo parentPayloadInfo = tracker.currentParent(state);
            Map parents = state.parents;
            for (Map.Entry entry : (Set<Map.Entry>) t.entrySet()) {
                parents.put(entry.getKey(), parentPayloadInfo);
                parents.put(entry.getValue(), parentPayloadInfo);
            }
        }
    }


    /**
     * Registers only outside an active entity scope. A soft lookup runs first. An
     * IllegalArgumentException, such as the class-loader mismatch raised in resolveEntityName,
     * triggers one hard retry, and a second failure propagates to the caller.
     */
    public void onAddCollectionWithRetry(Class callLocation, Object collectionPersister, Object collection) {
        if (contextImpl.isRecording()) {
            PersistenceProbe.State state = state();
            if (!state.entityScope.active) {
                try {
                    registerEntityAction(state, collection, false);
                } catch (IllegalArgumentException e) {
                    // Retry with a hard lookup.
                    registerEntityAction(state, collection, true);
                }
            }
        }
    }

    /**
     * initAccessors must run before entityField is read, since the field starts as the unresolved
     * sentinel. The object read from the event's "entity" field is then linked to the current
     * parent.
     */
    private void registerEntityAction(PersistenceProbe.State state, Object collection, boolean hardLookup) {
        ActionAccessor actionAccessor = (ActionAccessor) state.accessors().lookup(collection, hardLookup);
        initAccessors(actionAccessor, collection);
        Object action = actionAccessor.readField(hardLookup, actionAccessor.entityField, collection);
        state.parents.put(action, tracker.currentParent(state));
    }


    /**
     * Creates and stores the payload ahead of onEntityLoaded, which reuses it from state.payloads.
     * The return value is not needed here.
     */
    public void onLoadEntity(Class callLocation, Object entityEntry, Object entity) {
        if (contextImpl.isRecording()) {
            PersistenceProbe.State state = state();
            try {
                createPayload(state, false, entity);
            } catch (IllegalArgumentException e) {
                // Retry with a hard lookup.
                createPayload(state, true, entity);
            }
        }
    }


    /**
     * Prefers a payload already created by onLoadEntity for the same object, and creates one
     * otherwise, with the same soft-then-hard retry. The payload then has its time set through
     * ProbeHandler.initTime and is registered in the entity scope.
     */
    public void onEntityLoaded(Class callLocation, Object entity) {
        if (contextImpl.isRecording()) {
            PersistenceProbe.State state = state();
            BasePayloadInfo payloadInfo = state.payloads.get(entity);
            if (payloadInfo == null) {
                try {
                    payloadInfo = createPayload(state, false, entity);
                } catch (IllegalArgumentException e) {
                    // Retry with a hard lookup.
                    payloadInfo = createPayload(state, true, entity);
                }
            }
            state().entityScope.register(entity, (PersistenceProbe.PersistencePayload)ProbeHandler.initTime(contextImpl, payloadInfo));
        }
    }


    /**
     * Ends the entity on the tracker without checking recording, matching the unconditional close
     * pattern of the other end hooks.
     */
    public void onEntityEnd(Class callLocation) {
        tracker.endEntity(state());
    }


    /**
     * Reports a failed flush to the tracker. onFlushScopeError separately resets the flush flags.
     */
    public void onFlushError(Throwable throwable, Class callLocation) {
        tracker.flushFailed();
    }


    /**
     * Records the flush start. The third argument is null here and false at flush end, which tells
     * the tracker which edge it is seeing.
     */
    public void onFlushStart(Class callLocation, Object parentPayloadInfo) {
        if (contextImpl.isRecording()) {
            tracker.recordFlush(state(), parentPayloadInfo, null);
        }
    }


    public void onFlushEnd(Class callLocation, Object queue) {
        if (contextImpl.isRecording()) {
            tracker.recordFlush(state(), queue, false);
        }
    }


    /**
     * Ends the flush on the tracker, then clears both flush flags so the next flush on this state
     * starts from a clean state.
     */
    public void onFlushScopeExit(Class callLocation) {
        PersistenceProbe.State state = state();
        tracker.endFlush(state);
        state.flushFlags.set(false, false);
    }


    /**
     * On error the flags are still cleared, so a failed flush does not leave them set for later
     * flushes. tracker.endFlush is not called on this path.
     */
    public void onFlushScopeError(Throwable throwable, Class callLocation) {
        PersistenceProbe.State state = state();
        state.flushFlags.set(false, false);
    }


    /**
     * Public entry for action-based queries. It checks recording, then hands the type and object
     * to recordAction.
     */
    public void onRecordAction(int type, Class callLocation, Object object) {
        if (contextImpl.isRecording()) {
            recordAction(type, object);
        }
    }

    /**
     * Fills the pending query payload from the query's own text, which
     * ActionAccessorFactory.queryStringOf reads through getQueryString with a soft-then-hard
     * retry. Nothing changes if a payload is already pending.
     */
    protected void recordAction(int type, Object object) {
        PersistenceProbe.State state = state();
        PersistenceProbe.QueryHolder deferredAction = state.query;
        if (deferredAction.payload == null) {
            ActionAccessorFactory accessorFactory = state.accessors();
            deferredAction.payload = new PersistenceProbe.PersistencePayload(contextImpl, accessorFactory.queryStringOf(object), type, null);
        }
    }


    /**
     * Closes the batch flush scope normally. onBatchFlushError is the failing counterpart.
     */
    public void onBatchFlush(int stackId, Class callLocation) {
        tracker.exit();
    }


    public void onBatchFlushError(int stackId, Throwable throwable, Class callLocation) {
        tracker.exitWithError();
    }


    /**
     * Registers the value passed as parentPayloadInfo with the tracker. The object argument itself
     * is not used.
     */
    public void onSaveOrUpdate(Class callLocation, Object object, Object parentPayloadInfo) {
        if (contextImpl.isRecording()) {
            tracker.registerEntity(state(), parentPayloadInfo);
        }
    }


    /**
     * Makes the same tracker call as onAutoFlushEnd. No argument distinguishes start from end.
     */
    public void onAutoFlushStart(Class callLocation) {
        tracker.autoFlush();
    }


    /**
     * Reads the loaded entity from the result entry through a reflective getEntity() call. Any
     * Throwable from that read goes to ProbeHandler.handleThrowable, and registerEntity still runs
     * with a null id, so the tracker is told about every result entry.
     */
    public void onEntityResult(Class callLocation, Object entryList, Object entry) {
        if (contextImpl.isRecording()) {
            Object entityId = null;
            PersistenceProbe.State state = state();
            ActionAccessorFactory accessor = state.accessors();
            try {
                entityId = accessor.loaderEntityOf(entry);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
            tracker.registerEntity(state, entityId);
        }
    }


    public void onAutoFlushEnd(Class callLocation) {
        tracker.autoFlush();
    }


    /**
     * Builds a deferred payload for a Hibernate action or loaded object and stores it in
     * state.payloads, keyed by that object. If no entity name or collection role can be read, it
     * returns null and stores nothing. The next call for the same object will then try again.
     */
    private BasePayloadInfo createPayload(PersistenceProbe.State state, boolean hardLookup, Object entity) {
        String className = entity.getClass().getName();
        ActionAccessor actionAccessor = (ActionAccessor) state.accessors().lookup(entity, hardLookup);
        String entityName = resolveEntityName(hardLookup, actionAccessor, entity);
        if (entityName != null) {
            ParentInfo parentPayloadInfo = null;
            // The operation type comes from the class-name suffix. For example, an
            // EntityInsertAction class gives 6 and takes the "instance" branch below, because its
            // name has no "Collection".
            int entityOperation = classifyAction(className);
            // Type 5, an entity delete, always takes the parent that is current now and skips any
            // stored link.
            if (entityOperation == 5) {
                parentPayloadInfo = tracker.currentParent(state);
            } else if (className.contains("Collection")) {
                Object action = null;
                // The generic CollectionAction "collection" field is preferred. The Recreate- and
                // Update-specific fields are used only when that lookup produced no field, and are
                // chosen by name.
                if (actionAccessor.collectionField != null) {
                    action = actionAccessor.readField(hardLookup, actionAccessor.collectionField, entity);
                } else if (className.contains("Recreate") && actionAccessor.collectionRecreateField != null) {
                    action = actionAccessor.readField(hardLookup, actionAccessor.collectionRecreateField, entity);
                } else if (className.contains("Update") && actionAccessor.collectionUpdateField != null) {
                    action = actionAccessor.readField(hardLookup, actionAccessor.collectionUpdateField, entity);
                }
                // If no collection object could be read, the parent stays null and the fallback
                // below supplies the current parent.
                if (action != null) {
                    parentPayloadInfo = state.parents.get(action);
                    if (parentPayloadInfo == null) {
                        parentPayloadInfo = tracker.currentParent(state);
                        // The parent is stored against the collection, so every later action on
                        // the same collection reuses this first parent.
                        state.parents.put(action, parentPayloadInfo);
                    }
                }
            } else {
                // Entity actions carry the entity in their "instance" field. Links made by the add
                // hooks are keyed by such instances, which lets an action inherit the parent that
                // was current when its entity was added.
                Object action = actionAccessor.readField(hardLookup, actionAccessor.instanceField, entity);
                parentPayloadInfo = state.parents.get(action);
                if (parentPayloadInfo == null) {
                    parentPayloadInfo = tracker.currentParent(state);
                    state.parents.put(action, parentPayloadInfo);
                }
            }
            // Final fallback, so every stored payload has the current parent at the least.
            if (parentPayloadInfo == null) {
                parentPayloadInfo = tracker.currentParent(state);
            }
            PersistenceProbe.PersistencePayload payloadInfo = new PersistenceProbe.PersistencePayload(contextImpl, entityName, entityOperation, parentPayloadInfo);
            // Payloads are marked deferred and kept in state.payloads, where onEntityLoaded looks
            // them up before creating a new one.
            payloadInfo.setDeferred();
            state.payloads.put(entity, payloadInfo);
            return payloadInfo;
        }
        return null;
    }

    /**
     * Returns entityName for entity actions and collectionRole for collection actions. For any
     * other object it returns null, except in soft mode: there, if the resolved action class came
     * from a different class loader than the object's class, it throws IllegalArgumentException so
     * that callers retry with hardLookup true. The actionClass loader check runs only when
     * entityActionClass is null.
     */
    String resolveEntityName(boolean hardLookup, ActionAccessor accessor, Object entity) {
        initAccessors(accessor, entity);
        if (accessor.entityActionClass != null && accessor.entityActionClass.isInstance(entity)) {
            return (String) accessor.readField(hardLookup, accessor.entityNameField, entity);
        } else {
            if (accessor.actionClass != null && accessor.actionClass.isInstance(entity)) {
                return (String) accessor.readField(hardLookup, accessor.collectionRoleField, entity);
            } else {
                if (!hardLookup && accessor.entityActionClass != null) {
                    if (accessor.entityActionClass.getClassLoader() != entity.getClass().getClassLoader()) {
                        throw new IllegalArgumentException();
                    }
                } else if (!hardLookup && accessor.actionClass != null) {
                    if (accessor.actionClass.getClassLoader() != entity.getClass().getClassLoader()) {
                        throw new IllegalArgumentException();
                    }
                }
                return null;
            }
        }
    }

    /**
     * Resolves all action handles once per accessor. Lookups go through ReflectionLookup relative
     * to the given object. entityNameField doubles as the "already done" marker and is assigned
     * last, so if an earlier lookup throws, the marker stays unresolved and the next call redoes
     * every step.
     */
    void initAccessors(ActionAccessor actionAccessor, Object entity) {
        if (actionAccessor.entityNameField == ReflectiveAccessor.UNRESOLVED_FIELD) {
            actionAccessor.entityField = ReflectionLookup.findField(ReflectionLookup.findClass(entity, getSaveOrUpdateEventClass()), "entity").field;
            actionAccessor.actionClass = ReflectionLookup.findClass(entity, getActionPackagePrefix() + "CollectionAction").type;
            actionAccessor.collectionRoleField = ReflectionLookup.findClassField(actionAccessor.actionClass, "collectionRole").field;
            actionAccessor.collectionField = ReflectionLookup.findClassField(actionAccessor.actionClass, "collection").field;
            actionAccessor.collectionUpdateField = ReflectionLookup.findField(ReflectionLookup.findClass(entity, getActionPackagePrefix() + "CollectionUpdateAction"), "collection").field;
            actionAccessor.collectionRecreateField = ReflectionLookup.findField(ReflectionLookup.findClass(entity, getActionPackagePrefix() + "CollectionRecreateAction"), "collection").field;
            actionAccessor.entityActionClass = ReflectionLookup.findClass(entity, getActionPackagePrefix() + "EntityAction").type;
            actionAccessor.instanceField = ReflectionLookup.findClassField(actionAccessor.entityActionClass, "instance").field;
            actionAccessor.entityNameField = ReflectionLookup.findClassField(actionAccessor.entityActionClass, "entityName").field;
        }
    }

    /**
     * Package prefix, ending in a dot, that is joined to simple action class names, for example
     * "org.hibernate.action." plus "CollectionAction". Subclasses can override it for another
     * package layout.
     */
    protected String getActionPackagePrefix() {
        return "org.hibernate.action.";
    }

    /**
     * Event class whose "entity" field registerEntityAction reads. It is overridable for the same
     * reason as the prefix.
     */
    protected String getSaveOrUpdateEventClass() {
        return "org.hibernate.event.SaveOrUpdateEvent";
    }

    // Operation type for the name of a Hibernate action class, 0 if it is not known
    static int classifyAction(String className) {
        // Matches by suffix, so a fully qualified name works. Both recreate and update of a
        // collection map to 9, both insert forms map to 6, removal maps to 8, delete to 5 and
        // update to 7. Any other class gives 0.
        if (className.endsWith("CollectionRecreateAction")) {
            return 9;
        } else if (className.endsWith("CollectionRemoveAction")) {
            return 8;
        } else if (className.endsWith("CollectionUpdateAction")) {
            return 9;
        } else if (className.endsWith("EntityDeleteAction")) {
            return 5;
        } else if (className.endsWith("EntityIdentityInsertAction")) {
            return 6;
        } else if (className.endsWith("EntityInsertAction")) {
            return 6;
        } else if (className.endsWith("EntityUpdateAction")) {
            return 7;
        }
        return 0;
    }

    /*
    * probe specification
    * */

    @Override
    public ProbeMetaData getMetaData() {
        throw new UnsupportedOperationException();
    }


    /**
     * Each AdviceSpec gives an internal class name, a method name, a JVM descriptor, an integer
     * flag and a handler key. Where arguments(...) is given, it also lists the zero-based argument
     * indexes to pass on.
     */
    @Override
    public InterceptionMethod[] getQueryInterceptions() {
        // The query, criteria, SQL and filter implementations share handler keys per kind. For the
        // session's find and iterate, index 0 passes the query string. For filter, index 1 passes
        // the string, because the first parameter is the collection.
        return new InterceptionMethod[]{
                new AdviceSpec(QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256).handler(
                        "query_0"),
                new AdviceSpec(QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 256).handler(
                        "query_0"),
                new AdviceSpec(QUERY_IMPL_CLASS, ITERATE_METHOD, "()Ljava/util/Iterator;", 256).handler(
                        "query_0"),
                new AdviceSpec(QUERY_IMPL_CLASS, "executeUpdate", "()I", 256).handler(
                        "query_0"),
                new AdviceSpec(CRITERIA_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256).handler("criteria"),
                new AdviceSpec(CRITERIA_IMPL_CLASS, "list", "()Ljava/util/List;", 256).handler(
                        "criteria"),
                new AdviceSpec(SQL_QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256).handler("query_1"),
                new AdviceSpec(SQL_QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 256).handler("query_1"),
                new AdviceSpec(SQL_QUERY_IMPL_CLASS, ITERATE_METHOD, "()Ljava/util/Iterator;", 256).handler("query_1"),
                new AdviceSpec(SQL_QUERY_IMPL_CLASS, "executeUpdate", "()I", 256).handler("query_1"),

                new AdviceSpec(COLLECTION_FILTER_IMPL_CLASS, "list", "()Ljava/util/List;", 256).handler("query_3"),
                new AdviceSpec(COLLECTION_FILTER_IMPL_CLASS, ITERATE_METHOD, "()Ljava/util/Iterator;", 256).handler("query_3"),
                new AdviceSpec(SESSION_IMPL_CLASS, FIND_METHOD, "(Ljava/lang/String;)Ljava/util/List;", 256).handler("classicQuery_0").arguments(new int[]{0}),
                new AdviceSpec(SESSION_IMPL_CLASS, FIND_METHOD, "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/List;", 256).handler("classicQuery_0").arguments(new int[]{0}),
                new AdviceSpec(SESSION_IMPL_CLASS, FIND_METHOD, "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/List;", 256).handler("classicQuery_0").arguments(new int[]{0}),
                new AdviceSpec(SESSION_IMPL_CLASS, ITERATE_METHOD, "(Ljava/lang/String;)Ljava/util/Iterator;", 256).handler("classicQuery_0").arguments(new int[]{0}),
                new AdviceSpec(SESSION_IMPL_CLASS, ITERATE_METHOD, "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Iterator;", 256).handler("classicQuery_0").arguments(new int[]{0}),
                new AdviceSpec(SESSION_IMPL_CLASS, ITERATE_METHOD, "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Iterator;", 256).handler("classicQuery_0").arguments(new int[]{0}),
                new AdviceSpec(SESSION_IMPL_CLASS, FILTER_METHOD, "(Ljava/lang/Object;Ljava/lang/String;)Ljava/util/Collection;", 256).handler("classicQuery_3").arguments(new int[]{1}),
                new AdviceSpec(SESSION_IMPL_CLASS, FILTER_METHOD, "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Collection;", 256).handler("classicQuery_3").arguments(new int[]{1}),
                new AdviceSpec(SESSION_IMPL_CLASS, FILTER_METHOD, "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Collection;", 256).handler("classicQuery_3").arguments(new int[]{1}),
                new AdviceSpec(SESSION_IMPL_CLASS, AUTO_FLUSH_METHOD, "(Ljava/util/Set;)Z", 16640).handler("autoFlush")
        };
    }


    /**
     * Covers action execution, action queueing, the flush listeners, save-or-update, JDBC
     * batching, persistence-context collection registration, entity loading and mutations of
     * persistent collections.
     */
    @Override
    public InterceptionMethod[] getCascadeInterceptions() {
        // addAction overloads, one per action type, pass the action at index 0. For add(int,
        // Object), addAll(int, Collection) and set(int, Object), index 1 skips the int position
        // and passes the element. Map put passes indexes 0 and 1, so both the key and the value
        // reach the handler.
        return new InterceptionMethod[]{
                new AdviceSpec("org/hibernate/engine/Cascade", CASCADE_METHOD, "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384).handler("cascade").arguments(new int[]{1}),
                new AdviceSpec("org.hibernate.action.CollectionUpdateAction", EXECUTE_METHOD, "()V", 0).handler("execute"),
                new AdviceSpec("org.hibernate.action.CollectionRemoveAction", EXECUTE_METHOD, "()V", 0).handler("execute"),
                new AdviceSpec("org.hibernate.action.CollectionRecreateAction", EXECUTE_METHOD, "()V", 0).handler("execute"),
                new AdviceSpec("org.hibernate.action.EntityUpdateAction", EXECUTE_METHOD, "()V", 0).handler("execute"),
                new AdviceSpec("org.hibernate.action.EntityIdentityInsertAction", EXECUTE_METHOD, "()V", 0).handler("execute"),

                new AdviceSpec("org.hibernate.action.EntityDeleteAction", EXECUTE_METHOD, "()V", 0).handler("execute"),
                new AdviceSpec("org.hibernate.action.EntityInsertAction", EXECUTE_METHOD, "()V", 0).handler("execute"),
                new AdviceSpec(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/CollectionRecreateAction;)V", 6144).handler("addAction").arguments(
                        new int[]{0}),
                new AdviceSpec(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/CollectionRemoveAction;)V", 6144).handler("addAction").arguments(
                        new int[]{0}),
                new AdviceSpec(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/CollectionUpdateAction;)V", 6144).handler("addAction").arguments(
                        new int[]{0}),
                new AdviceSpec(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/EntityDeleteAction;)V", 6144).handler("addAction").arguments(
                        new int[]{0}),
                new AdviceSpec(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/EntityIdentityInsertAction;)V", 6144).handler("addAction").arguments(
                        new int[]{0}),
                new AdviceSpec(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/EntityInsertAction;)V", 6144).handler("addAction").arguments(
                        new int[]{0}),
                new AdviceSpec(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/EntityUpdateAction;)V", 6144).handler("addAction").arguments(
                        new int[]{0}),

                new AdviceSpec("org/hibernate/event/def/DefaultFlushEntityEventListener", ON_FLUSH_ENTITY_METHOD, "(Lorg/hibernate/event/FlushEntityEvent;)V", 16384).handler("onFlushEntity").arguments(
                        new int[]{0}),
                new AdviceSpec("org/hibernate/event/def/AbstractFlushingEventListener", FLUSH_EVERYTHING_METHOD, "(Lorg/hibernate/event/FlushEvent;)V", 16384).handler(
                        "flushEverything"),
                new AdviceSpec("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144).handler(ENTITY_IS_METHOD).arguments(
                        new int[]{0}),
                new AdviceSpec("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/SaveOrUpdateEvent;)V", 6144).handler(
                        ENTITY_IS_METHOD).arguments(new int[]{0}),


                new AdviceSpec(BATCHING_BATCHER_CLASS, ADD_TO_BATCH_METHOD, "(Lorg/hibernate/jdbc/Expectation;)V", 6144).handler(
                        ADD_TO_BATCH_METHOD),
                new AdviceSpec(BATCHING_BATCHER_CLASS, ADD_TO_BATCH_METHOD, "(I)V", 6144).handler(
                        ADD_TO_BATCH_METHOD),
                new AdviceSpec(BATCHING_BATCHER_CLASS, DO_EXECUTE_BATCH_METHOD, "(Ljava/sql/PreparedStatement;)V", 0).handler(
                        DO_EXECUTE_BATCH_METHOD),

                // add into collection
                new AdviceSpec(STATEFUL_PERSISTENCE_CONTEXT_CLASS, ADD_COLLECTION_METHOD, "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;)V", 6144).handler("collectionAdd").arguments(
                        new int[]{0}),
                new AdviceSpec(STATEFUL_PERSISTENCE_CONTEXT_CLASS, ADD_COLLECTION_METHOD, "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V", 6144).handler("collectionAdd").arguments(
                        new int[]{0}),
                new AdviceSpec("org/hibernate/engine/PersistenceContext", ADD_COLLECTION_METHOD, "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;Lorg/hibernate/EntityMode;)V", 6144).handler("collectionAdd").arguments(
                        new int[]{0}),
                new AdviceSpec("org/hibernate/engine/PersistenceContext", ADD_COLLECTION_METHOD, "(Lorg/hibernate/collection/PersistentCollection;)Lorg/hibernate/engine/CollectionEntry;", 6144).handler("collectionAdd").arguments(
                        new int[]{0}),
                // entity load and initialization
                new AdviceSpec("org/hibernate/engine/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/SessionImplementor;Lorg/hibernate/event/PreLoadEvent;Lorg/hibernate/event/PostLoadEvent;)V", 6144).handler("initializeEntity").arguments(
                        new int[]{0}),
                new AdviceSpec("org/hibernate/loader/entity/AbstractEntityLoader", LOAD_METHOD, "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256).handler("load"),
                new AdviceSpec("org/hibernate/loader/entity/AbstractEntityLoader", LOAD_METHOD, "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;", 256).handler("load"),
                new AdviceSpec("org/hibernate/loader/entity/EntityLoader", LOAD_METHOD, "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;", 256).handler("load"),
                // persistent collection changes

                new AdviceSpec("org/hibernate/collection/PersistentSet", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").arguments(
                        new int[]{0}),
                new AdviceSpec("org/hibernate/collection/PersistentSet", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(
                        new int[]{0}),

                new AdviceSpec("org/hibernate/collection/PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144).handler("mapPut").arguments(
                        new int[]{0, 1}),
                new AdviceSpec("org/hibernate/collection/PersistentMap", "putAll", "(Ljava/util/Map;)Z", 6144).handler("mapPutAll").arguments(
                        new int[]{0}),

                new AdviceSpec("org/hibernate/collection/PersistentList", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").arguments(
                        new int[]{0}),
                new AdviceSpec("org/hibernate/collection/PersistentList", "add", "(ILjava/lang/Object;)V", 6144).handler("collectionAdd").arguments(
                        new int[]{1}),
                new AdviceSpec("org/hibernate/collection/PersistentList", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(
                        new int[]{0}),
                new AdviceSpec("org/hibernate/collection/PersistentList", "addAll", "(ILjava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(
                        new int[]{1}),
                new AdviceSpec("org/hibernate/collection/PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).handler("collectionAdd").arguments(
                        new int[]{1}),


                new AdviceSpec("org/hibernate/collection/PersistentBag", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").arguments(
                        new int[]{0}),
                new AdviceSpec("org/hibernate/collection/PersistentBag", "add", "(ILjava/lang/Object;)V", 6144).handler("collectionAdd").arguments(
                        new int[]{1}),
                new AdviceSpec("org/hibernate/collection/PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(
                        new int[]{0}),
                new AdviceSpec("org/hibernate/collection/PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(
                        new int[]{1}),
                new AdviceSpec("org/hibernate/collection/PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).handler("collectionAdd").arguments(
                        new int[]{1}),


                new AdviceSpec("org/hibernate/collection/PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 6144).handler("collectionAdd").arguments(
                        new int[]{0}),
                new AdviceSpec("org/hibernate/collection/PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 6144).handler("collectionAdd").arguments(
                        new int[]{1}),
                new AdviceSpec("org/hibernate/collection/PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(
                        new int[]{0}),
                new AdviceSpec("org/hibernate/collection/PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 6144).handler("collectionAddAll").arguments(
                        new int[]{1}),
                new AdviceSpec("org/hibernate/collection/PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144).handler("collectionAdd").arguments(
                        new int[]{1})
        };
    }

    /**
     * Exposes the state's accessor factory as the lookup used for reflective reads.
     */
    protected AccessorLookup<?> getAccessor(PersistenceProbe.State state) {
        return state.accessors();
    }

    /**
     * Cached reflective handles for one target class. Every member starts as an UNRESOLVED_*
     * sentinel meaning "not looked up yet". After a lookup, a null value means the member was not
     * found, which is why createPayload tests the collection fields against null.
     */
    public static class ActionAccessor extends ReflectiveAccessor {
        Class actionClass = UNRESOLVED_CLASS;
        Class entityActionClass = UNRESOLVED_CLASS;
        Field collectionRoleField = UNRESOLVED_FIELD;
        Field collectionField = UNRESOLVED_FIELD;
        Field collectionUpdateField = UNRESOLVED_FIELD;
        Field collectionRecreateField = UNRESOLVED_FIELD;
        Field entityNameField = UNRESOLVED_FIELD;
        Field instanceField = UNRESOLVED_FIELD;
        Field entityField = UNRESOLVED_FIELD;
        /**
         * Resolved on demand by lookupQueryString, lookupEntity and lookupEntityName, not by
         * initAccessors.
         */
        Method queryStringMethod = UNRESOLVED_METHOD;
        Field loaderEntityNameField = UNRESOLVED_FIELD;
        Method getEntityMethod = UNRESOLVED_METHOD;

        /**
         * Each accessor owns its resolver. AccessorLookup.entityNameOf uses it for criteria text.
         */
        CriteriaStringResolver stringResolver = new CriteriaStringResolver();

        /**
         * On the first call, looks for entityName on AbstractEntityLoader and falls back to
         * EntityLoader. The result is cached even when neither has the field, so the search is not
         * repeated.
         */
        public String lookupEntityName(boolean hardLookup, Object loader) {
            if (loaderEntityNameField == UNRESOLVED_FIELD) {
                FieldLookup member = ReflectionLookup.findField(ReflectionLookup.findClass(loader, "org.hibernate.loader.entity.AbstractEntityLoader"), "entityName");
                if (member.field == null) {
                    member = ReflectionLookup.findField(ReflectionLookup.findClass(loader, "org.hibernate.loader.entity.EntityLoader"), "entityName");
                }
                loaderEntityNameField = member.field;
            }
            return (String) readField(hardLookup, loaderEntityNameField, loader);
        }

        /**
         * resolveMethod receives the cached handle and its result is written back, so the lookup
         * state for getEntity persists across calls on this accessor.
         */
        public Object lookupEntity(boolean hardLookup, Object loader) {
            getEntityMethod = resolveMethod(getEntityMethod, loader.getClass(), "getEntity");
            return invokeMethod(hardLookup, getEntityMethod, loader);
        }

        /**
         * getQueryString is resolved on org.hibernate.Query as located from the query object,
         * rather than on the query's concrete class.
         */
        public String lookupQueryString(boolean hardLookup, Object query) {
            queryStringMethod = resolveMethod(queryStringMethod, ReflectionLookup.findClass(query, "org.hibernate.Query").type, "getQueryString");
            return (String) invokeMethod(hardLookup, queryStringMethod, query);
        }

    }

    /**
     * create() builds the accessor the cache hands out, and newAccessor is the cache's hook for
     * it. A subclass can override create() to supply a richer ActionAccessor.
     */
    public static class ActionAccessorFactory extends AccessorLookup {
        protected ActionAccessor create() {
            return new ActionAccessor();
        }

        @Override
        protected Object newAccessor() {
            return create();
        }
    }

    /**
     * Each helper looks up the accessor for the object, tries a soft read, and on
     * IllegalArgumentException repeats both the lookup and the read in hard mode. An exception
     * from the second attempt reaches the caller.
     */
    public static abstract class AccessorLookup<H extends ActionAccessor> extends ReflectiveAccessor.AccessorCache<H> {
        /**
         * Returns the criteria resolver's text for the object. onCriteriaCreate strips a remaining
         * "CriteriaImpl(...)" wrapper from it.
         */
        public String entityNameOf(Object action) {
            try {
                return ((ActionAccessor) lookup(action, false)).stringResolver.resolve(false, action);
            } catch (IllegalArgumentException e) {
                return ((ActionAccessor) lookup(action, true)).stringResolver.resolve(true, action);
            }
        }

        /**
         * Entity name of a loader, used by onQueryCreate as the query text.
         */
        public String entityNameOfLoader(Object loader) {
            try {
                return ((ActionAccessor) lookup(loader, false)).lookupEntityName(false, loader);
            } catch (IllegalArgumentException e) {
                return ((ActionAccessor) lookup(loader, true)).lookupEntityName(true, loader);
            }
        }

        /**
         * Entity held by a result entry, used by onEntityResult. Exceptions other than
         * IllegalArgumentException pass through to that caller's catch.
         */
        public Object loaderEntityOf(Object loader) {
            try {
                return ((ActionAccessor) lookup(loader, false)).lookupEntity(false, loader);
            } catch (IllegalArgumentException e) {
                return ((ActionAccessor) lookup(loader, true)).lookupEntity(true, loader);
            }
        }

        /**
         * Query text through getQueryString, used by recordAction.
         */
        public String queryStringOf(Object query) {
            try {
                return ((ActionAccessor) lookup(query, false)).lookupQueryString(false, query);
            } catch (IllegalArgumentException e) {
                return ((ActionAccessor) lookup(query, true)).lookupQueryString(true, query);
            }
        }
    }

}
