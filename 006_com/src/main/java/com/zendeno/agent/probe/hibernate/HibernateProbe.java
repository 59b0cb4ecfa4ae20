/*
 * Records Hibernate persistence activity by reacting to intercepted Hibernate methods: queries and
 * loads open one query operation per thread state, queued insert, update, delete and collection
 * actions become deferred payloads keyed by the action object, and collection changes, cascades
 * and flush events tie objects to the record of the operation that produced them.
 * interceptionEnter dispatches on class and method name, and interceptionExit and
 * interceptionExceptionExit close what it opened. Reflective handles into Hibernate internals are
 * looked up lazily under AccessController.doPrivileged and cached in volatile fields.
 * getInterceptionMethods lists every hooked method, and each entry needs a matching branch in the
 * three interception methods.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ObjectRecord;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Collection;

public class HibernateProbe extends JpaComponent
{

    /**
     * Method-name constants are matched against the intercepted method name, some exactly and some
     * by prefix or substring; the slash-separated class constants below are compared with
     * classNameWithSlashes, so they stay in JVM internal form.
     */
    protected static final String executeMethodName = "execute";
    protected static final String addToBatchMethodName = "addToBatch";
    protected static final String doExecuteBatchMethodName = "doExecuteBatch";
    protected static final String addActionMethodName = "addAction";
    protected static final String addCollectionMethodName = "addCollection";
    protected static final String entityIsMethodName = "entityIs";
    protected static final String flushEverythingMethodName = "flushEverythingToExecutions";
    protected static final String autoFlushMethodName = "autoFlushIfRequired";
    protected static final String initializeEntityMethodName = "initializeEntity";
    protected static final String loadMethodName = "load";
    protected static final String findMethodName = "find";
    protected static final String iterateMethodName = "iterate";
    protected static final String filterMethodName = "filter";
    protected static final String cascadeMethodName = "cascade";
    protected static final String onFlushEntityMethodName = "onFlushEntity";
    protected static final String batchingBatcherClassName = "org/hibernate/jdbc/BatchingBatcher";
    protected static final String actionQueueClassName = "org/hibernate/engine/ActionQueue";
    protected static final String statefulPersistenceContextClassName =
        "org/hibernate/engine/StatefulPersistenceContext";
    /**
     * Used as a prefix, so every class under this package, such as PersistentSet or PersistentBag,
     * takes the collection-change branch of interceptionEnter.
     */
    protected static final String collectionPackageName = "org/hibernate/collection/";
    protected static final String queryImplClassName = "org/hibernate/impl/QueryImpl";
    protected static final String criteriaImplClassName = "org/hibernate/impl/CriteriaImpl";
    protected static final String sqlQueryImplClassName = "org/hibernate/impl/SQLQueryImpl";
    protected static final String collectionFilterImplClassName = "org/hibernate/impl/CollectionFilterImpl";
    protected static final String sessionImplClassName = "org/hibernate/impl/SessionImpl";

    /**
     * Cached reflective handles into Hibernate classes, all null until an ensure method runs a
     * privileged lookup. They are volatile so a value set by one thread's lookup is seen by
     * others; two threads may both run the lookup before either value is set.
     */
    volatile Class entityClass;
    volatile Class persistentCollectionClass;
    volatile Field entityNameField;
    volatile Field collectionOwnerField;
    volatile Field collectionUpdateField;
    volatile Field collectionRecreateField;
    volatile Field collectionNameField;
    volatile Field entityKeyField;
    volatile Field entityIdField;
    volatile Method identifierMethod;
    volatile Field loadedEntityNameField;
    volatile Method flushEntityMethod;

    /**
     * Used only in the CriteriaImpl branch, to render a criteria query when its toString output is
     * just the wrapped default form.
     */
    private CriteriaRenderer criteriaStringifier;



    public HibernateProbe(JpaProbe probe)
    {
        super(probe);
        criteriaStringifier = new CriteriaRenderer();
    }


    @Override
    public void interceptionEnter(InterceptorContext context, Object instance, Class clazz, String classNameWithSlashes, String methodName, String descriptor, Object[] params) throws Throwable
    {
        // When the context is not recording nothing is tracked, and the exit handlers still run,
        // so they must tolerate entries that never opened anything.
        if (!context.isRecording())
        {
            return;
        }

        final InterceptorContextImpl ctx = (InterceptorContextImpl)context;

        // The class check comes first, so every SessionImpl method, autoFlushIfRequired included,
        // goes to handleSessionCall and never reaches the method-name branches below.
        if (classNameWithSlashes.equals(sessionImplClassName))
        {
            // session.autoFlushIfRequired(), find(), iterate() or filter()
            handleSessionCall(ctx, methodName, params);
        }

        else if (methodName.equals(initializeEntityMethodName))
        {
            // params[0] is the entity object that TwoPhaseLoad initializes; keying the record by
            // it lets later actions on that entity find where it came from.
            probe.origins.put(params[0], probe.endEntityOperation(ctx));
        }

        else if (methodName.equals(loadMethodName))
        {
            final RecordingState recording = probe.getState().query;

            // Only the outermost operation is recorded: a load reached from inside a running query
            // keeps the query's payload, and interceptionExit's endDuration closes whatever is
            // current.
            if (recording.operation == null)
            {
                // The entity name is read from a field of the loader instance, so the field is
                // looked up on first use from this instance's class.
                ensureLoadedEntityNameField(instance);
                String name = (String) loadedEntityNameField.get(instance);

                recording.operation = new OperationPayload(ctx, name, 4, null);
            }
        }

        else if (classNameWithSlashes.equals(criteriaImplClassName))
        {
            final RecordingState recording = probe.getState().query;
            if (recording.operation == null)
            {
                // The payload text is the raw toString output unless that output is only the
                // "CriteriaImpl(...)" wrapper; then CriteriaRenderer output is used and, if it is
                // wrapped the same way, the wrapper is stripped, so "CriteriaImpl(x)" becomes "x".
                // A null from the renderer leaves a null query text.
                String criteriaQuery = instance.toString();
                if(criteriaQuery != null)
                {
                    if(criteriaQuery.startsWith("CriteriaImpl(") && criteriaQuery.endsWith(")"))
                    {
                        criteriaQuery = criteriaStringifier.render(instance);
                        if(criteriaQuery != null)
                        {
                            if(criteriaQuery.startsWith("CriteriaImpl(") && criteriaQuery.endsWith(")"))
                            {
                                criteriaQuery = criteriaQuery.substring("CriteriaImpl(".length(), criteriaQuery.length() - 1);
                            }
                        }
                    }
                }
                recording.operation = new OperationPayload(ctx, criteriaQuery, 2, null);
            }
        }

        else if (classNameWithSlashes.startsWith(collectionPackageName))
        {
            final ObjectRecord record = probe.endEntityOperation(ctx);
            // Descriptors starting with "(I" belong to add(int, Object), addAll(int, Collection)
            // and set(int, Object), whose first argument is an index, so it is skipped. For
            // PersistentMap.put both key and value are mapped, since neither is an int.
            int startParam = descriptor.startsWith("(I") ? 1 : 0;
            for (int i = startParam; i < params.length; i++)
            {
                Object param = params[i];
                // Only descriptors naming a java/util type can carry a collection argument; addAll
                // maps each element to the record one by one. putAll passes a Map, which is not a
                // Collection, so the map itself becomes the key.
                if (descriptor.contains("java/util") && param instanceof Collection)
                {
                    Collection c = (Collection) param;
                    for (Object o : c)
                    {
                        probe.origins.put(o, record);
                    }
                }
                else
                {
                    probe.origins.put(param, record);
                }
            }
        }

        else if (methodName.equals(flushEverythingMethodName))
        {
            // The flag stays set for the whole flush and is cleared on normal or exceptional exit,
            // so entityIs calls made during the flush are not treated as new origins.
            probe.getState().entityState.flushing = true;
        }

        else if (methodName.startsWith(entityIsMethodName))
        {
            // The prefix matches both entityIsPersistent and entityIsDetached. params[0] is the
            // SaveOrUpdateEvent, and the value read through entityIdField is the key under which
            // the record is stored.
            if (!probe.getState().entityState.flushing)
            {
                // The guard inside tests only collectionNameField, and the next line reads
                // entityIdField, so the same privileged lookup has to set both.
                ensureEntityNameField(params[0]);
                Object entityKey = entityIdField.get(params[0]);
                probe.origins.put(entityKey, probe.endEntityOperation(ctx));
            }
        }

        else if (methodName.contains(addCollectionMethodName))
        {
            // A substring match on the method name; params[0] is the PersistentCollection being
            // registered with the persistence context.
            probe.origins.put(params[0], probe.endEntityOperation(ctx));
        }

        else if (methodName.equals(addActionMethodName))
        {
            // Queued actions get a deferred payload at enqueue time, stored in activeOperations
            // under the action object so execute can find it later.
            createPayloadInfo(ctx, params[0]);
        }

        else if (methodName.equals(executeMethodName))
        {
            // An action that was executed without going through addAction has no stored payload,
            // so one is built here on the spot before timing starts.
            BasePayloadInfo payloadInfo = (BasePayloadInfo) probe.activeOperations.get(params[0]);
            if (payloadInfo == null)
            {
                payloadInfo = createPayloadInfo(ctx, params[0]);
            }

            // initTime stamps the payload with the current context, and the payload is then
            // attached to the per-thread entity state under the action object.
            probe.getState().entityState.addEntity(params[0], (OperationPayload) ProbeHandler.initTime(ctx, payloadInfo));
        }

        else if (methodName.equals(addToBatchMethodName))
        {
            // Batched statements register the batcher instance with no payload; doExecuteBatch
            // then closes and flushes the collected batch.
            probe.registerEntity(instance, null);
        }

        else if (methodName.equals(doExecuteBatchMethodName))
        {
            probe.closeCollection(ctx, probe.getState(), instance, false);
        }

        else if (classNameWithSlashes.equals(queryImplClassName))
        {
            // The three statement classes share one path and differ only in the operation type
            // passed: 0 for QueryImpl, 1 for SQLQueryImpl, 3 for CollectionFilterImpl.
            beginQueryFromStatement(ctx, instance, 0);
        }

        else if (classNameWithSlashes.equals(sqlQueryImplClassName))
        {
            beginQueryFromStatement(ctx, instance, 1);
        }

        else if (classNameWithSlashes.equals(collectionFilterImplClassName))
        {
            beginQueryFromStatement(ctx, instance, 3);
        }

        else if(methodName.equals(onFlushEntityMethodName))
        {
            // If the reflective call fails the throwable is handed to handleThrowable and null is
            // pushed anyway, so the popOrigin done on exit still has a matching push.
            Object entityObject = null;
            try
            {
                ensureFlushEntityMethod(params[0]);
                entityObject = flushEntityMethod.invoke(params[0], OBJECTS_NO_PARAMETERS);
            }

            catch (Throwable e)
            {
                ProbeHandler.handleThrowable(e);
            }
            probe.pushOrigin(entityObject);
        }

        else if(methodName.equals(cascadeMethodName))
        {
            // Cascade.cascade(persister, parent, anything): params[1] is the parent entity, kept
            // as the current origin while the cascade runs.
            probe.pushOrigin(params[1]);
        }
    }


    /**
     * Builds the deferred payload for one Hibernate action, or returns null when resolveName finds
     * no entity or collection name. The ObjectRecord is chosen by action kind: type 5 always gets
     * a fresh record, collection actions reuse the record stored for the collection owner, and
     * other entity actions reuse the one stored under the action's entity key. A record created
     * here is stored back into origins so later actions on the same owner or key share it.
     */
    private BasePayloadInfo createPayloadInfo(InterceptorContextImpl ctx, Object obj) throws IllegalAccessException, PrivilegedActionException
    {
        String className = obj.getClass().getName();

        String entityName = resolveName(obj);
        if (entityName != null)
        {
            ObjectRecord record = null;
            int payloadType = getActionType(className);
            // getActionType returns 5 only for EntityDeleteAction, so deletes never look up an
            // earlier origin.
            if (payloadType == 5)
            {
                record = probe.endEntityOperation(ctx);
            }

            else if (className.contains("Collection"))
            {
                Object collectionOwner = null;
                // The owner field shared by all collection actions is tried first; the Recreate-
                // and Update-specific fields are used only when it was not found during the
                // lookup.
                if (collectionOwnerField != null)
                {
                    collectionOwner = collectionOwnerField.get(obj);
                }
                else if (className.contains("Recreate") && collectionRecreateField != null)
                {
                    collectionOwner = collectionRecreateField.get(obj);
                }
                else if (className.contains("Update") && collectionUpdateField != null)
                {
                    collectionOwner = collectionUpdateField.get(obj);
                }

                if (collectionOwner != null)
                {
                    record = (ObjectRecord) probe.origins.get(collectionOwner);
                    if (record == null)
                    {
                        record = probe.endEntityOperation(ctx);
                        probe.origins.put(collectionOwner, record);
                    }
                }
            }
            else
            {
                Object entityKey = entityKeyField.get(obj);
                record = (ObjectRecord) probe.origins.get(entityKey);
                if (record == null)
                {
                    record = probe.endEntityOperation(ctx);
                    probe.origins.put(entityKey, record);
                }
            }

            // Reached when a collection action has no owner field or a null owner; the record is
            // then made without being stored in origins.
            if (record == null)
            {
                record = probe.endEntityOperation(ctx);
            }

            OperationPayload payloadInfo = new OperationPayload(ctx, entityName, payloadType, record);
            // Deferred payloads wait in activeOperations until ActionQueue.execute picks them up
            // by the same action object.
            payloadInfo.setDeferred();
            probe.activeOperations.put(obj, payloadInfo);

            return payloadInfo;
        }
        return null;
    }


    /**
     * Session calls carry the query string as a plain argument, so no reflection is needed here.
     * autoFlushIfRequired only starts timing, and interceptionExit ends it.
     */
    private void handleSessionCall(InterceptorContextImpl ctx, String methodName, Object[] params)
    {
        if (methodName.equals(autoFlushMethodName))
        {
            probe.startTiming(ctx);
        }

        else if (methodName.equals(findMethodName) || methodName.equals(iterateMethodName))
        {
            beginQuery(ctx, (String) params[0], 0);
        }

        else if (methodName.equals(filterMethodName))
        {
            // filter(Object collection, String query, ...) takes the collection first, so the
            // query string is params[1]; type 3 matches the one CollectionFilterImpl uses.
            beginQuery(ctx, (String) params[1], 3);
        }
    }


    /**
     * Opens a query operation only when none is active for this thread, so nested calls such as
     * find delegating to another intercepted query keep the outer payload.
     */
    void beginQuery(InterceptorContextImpl ctx, String queryObject, int operationType)
    {
        final RecordingState recording = probe.getState().query;

        if (recording.operation == null)
        {
            recording.operation = new OperationPayload(ctx, queryObject, operationType, null);
        }
    }


    /**
     * Same rule as beginQuery, but the query text comes from calling the lazily found method on
     * the statement instance. The lookup and the call happen only when a new operation will
     * actually be created.
     */
    void beginQueryFromStatement(InterceptorContextImpl ctx, Object instance, int operationType) throws PrivilegedActionException, InvocationTargetException, IllegalAccessException
    {
        final RecordingState recording = probe.getState().query;

        if (recording.operation == null)
        {
            ensureIdentifierMethod(instance);
            String queryObject = (String) identifierMethod.invoke(instance, OBJECTS_NO_PARAMETERS);
            recording.operation = new OperationPayload(ctx, queryObject, operationType, null);
        }
    }


    @Override
    public void interceptionExit(InterceptorContext context, Object instance, Class clazz,
         String classNameWithSlashes, String methodName, String descriptor, Object returnValue)
    {
        final InterceptorContextImpl ctx = (InterceptorContextImpl)context;

        // Method-name checks come before the class checks, so SessionImpl.autoFlushIfRequired ends
        // timing rather than duration.
        if (methodName.equals(autoFlushMethodName))
        {
            probe.endTiming(ctx);
        }

        else if (methodName.equals(loadMethodName))
        {
            probe.endDuration(ctx);
        }

        else if (methodName.equals(flushEverythingMethodName))
        {
            probe.getState().entityState.flushing = false;
        }

        else if (methodName.equals(executeMethodName))
        {
            // Pairs with the execute branch of interceptionEnter, which attached a timed payload
            // for this action.
            probe.endActionExecution(ctx);
        }

        else if (methodName.equals(doExecuteBatchMethodName))
        {
            // The batch operation is finished before the collection state is flushed, mirroring
            // the closeCollection done on entry.
            ThreadContext state = probe.getState();
            probe.finishOperation(state, ctx);
            state.collectionState.flush(false, false);
        }

        else if (classNameWithSlashes.equals(sessionImplClassName) ||
                 classNameWithSlashes.equals(queryImplClassName) ||
                 classNameWithSlashes.equals(criteriaImplClassName) ||
                 classNameWithSlashes.equals(sqlQueryImplClassName) ||
                 classNameWithSlashes.equals(collectionFilterImplClassName))
        {
            // Ends the query operation opened by handleSessionCall, beginQueryFromStatement or the
            // CriteriaImpl branch.
            probe.endDuration(ctx);
        }

        else if(methodName.equals(cascadeMethodName) || methodName.equals(onFlushEntityMethodName))
        {
            // Pops the origin pushed on entry; push and pop must stay paired on every path or
            // later origins attach to the wrong entity.
            probe.popOrigin();
        }

    }


    @Override
    public void interceptionExceptionExit(InterceptorContext context, Object instance, Class clazz, String classNameWithSlashes, String methodName, String descriptor, Throwable exception)
    {
        // On an exception the same calls are paired, but recorded work is discarded instead of
        // finished: execute clears the current payload and query paths reset the probe.
        if (methodName.equals(autoFlushMethodName))
        {
            // Receives the raw context, where the normal exit passes the cast
            // InterceptorContextImpl.
            probe.endTiming(context);
        }

        else if (methodName.equals(flushEverythingMethodName))
        {
            probe.getState().entityState.flushing = false;
        }

        else if (methodName.equals(executeMethodName))
        {
            probe.clearCurrent();
        }

        else if (methodName.equals(doExecuteBatchMethodName))
        {
            // Only the collection state is flushed; finishOperation is not called when the batch
            // throws.
            probe.getState().collectionState.flush(false, false);
        }

        else if (classNameWithSlashes.equals(sessionImplClassName) ||
                 methodName.equals(loadMethodName) ||
                 classNameWithSlashes.equals(queryImplClassName) ||
                 classNameWithSlashes.equals(criteriaImplClassName) ||
                 classNameWithSlashes.equals(sqlQueryImplClassName) ||
                 classNameWithSlashes.equals(collectionFilterImplClassName))
        {
            probe.reset();
        }

        else if(methodName.equals(cascadeMethodName) || methodName.equals(onFlushEntityMethodName))
        {
            probe.popOrigin();
        }
    }


    /**
     * Returns the name read from collectionNameField for a persistent collection, from
     * entityNameField for an entity, and null for any other object. The collection test is done
     * first.
     */
    String resolveName(Object collection) throws PrivilegedActionException, IllegalAccessException
    {
        String entityName = null;

        // The lookup must run before the isInstance tests, since both class handles start out
        // null.
        ensureEntityNameField(collection);
        if (persistentCollectionClass.isInstance(collection))
        {
            entityName = (String) collectionNameField.get(collection);
        }
        else if (entityClass.isInstance(collection))
        {
            entityName = (String) entityNameField.get(collection);
        }
        return entityName;
    }


    void ensureEntityNameField(Object obj) throws PrivilegedActionException
    {
        // Only collectionNameField is tested, so once it is set no further lookup runs, and every
        // other handle the same lookup fills is assumed set too.
        if (collectionNameField == null)
        {
            AccessController.doPrivileged(new GetFieldAction(this, obj));
        }
    }


    /**
     * Dotted class-name forms, unlike the slash-separated constants, since these are compared with
     * or used as Class names rather than JVM internal names.
     */
    protected String getActionPackagePrefix()
    {
        return "org.hibernate.action.";
    }


    protected String getSaveOrUpdateEventClassName()
    {
        return "org.hibernate.event.SaveOrUpdateEvent";
    }


    void ensureFlushEntityMethod(Object obj) throws PrivilegedActionException
    {
        // Each ensure method follows the same pattern: the null check avoids the privileged
        // reflective lookup after first success, and the Action object receives this probe so it
        // can store the handle it finds.
        if (flushEntityMethod == null)
        {
            AccessController.doPrivileged(new GetEntityMethodAction(this, obj));
        }
    }


    void ensureLoadedEntityNameField(Object obj) throws PrivilegedActionException
    {
        if (loadedEntityNameField == null)
        {
            AccessController.doPrivileged(new EntityNameFieldAction(this, obj));
        }
    }


    private void ensureIdentifierMethod(Object obj) throws PrivilegedActionException
    {
        if (identifierMethod == null)
        {
            AccessController.doPrivileged(new QueryStringMethodAction(this, obj));
        }
    }


    // maps the class name of a Hibernate action to its payload kind
    static int getActionType(String className)
    {
        // Tests use endsWith, so subclasses or package-qualified names with these suffixes map the
        // same way; recreate and update collection actions share 9, the two insert actions share
        // 6, and unmatched names return 0.
        if (className.endsWith("CollectionRecreateAction"))
        {
            return 9;
        }

        else if (className.endsWith("CollectionRemoveAction"))
        {
            return 8;
        }

        else if (className.endsWith("CollectionUpdateAction"))
        {
            return 9;
        }

        else if (className.endsWith("EntityDeleteAction"))
        {
            return 5;
        }

        else if (className.endsWith("EntityIdentityInsertAction"))
        {
            // Checked before EntityInsertAction; the two suffixes differ in letter case at the
            // join, so neither check matches the other's class, and both return 6 either way.
            return 6;
        }

        else if (className.endsWith("EntityInsertAction"))
        {
            return 6;
        }

        else if (className.endsWith("EntityUpdateAction"))
        {
            return 7;
        }

        else
        {
            return 0;
        }
    }


    @Override
    public ProbeMetaData getMetaData()
    {
        // Every call throws, so callers cannot get metadata from this component.
        throw new UnsupportedOperationException();
    }


    /**
     * Each entry gives class, method and descriptor in JVM internal form and must match the target
     * exactly to be hooked. The overloads listed here define which descriptors the collection
     * branch of interceptionEnter sees, for example "(ILjava/lang/Object;)V" for add at an index.
     */
    public InterceptionMethod[] getInterceptionMethods()
    {
        return
        new InterceptionMethod[] {
            new InterceptionMethod("org/hibernate/engine/Cascade", "cascade", "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V"),
            new InterceptionMethod(actionQueueClassName, "execute", "(Lorg/hibernate/action/Executable;)V"),
            new InterceptionMethod(actionQueueClassName, addActionMethodName, "(Lorg/hibernate/action/CollectionRecreateAction;)V"),
            new InterceptionMethod(actionQueueClassName, addActionMethodName, "(Lorg/hibernate/action/CollectionRemoveAction;)V"),
            new InterceptionMethod(actionQueueClassName, addActionMethodName, "(Lorg/hibernate/action/CollectionUpdateAction;)V"),
            new InterceptionMethod(actionQueueClassName, addActionMethodName, "(Lorg/hibernate/action/EntityDeleteAction;)V"),
            new InterceptionMethod(actionQueueClassName, addActionMethodName, "(Lorg/hibernate/action/EntityIdentityInsertAction;)V"),
            new InterceptionMethod(actionQueueClassName, addActionMethodName, "(Lorg/hibernate/action/EntityInsertAction;)V"),
            new InterceptionMethod(actionQueueClassName, addActionMethodName, "(Lorg/hibernate/action/EntityUpdateAction;)V"),
            new InterceptionMethod("org/hibernate/event/def/DefaultFlushEntityEventListener", onFlushEntityMethodName, "(Lorg/hibernate/event/FlushEntityEvent;)V"),
            new InterceptionMethod("org/hibernate/event/def/AbstractFlushingEventListener", flushEverythingMethodName, "(Lorg/hibernate/event/FlushEvent;)V"),
            new InterceptionMethod("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", entityIsMethodName + "Persistent", "(Lorg/hibernate/event/SaveOrUpdateEvent;)Ljava/io/Serializable;"),
            new InterceptionMethod("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", entityIsMethodName + "Detached", "(Lorg/hibernate/event/SaveOrUpdateEvent;)V"),
            new InterceptionMethod(batchingBatcherClassName, addToBatchMethodName, "(Lorg/hibernate/jdbc/Expectation;)V"),
            new InterceptionMethod(batchingBatcherClassName, addToBatchMethodName, "(I)V"),
            new InterceptionMethod(batchingBatcherClassName, doExecuteBatchMethodName, "(Ljava/sql/PreparedStatement;)V"),
            new InterceptionMethod(statefulPersistenceContextClassName, addCollectionMethodName, "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;)V"),
            new InterceptionMethod(statefulPersistenceContextClassName, addCollectionMethodName, "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V"),
            new InterceptionMethod("org/hibernate/engine/PersistenceContext", addCollectionMethodName, "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;Lorg/hibernate/EntityMode;)V"),
            new InterceptionMethod("org/hibernate/engine/PersistenceContext", addCollectionMethodName, "(Lorg/hibernate/collection/PersistentCollection;)Lorg/hibernate/engine/CollectionEntry;"),
            new InterceptionMethod(sessionImplClassName, autoFlushMethodName, "(Ljava/util/Set;)Z"),
            new InterceptionMethod("org/hibernate/engine/TwoPhaseLoad", initializeEntityMethodName, "(Ljava/lang/Object;ZLorg/hibernate/engine/SessionImplementor;Lorg/hibernate/event/PreLoadEvent;Lorg/hibernate/event/PostLoadEvent;)V"),
            new InterceptionMethod("org/hibernate/loader/entity/AbstractEntityLoader", loadMethodName, "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;"),
            new InterceptionMethod("org/hibernate/loader/entity/AbstractEntityLoader", loadMethodName, "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;"),
            new InterceptionMethod("org/hibernate/loader/entity/EntityLoader", loadMethodName, "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;"),
            new InterceptionMethod(collectionPackageName + "PersistentSet"     , "add"               , "(Ljava/lang/Object;)Z"),
            new InterceptionMethod(collectionPackageName + "PersistentSet"     , "addAll"            , "(Ljava/util/Collection;)Z"),
            new InterceptionMethod(collectionPackageName + "PersistentMap"     , "put"               , "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
            new InterceptionMethod(collectionPackageName + "PersistentMap"     , "putAll"            , "(Ljava/util/Map;)Z"),
            new InterceptionMethod(collectionPackageName + "PersistentList"    , "add"               , "(Ljava/lang/Object;)Z"),
            new InterceptionMethod(collectionPackageName + "PersistentList"    , "add"               , "(ILjava/lang/Object;)V"),
            new InterceptionMethod(collectionPackageName + "PersistentList"    , "addAll"            , "(Ljava/util/Collection;)Z"),
            new InterceptionMethod(collectionPackageName + "PersistentList"    , "addAll"            , "(ILjava/util/Collection;)Z"),
            new InterceptionMethod(collectionPackageName + "PersistentList"    , "set"               , "(ILjava/lang/Object;)Ljava/lang/Object;"),
            new InterceptionMethod(collectionPackageName + "PersistentBag"     , "add"               , "(Ljava/lang/Object;)Z"),
            new InterceptionMethod(collectionPackageName + "PersistentBag"     , "add"               , "(ILjava/lang/Object;)V"),
            new InterceptionMethod(collectionPackageName + "PersistentBag"     , "addAll"            , "(Ljava/util/Collection;)Z"),
            new InterceptionMethod(collectionPackageName + "PersistentBag"     , "addAll"            , "(ILjava/util/Collection;)Z"),
            new InterceptionMethod(collectionPackageName + "PersistentBag"     , "set"               , "(ILjava/lang/Object;)Ljava/lang/Object;"),
            new InterceptionMethod(collectionPackageName + "PersistentIdentifierBag", "add"               , "(Ljava/lang/Object;)Z"),
            new InterceptionMethod(collectionPackageName + "PersistentIdentifierBag", "add"               , "(ILjava/lang/Object;)V"),
            new InterceptionMethod(collectionPackageName + "PersistentIdentifierBag", "addAll"            , "(Ljava/util/Collection;)Z"),
            new InterceptionMethod(collectionPackageName + "PersistentIdentifierBag", "addAll"            , "(ILjava/util/Collection;)Z"),
            new InterceptionMethod(collectionPackageName + "PersistentIdentifierBag", "set"               , "(ILjava/lang/Object;)Ljava/lang/Object;"),
            new InterceptionMethod(queryImplClassName, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
            new InterceptionMethod(queryImplClassName, "list"              , "()Ljava/util/List;"),
            new InterceptionMethod(queryImplClassName, "iterate"           , "()Ljava/util/Iterator;"),
            new InterceptionMethod(queryImplClassName, "executeUpdate"     , "()I"),
            new InterceptionMethod(criteriaImplClassName, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
            new InterceptionMethod(criteriaImplClassName, "list"              , "()Ljava/util/List;"),
            new InterceptionMethod(sqlQueryImplClassName, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
            new InterceptionMethod(sqlQueryImplClassName, "list"              , "()Ljava/util/List;"),
            new InterceptionMethod(sqlQueryImplClassName, "iterate"           , "()Ljava/util/Iterator;"),
            new InterceptionMethod(sqlQueryImplClassName, "executeUpdate"     , "()I"),
            new InterceptionMethod(collectionFilterImplClassName, "list", "()Ljava/util/List;"),
            new InterceptionMethod(collectionFilterImplClassName, "iterate", "()Ljava/util/Iterator;"),
            new InterceptionMethod(sessionImplClassName, findMethodName, "(Ljava/lang/String;)Ljava/util/List;"),
            new InterceptionMethod(sessionImplClassName, findMethodName, "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/List;"),
            new InterceptionMethod(sessionImplClassName, findMethodName, "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/List;"),
            new InterceptionMethod(sessionImplClassName, iterateMethodName, "(Ljava/lang/String;)Ljava/util/Iterator;"),
            new InterceptionMethod(sessionImplClassName, iterateMethodName, "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Iterator;"),
            new InterceptionMethod(sessionImplClassName, iterateMethodName, "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Iterator;"),
            new InterceptionMethod(sessionImplClassName, filterMethodName, "(Ljava/lang/Object;Ljava/lang/String;)Ljava/util/Collection;"),
            new InterceptionMethod(sessionImplClassName, filterMethodName, "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Collection;"),
            new InterceptionMethod(sessionImplClassName, filterMethodName, "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Collection;"),

        };
    }

}
