/*
 * Tells an instrumentation agent which Hibernate methods to intercept, and turns the resulting
 * callbacks into records of queries, criteria, entity and collection actions, flushes, batches and
 * loads. Each interception carries a tag and the argument positions to capture. The callbacks work
 * on the SessionState returned by currentState(): an action slot holding at most one pending
 * DeferredRecord, a states map that lets related objects share one ProbeState, a payloads map
 * caching records built per action object, and a collection tracker. Hibernate internals are read
 * by reflection through per-class ReflectedFields, first with a fast check and again with
 * slowCheck set when that throws IllegalArgumentException. Start and record callbacks do nothing
 * unless the context is recording, while end and fail callbacks always hand off to SessionHelper.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.persistence.hibernate.HibernateProbeContext.ActionSlot;
import com.zendeno.agent.probe.persistence.hibernate.HibernateProbeContext.DeferredRecord;
import com.zendeno.agent.probe.persistence.hibernate.HibernateProbeContext.SessionState;
import com.zendeno.agent.probe.structures.ProbeState;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.reflection.AccessResult;
import com.zendeno.agent.util.reflection.AccessUtil;
import com.zendeno.agent.util.reflection.ReflectorBase;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Each callback reads and writes the state of the current session through currentState(), so it
 * relies on the callbacks for one session arriving on a thread that sees the same state.
 */
public class HibernateProbe extends AbstractProbe {

    /**
     * Method names shared by the interception tables and the reflection helpers; a change here
     * changes which methods are intercepted.
     */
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
     * Class names in slash-separated internal form, while actionPackage() and the reflection
     * lookups use dotted names.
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


    /**
     * firstTime is passed to AbstractProbe unchanged and not used here.
     */
    public HibernateProbe(HibernateProbeContext context, boolean firstTime) {
        super(context, firstTime);
    }

    @Override
	public ProbeMetaData getMetaData() {
		// Always throws, so callers must not ask this probe for metadata.
		throw new UnsupportedOperationException();
	}

	@Override
	public InterceptionMethod[] getQueryInterceptions() {
		
    	// Query-level interceptions grouped by tag: each Query, Criteria, SQL query and collection
    	// filter entry point shares a tag per implementation class, and the classic SessionImpl
    	// methods capture the query string argument (index 0 for find and iterate, index 1 for
    	// filter, whose first argument is the collection).
    	return new InterceptionMethod[] {
    			new InterceptionMethodBuilder(QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 
    					256).withTag("query_0"),
    			new InterceptionMethodBuilder(QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 
    					256).withTag("query_0"),
    			new InterceptionMethodBuilder(QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 
    					256).withTag("query_0"),
    			new InterceptionMethodBuilder(QUERY_IMPL_CLASS, "executeUpdate", "()I", 
    					256).withTag("query_0"),
    					
    			new InterceptionMethodBuilder(CRITERIA_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 
    					256).withTag("criteria"),
   				new InterceptionMethodBuilder(CRITERIA_IMPL_CLASS, "list", "()Ljava/util/List;", 
    					256).withTag("criteria"),

    			new InterceptionMethodBuilder(SQL_QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 
    					256).withTag("query_1"),
    			new InterceptionMethodBuilder(SQL_QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 
    					256).withTag("query_1"),
    			new InterceptionMethodBuilder(SQL_QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 
    					256).withTag("query_1"),
    			new InterceptionMethodBuilder(SQL_QUERY_IMPL_CLASS, "executeUpdate", "()I", 
    					256).withTag("query_1"),

    			new InterceptionMethodBuilder(COLLECTION_FILTER_IMPL_CLASS, "list", "()Ljava/util/List;", 
    					256).withTag("query_3"),
    			new InterceptionMethodBuilder(COLLECTION_FILTER_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 
    					256).withTag("query_3"),
    					
   	// classic query methods
    			new InterceptionMethodBuilder(SESSION_IMPL_CLASS, FIND_METHOD, "(Ljava/lang/String;)Ljava/util/List;", 
    					256).withTag("classicQuery_0").withArgIndexes(new int[] {0}),
    			new InterceptionMethodBuilder(SESSION_IMPL_CLASS, FIND_METHOD, "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/List;", 
    					256).withTag("classicQuery_0").withArgIndexes(new int[] {0}),
    			new InterceptionMethodBuilder(SESSION_IMPL_CLASS, FIND_METHOD, "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/List;", 
    					256).withTag("classicQuery_0").withArgIndexes(new int[] {0}),

    			new InterceptionMethodBuilder(SESSION_IMPL_CLASS, ITERATE_METHOD, "(Ljava/lang/String;)Ljava/util/Iterator;", 
    					256).withTag("classicQuery_0").withArgIndexes(new int[] {0}),
    			new InterceptionMethodBuilder(SESSION_IMPL_CLASS, ITERATE_METHOD, "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Iterator;", 
    					256).withTag("classicQuery_0").withArgIndexes(new int[] {0}),
    			new InterceptionMethodBuilder(SESSION_IMPL_CLASS, ITERATE_METHOD, "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Iterator;", 
    					256).withTag("classicQuery_0").withArgIndexes(new int[] {0}),
    			
    			new InterceptionMethodBuilder(SESSION_IMPL_CLASS, FILTER_METHOD, "(Ljava/lang/Object;Ljava/lang/String;)Ljava/util/Collection;", 
    					256).withTag("classicQuery_3").withArgIndexes(new int[] {1}),
    			new InterceptionMethodBuilder(SESSION_IMPL_CLASS, FILTER_METHOD, "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Collection;", 
        				256).withTag("classicQuery_3").withArgIndexes(new int[] {1}),
    			new InterceptionMethodBuilder(SESSION_IMPL_CLASS, FILTER_METHOD, "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Collection;", 
    					256).withTag("classicQuery_3").withArgIndexes(new int[] {1}),
    			
    			new InterceptionMethodBuilder(SESSION_IMPL_CLASS, AUTO_FLUSH_METHOD, "(Ljava/util/Set;)Z", 
    					16640).withTag("autoFlush")                    
                };
	}

	@Override
	public InterceptionMethod[] getActionInterceptions() {
    	// Action-level interceptions: cascades, execute() of each action class,
    	// ActionQueue.addAction per action type, flush listeners, save-or-update events, JDBC
    	// batching, persistence-context collection registration, entity initialization, loader
    	// calls and changes to Hibernate persistent collections. For the index-taking overloads
    	// such as add(int, Object) the captured index is 1, so the element is captured and not the
    	// position; PersistentMap.put captures both key and value.
    	return new InterceptionMethod[] {
                new InterceptionMethodBuilder("org/hibernate/engine/Cascade", CASCADE_METHOD, 
                        "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384).withTag("cascade").withArgIndexes(new int[] {1}),
                        
                new InterceptionMethodBuilder("org.hibernate.action.CollectionUpdateAction", EXECUTE_METHOD, "()V", 0).withTag("execute"),
                new InterceptionMethodBuilder("org.hibernate.action.CollectionRemoveAction", EXECUTE_METHOD, "()V", 0).withTag("execute"),
                new InterceptionMethodBuilder("org.hibernate.action.CollectionRecreateAction", EXECUTE_METHOD, "()V", 0).withTag("execute"),
                new InterceptionMethodBuilder("org.hibernate.action.EntityUpdateAction", EXECUTE_METHOD, "()V", 0).withTag("execute"),
                new InterceptionMethodBuilder("org.hibernate.action.EntityIdentityInsertAction", EXECUTE_METHOD, "()V", 0).withTag("execute"),
                new InterceptionMethodBuilder("org.hibernate.action.EntityDeleteAction", EXECUTE_METHOD, "()V", 0).withTag("execute"),
                new InterceptionMethodBuilder("org.hibernate.action.EntityInsertAction", EXECUTE_METHOD, "()V", 0).withTag("execute"),

                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/CollectionRecreateAction;)V", 
                        6144).withTag("addAction").withArgIndexes(new int[] {0}),
                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/CollectionRemoveAction;)V", 
                        6144).withTag("addAction").withArgIndexes(new int[] {0}),
                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/CollectionUpdateAction;)V", 
                        6144).withTag("addAction").withArgIndexes(new int[] {0}),
                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/EntityDeleteAction;)V", 
                        6144).withTag("addAction").withArgIndexes(new int[] {0}),
                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/EntityIdentityInsertAction;)V", 
                        6144).withTag("addAction").withArgIndexes(new int[] {0}),
                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/EntityInsertAction;)V", 
                        6144).withTag("addAction").withArgIndexes(new int[] {0}),
                new InterceptionMethodBuilder(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD, "(Lorg/hibernate/action/EntityUpdateAction;)V", 
                        6144).withTag("addAction").withArgIndexes(new int[] {0}),

				new InterceptionMethodBuilder("org/hibernate/event/def/DefaultFlushEntityEventListener", ON_FLUSH_ENTITY_METHOD, "(Lorg/hibernate/event/FlushEntityEvent;)V", 
						16384).withTag("onFlushEntity").withArgIndexes(new int[] {0}),
				new InterceptionMethodBuilder("org/hibernate/event/def/AbstractFlushingEventListener", FLUSH_EVERYTHING_METHOD, "(Lorg/hibernate/event/FlushEvent;)V", 
        				16384).withTag("flushEverything"),
            
                new InterceptionMethodBuilder("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/SaveOrUpdateEvent;)Ljava/io/Serializable;", 
                        6144).withTag("entityIs").withArgIndexes(new int[] {0}),
                new InterceptionMethodBuilder("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/SaveOrUpdateEvent;)V", 
                        6144).withTag("entityIs").withArgIndexes(new int[] {0}),

                new InterceptionMethodBuilder(BATCHING_BATCHER_CLASS, ADD_TO_BATCH_METHOD, "(Lorg/hibernate/jdbc/Expectation;)V", 
                        6144).withTag("addToBatch"),
                new InterceptionMethodBuilder(BATCHING_BATCHER_CLASS, ADD_TO_BATCH_METHOD, "(I)V", 
                        6144).withTag("addToBatch"),
                new InterceptionMethodBuilder(BATCHING_BATCHER_CLASS, DO_EXECUTE_BATCH_METHOD, "(Ljava/sql/PreparedStatement;)V", 0).withTag("doExecuteBatch"),
            
                new InterceptionMethodBuilder(STATEFUL_PERSISTENCE_CONTEXT_CLASS, ADD_COLLECTION_METHOD, 
                        "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;)V", 
                        6144).withTag("collectionAdd").withArgIndexes(new int[] {0}),
                new InterceptionMethodBuilder(STATEFUL_PERSISTENCE_CONTEXT_CLASS, ADD_COLLECTION_METHOD, 
                        "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V", 
                        6144).withTag("collectionAdd").withArgIndexes(new int[] {0}),
                new InterceptionMethodBuilder("org/hibernate/engine/PersistenceContext", ADD_COLLECTION_METHOD, 
                        "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;Lorg/hibernate/EntityMode;)V", 
                        6144).withTag("collectionAdd").withArgIndexes(new int[] {0}),
                new InterceptionMethodBuilder("org/hibernate/engine/PersistenceContext", ADD_COLLECTION_METHOD, 
                        "(Lorg/hibernate/collection/PersistentCollection;)Lorg/hibernate/engine/CollectionEntry;", 
				        6144).withTag("collectionAdd").withArgIndexes(new int[] {0}),

                new InterceptionMethodBuilder("org/hibernate/engine/TwoPhaseLoad", "initializeEntity", 
                		"(Ljava/lang/Object;ZLorg/hibernate/engine/SessionImplementor;Lorg/hibernate/event/PreLoadEvent;Lorg/hibernate/event/PostLoadEvent;)V", 
                        6144).withTag("initializeEntity").withArgIndexes(new int[] {0}),

                new InterceptionMethodBuilder("org/hibernate/loader/entity/AbstractEntityLoader", LOAD_METHOD, 
                        "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 
                        256).withTag("load"),
                new InterceptionMethodBuilder("org/hibernate/loader/entity/AbstractEntityLoader", LOAD_METHOD, 
                        "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;", 
                        256).withTag("load"),
                new InterceptionMethodBuilder("org/hibernate/loader/entity/EntityLoader", LOAD_METHOD, 
                        "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;", 
                        256).withTag("load"),

            new InterceptionMethodBuilder("org/hibernate/collection/PersistentSet",  "add", "(Ljava/lang/Object;)Z", 
            		6144).withTag("collectionAdd").withArgIndexes(new int[] {0}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentSet",  "addAll", "(Ljava/util/Collection;)Z", 
            		6144).withTag("collectionAddAll").withArgIndexes(new int[] {0}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentMap",  "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 
            		6144).withTag("mapPut").withArgIndexes(new int[] {0, 1}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentMap",  "putAll", "(Ljava/util/Map;)Z", 
            		6144).withTag("mapPutAll").withArgIndexes(new int[] {0}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentList", "add", "(Ljava/lang/Object;)Z", 
            		6144).withTag("collectionAdd").withArgIndexes(new int[] {0}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentList", "add", "(ILjava/lang/Object;)V", 
            		6144).withTag("collectionAdd").withArgIndexes(new int[] {1}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentList", "addAll", "(Ljava/util/Collection;)Z", 
            		6144).withTag("collectionAddAll").withArgIndexes(new int[] {0}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentList", "addAll", "(ILjava/util/Collection;)Z", 
            		6144).withTag("collectionAddAll").withArgIndexes(new int[] {1}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 
            		6144).withTag("collectionAdd").withArgIndexes(new int[] {1}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentBag", "add", "(Ljava/lang/Object;)Z", 
            		6144).withTag("collectionAdd").withArgIndexes(new int[] {0}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentBag", "add", "(ILjava/lang/Object;)V", 
            		6144).withTag("collectionAdd").withArgIndexes(new int[] {1}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 
            		6144).withTag("collectionAddAll").withArgIndexes(new int[] {0}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 
            		6144).withTag("collectionAddAll").withArgIndexes(new int[] {1}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 
            		6144).withTag("collectionAdd").withArgIndexes(new int[] {1}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 
            		6144).withTag("collectionAdd").withArgIndexes(new int[] {0}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 
            		6144).withTag("collectionAdd").withArgIndexes(new int[] {1}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 
            		6144).withTag("collectionAddAll").withArgIndexes(new int[] {0}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 
            		6144).withTag("collectionAddAll").withArgIndexes(new int[] {1}),
            new InterceptionMethodBuilder("org/hibernate/collection/PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 
            		6144).withTag("collectionAdd").withArgIndexes(new int[] {1}),
            };
	}


	/**
	 * actionContextInfo is not used; the start is only signalled when recording.
	 */
	public void recordActionStart(Class callee, Object actionContextInfo) {
		if (contextImpl.isRecording()) {
			SessionHelper.startAction();
		}
	}

	/**
	 * Called whether or not recording is on, so any recording state held by SessionHelper is ended
	 * even if recording was switched off mid-action.
	 */
	public void recordActionEnd(Class callee) {
		SessionHelper.endRecording();
	}

	/**
	 * Only the first named action in the slot is kept: while slot.record is non-null, nested or
	 * later calls leave it untouched, so the outermost action names the record.
	 */
	public void recordNamedAction(int actionId, Class callee, Object actionContextInfo, String recordTmpName) {
		if (contextImpl.isRecording()) {
			SessionState currentSession = currentState();
			ActionSlot slot = currentSession.actionSlot;
			if (slot.record == null) {
				// The name comes straight from recordTmpName, and the record is created without a
				// ProbeState.
				slot.record = new DeferredRecord (contextImpl, recordTmpName, actionId, null);
			}
		}
	}

	/**
	 * actionId is not checked against the slot record; ending is delegated as is.
	 */
	public void completeAction(int actionId, Class callee) {
		SessionHelper.endAction();
	}

	public void failAction(int actionId, Throwable exception, Class callee) {
		SessionHelper.failAction();
	}

	/**
	 * Gives lateCollectionState a fresh ProbeState and ignores earlyCollectionState; a repeated
	 * call replaces the earlier state for the same key.
	 */
	public void trackEntity(Class callee, Object earlyCollectionState, Object lateCollectionState) {
		if (contextImpl.isRecording()) {
			SessionState session = currentState();
			ProbeState tmp = SessionHelper.newState(session);
			session.states.put(lateCollectionState, tmp);
		}
	}

	/**
	 * Fills an empty action slot with a record of action id 4 named by the cache's entity-name
	 * lookup; an occupied slot is left as is.
	 */
	public void recordEntityName(Class callee, Object actionContextInfo) {
		if (contextImpl.isRecording()) {
			SessionState session = currentState();
			ActionSlot slot = session.actionSlot;
			if (slot.record == null) {
				// lookupEntityName tries a fast reflective read and repeats it with slowCheck set
				// if the first attempt throws IllegalArgumentException.
				String tmpEntityName = session.cache().lookupEntityName(actionContextInfo);
				slot.record = new DeferredRecord (contextImpl, tmpEntityName, 4, null);
			}
		}
	}

	public void endEntityAction(Class callee) {
		SessionHelper.endAction();
	}

	public void failEntityAction(Throwable exception, Class callee) {
		SessionHelper.failAction();
	}

	/**
	 * Names a criteria action (action id 2) from the criteria object's text, keeping only the
	 * first record in the slot like the other record methods.
	 */
	public void recordCriteriaName(Class callee, Object actionContextInfo) {
		if (contextImpl.isRecording()) {
			SessionState currentSession = currentState();
			ActionSlot slot = currentSession.actionSlot;
			if (slot.record == null) {
				// Throws NullPointerException if actionContextInfo is null, since toString() is
				// called before any check.
				String criteriaDescription = actionContextInfo.toString();
				// Only text in the "CriteriaImpl(...)" form is replaced; any other toString()
				// result is used unchanged as the record name.
				if (criteriaDescription != null && criteriaDescription.startsWith("CriteriaImpl(") && criteriaDescription.endsWith(")")) {
					// describe the criteria by reflection and strip the "CriteriaImpl(...)" wrapper
	                criteriaDescription = currentSession.cache().lookupEntityNameResolved(actionContextInfo);
	                // The resolver's text may still carry the wrapper. Example:
	                // "CriteriaImpl(Order:[])" becomes "Order:[]" by cutting the 13-character
	                // prefix and the final ")". If the resolver returns null, the record gets a
	                // null name.
	                if (criteriaDescription != null && criteriaDescription.startsWith("CriteriaImpl(") && criteriaDescription.endsWith(")")) {
	                    criteriaDescription = criteriaDescription.substring("CriteriaImpl(".length(),
	                            criteriaDescription.length() - 1);
	                }
				}
				slot.record = new DeferredRecord (contextImpl, criteriaDescription, 2, null);
            }
		}
	}

	public void endCriteriaAction(Class callee) {
		SessionHelper.endAction();
	}

	public void failCriteriaAction(Throwable exception, Class callee) {
        SessionHelper.failAction();
	}

	/**
	 * While enabled, trackEntityState skips its entity lookups; param1 is not used.
	 */
	public void enableCollectionTracking(Class callee, Object param1) {
		currentState().tracker.enabled = true;
	}

	/**
	 * Must pair with enableCollectionTracking, since the flag stays set until this runs.
	 */
	public void disableCollectionTracking(Class callee) {
		currentState().tracker.enabled = false;
	}

	/**
	 * Same effect as trackEntity: only the later state object is keyed, with a fresh ProbeState.
	 */
	public void trackEntityPair(Class callee, Object earlyCollectionState, Object lateCollectionState) {
		if (contextImpl.isRecording()) {
			SessionState session = currentState();		
			ProbeState tmpState = SessionHelper.newState(session);
			session.states.put(lateCollectionState, tmpState);
		}
	}
	
	/**
	 * Every element of the collection is keyed to one shared fresh ProbeState, so the elements
	 * added together are later linked to the same state; collectionTracker is not used and a null
	 * collection throws NullPointerException.
	 */
	public void trackCollectionEntries(Class callee, Object collectionTracker, Collection param2) {
		if (contextImpl.isRecording()) {
			SessionState session = currentState();		
			ProbeState tmpState = SessionHelper.newState(session);

			Iterator iter = param2.iterator();
			while (iter.hasNext()) {
				// Duplicate elements simply overwrite the same key with the same state.
				session.states.put(iter.next(), tmpState);
			}
		}
	}

	/**
	 * Both captured arguments share one state, as with a map put of key and value.
	 */
	public void trackTwoEntries(Class callee, Object collectionTracker, Object parameter1, Object parameter2) {
		if (contextImpl.isRecording()) {
			SessionState session = currentState();		
			ProbeState tmpState = SessionHelper.newState(session);
			session.states.put(parameter1, tmpState);
			session.states.put(parameter2, tmpState);
		}
	}

	/**
	 * Only param2 is read: every key and every value of its entries is keyed to one shared fresh
	 * ProbeState, and param1 is ignored.
	 */
	public void trackMapEntries(Class callee, Map param1, Map param2) {
		if (contextImpl.isRecording()) {
			SessionState session = currentState();		
			ProbeState tmpState = SessionHelper.newState(session);

			Map currentMap = session.states;
			Iterator iter = param2.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				// If a key equals a value, or an entry repeats a prior key, the put overwrites
				// with the same shared state, so the map size can be lower than twice the entry
				// count.
				currentMap.put(entry.getKey(), tmpState);
				currentMap.put(entry.getValue(), tmpState);
			}
		}
	}

	/**
	 * Skipped while collection tracking is enabled; otherwise the entity held by the event is
	 * given a state.
	 */
	public void trackEntityState(Class callee, Object collectionTracker, Object parameter1) {
		if (contextImpl.isRecording()) {
			SessionState session = currentState();
			if (!session.tracker.enabled) {
				try {
					resolveEntityEntry(session, parameter1, false);
				} catch (IllegalArgumentException e) {
					// The first attempt throws IllegalArgumentException when the fast reflective
					// read cannot be used, for example on a class loader mismatch, so the same
					// work is repeated with slowCheck set; an exception on the second attempt
					// propagates.
					resolveEntityEntry(session, parameter1, true);
				}
			}
		}
	}

	/**
	 * Reads the entity field out of the captured object and keys a fresh ProbeState by that
	 * entity, replacing any state it had before.
	 */
	private void resolveEntityEntry(SessionState session, Object earlyOwner, boolean slowCheck) {
		ReflectedFields fields = (ReflectedFields) session.cache().getReflected(earlyOwner, slowCheck);
		// Fields are resolved lazily once per cached ReflectedFields before the entity field is
		// read.
		initializeFields(fields, earlyOwner);

		Object lateOwner = fields.readField(slowCheck, fields.entityField, earlyOwner); 
		session.states.put(lateOwner, SessionHelper.newState(session));
	}

	/**
	 * Builds and caches the payload record for the action object and discards the return value, so
	 * a later recordPayload finds it in session.payloads.
	 */
	public void trackEntityEvent(Class callee, Object collectionTracker, Object parameter1) {
		if (contextImpl.isRecording()) {
			SessionState session = currentState();
			
			try {
				buildPayload(session, false, parameter1);
			} catch (IllegalArgumentException e) {
				buildPayload(session, true, parameter1);
			}
		}
	}

	/**
	 * Reuses a payload already cached for this action object, building one only on a miss, then
	 * hands the timed record to the session tracker.
	 */
	public void recordPayload(Class callee, Object parameter1) {
		if (contextImpl.isRecording()) {
			SessionState session = currentState();
			BasePayloadInfo info = session.payloads.get(parameter1);
			// A miss also occurs when buildPayload returned null before, since null results are
			// not cached, so unnamed actions are rebuilt each time.
			if (info == null) {
				try {
					info = buildPayload(session, false, parameter1);
				} catch (IllegalArgumentException e) {
					info = buildPayload(session, true, parameter1);
				}
			}
            // ProbeHandler.initTime's result is cast to DeferredRecord; the info passed in may be
            // null when the action's name could not be resolved.
            currentState().tracker.track(parameter1, (DeferredRecord) ProbeHandler.initTime(contextImpl, info));
		}
	}

	/**
	 * Always runs, recording or not, so that pending payload state is flushed for the session.
	 */
	public void endPayload(Class callee) {
        SessionHelper.flushPayload(currentState());
	}

	public void failFlush(Throwable exception, Class callee) {
		SessionHelper.failFlush();
	}

	/**
	 * Passes null as the third argument to recordFlush, while recordDeferredFlush passes false.
	 */
	public void recordFlushTarget(Class callee, Object actionContextInfo) {
		if (contextImpl.isRecording()) {
			SessionHelper.recordFlush(currentState(), actionContextInfo, null);
		}
	}

	public void recordDeferredFlush(Class callee, Object actionContextInfo) {
		if (contextImpl.isRecording()) {
			SessionHelper.recordFlush(currentState(), actionContextInfo, false);
		}
	}
	
	/**
	 * The session is finished in SessionHelper before the flusher is finished; both use the same
	 * SessionState fetched once.
	 */
	public void flushSession(Class callee) {
		SessionState currentSession = currentState();
		SessionHelper.finishSession(currentSession);
    	currentSession.flusher.finish(false, false);
	}

	/**
	 * Does not call finishSession, only finishes the flusher with the same arguments as the
	 * success path.
	 */
	public void failSessionFlush(Throwable exception, Class callee) {
		// just do cleanup here if we have an exception
        currentState().flusher.finish(false, false);
	}

	/**
	 * Collection actions are named through the same query-string lookup as entity actions.
	 */
	public void recordCollectionAction(int actionId, Class callee, Object actionContextInfo) {
		if (contextImpl.isRecording()) {
			recordEntityAction(actionId, actionContextInfo);
		}
	}

	/**
	 * Fills an empty action slot with a record named by the object's getQueryString() result; an
	 * occupied slot keeps its first record.
	 */
	protected void recordEntityAction(int actionId, Object actionContextInfo) {
    	SessionState currentSession = currentState();
    	ActionSlot slot = currentSession.actionSlot;
    	if (slot.record == null) {
        	ReflectedFieldsFactory cacheResolver = currentSession.cache();
        	// lookupQueryString finds getQueryString through the org.hibernate.Query type and may
        	// retry with slowCheck set.
        	slot.record = new DeferredRecord(contextImpl, cacheResolver.lookupQueryString(actionContextInfo), actionId, null);
    	}
	}

	public void finishEntityAction(int actionId, Class callee) {
		SessionHelper.endAction();
	}

	public void failIndexedEntityAction(int actionId, Throwable t, Class callee) {
		SessionHelper.failAction();
	}

	/**
	 * Only parameter2 is recorded; parameter1 is ignored.
	 */
	public void trackEntityValue(Class callee, Object parameter1, Object parameter2) {
		if (contextImpl.isRecording()) {
			SessionHelper.recordValue(currentState(), parameter2);
		}
	}

	public void finishBatch(Class callee) {
		SessionHelper.finish();
	}

	/**
	 * Looks up the loaded entity by calling getEntity on the captured object. Any Throwable from
	 * that lookup is passed to ProbeHandler.handleThrowable and the value recorded is then null,
	 * so the load is still recorded.
	 */
	public void trackLoadedValue(Class callee, Object parameter1, Object loaded1) {
		if (contextImpl.isRecording()) {
			Object entity = null;
			SessionState currentSession = currentState();
        	ReflectedFieldsFactory cacheResolver = currentSession.cache();
        	try {
				entity = cacheResolver.lookupEntity(loaded1);
        	} catch (Throwable t) {
        		ProbeHandler.handleThrowable(t);
        	}

            SessionHelper.recordValue(currentSession, entity);
		}
	}

	public void finishLoad(Class callee) {
		SessionHelper.finish();
	}

	///////////
	// Helper
	///////////

	private BasePayloadInfo buildPayload(SessionState session, boolean slowCheck, Object payload) {
    	BasePayloadInfo info = null;
    	// The runtime class name, not the declared one, drives classification and the
    	// Collection/Recreate/Update checks below.
    	String className = payload.getClass().getName();
		ReflectedFields fields =
			(ReflectedFields) session.cache().getReflected(payload, slowCheck);
		// May throw IllegalArgumentException on a fast-path class loader mismatch, which the
		// callers catch to retry with slowCheck set.
		String payloadName = resolveEntityName(slowCheck, fields, payload);
		if (payloadName != null) {
	    	ProbeState state = null;
	    	// Example: "org.hibernate.action.EntityUpdateAction" classifies as 7 and takes the
	    	// non-collection branch; "org.hibernate.action.CollectionRecreateAction" classifies as
	    	// 9 and takes the collection branch.
	    	int payloadAction = classifyActionName(className);
	    	// Action value 5 gets a fresh state that is not stored in session.states, so it is not
	    	// linked to other records for the same instance.
	    	if (payloadAction == 5) {
	    		state = SessionHelper.newState(session);
	    	} else {
	        	if (className.contains("Collection")) {
	        		Object referenceObject = null;
	        		// The field declared on the collection action class is preferred; the Recreate
	        		// and Update fields are used only when it was not found and the class name
	        		// matches.
	        		if (fields.collectionField != null) {
	            		referenceObject = fields.readField(slowCheck, fields.collectionField, payload);
	        		} else if (className.contains("Recreate") && (fields.collectionRecreateField != null)) {
	            		referenceObject = fields.readField(slowCheck, fields.collectionRecreateField, payload);
	        		} else if (className.contains("Update") && (fields.collectionUpdateField != null)) {
	            		referenceObject = fields.readField(slowCheck, fields.collectionUpdateField, payload);
	        		}
	        		// If no collection reference could be read, state stays null here and a fresh
	        		// unshared state is created below.
	        		if (referenceObject != null) {
	            		state = session.states.get(referenceObject);
	                	if (state == null) {
	                		state = SessionHelper.newState(session);
	                		session.states.put(referenceObject, state);
	                	}
	        		}
	        	} else {
	        		// Entity actions are keyed by their instance field, so insert, update and
	        		// delete of one entity share a state.
	        		Object referenceObject = fields.readField(slowCheck, fields.instanceField, payload);
	        		state = session.states.get(referenceObject);
	                if (state == null) {
	                	state = SessionHelper.newState(session);
	                	session.states.put(referenceObject, state);
	                }
	        	}
	    	}

	    	// Guarantees every built record has a ProbeState even when no reference object was
	    	// found.
	    	if (state == null) {
	    		state = SessionHelper.newState(session);
	    	}

        	DeferredRecord payloadRecord = new DeferredRecord(contextImpl, payloadName,
    				payloadAction, state);
        	// Records built here are marked deferred.
        	payloadRecord.setDeferred();
    		info = payloadRecord;
        	// Keyed by the action object itself, so recordPayload finds this record when the same
        	// action is seen again.
        	session.payloads.put(payload, info);
		}
		return info;
	}

	/**
	 * Returns the entity name for entity actions or the collection role for collection actions,
	 * read from private fields. Returns null for other objects, unless the fast path sees a class
	 * loader mismatch, in which case it throws so the caller can retry with slowCheck set.
	 */
	String resolveEntityName(boolean slowCheck,
            ReflectedFields fields,
            Object payload) {
        initializeFields(fields, payload);
		// isInstance is used so subclasses of the action base classes are matched.
		if (fields.entityActionClass != null && fields.entityActionClass.isInstance(payload)) {
			return (String) fields.readField(slowCheck, fields.entityNameField, payload);
		} else if (fields.collectionActionClass != null && fields.collectionActionClass.isInstance(payload)) {
			return (String) fields.readField(slowCheck, fields.collectionRoleField, payload);
		}
		// without slowCheck, a class loader mismatch is reported so that the caller can retry
		if (!slowCheck && fields.entityActionClass != null) {
			// Only the entity action class's loader is compared when it is known; the collection
			// action class's loader is compared only when the entity action class is null.
			if (fields.entityActionClass.getClassLoader() != payload.getClass().getClassLoader()) {
				throw new IllegalArgumentException();
			}
		} else if (!slowCheck && fields.collectionActionClass != null && fields.collectionActionClass.getClassLoader() != payload.getClass().getClassLoader()) {
			throw new IllegalArgumentException();
		}
		return null;
	}

	/**
	 * Resolves all reflected classes and fields at most once per ReflectedFields: entityNameField
	 * is assigned last and starts as UNSET_FIELD, so it marks the whole block as done. Whatever
	 * the lookups return, even null, is stored and the block is not rerun.
	 */
	void initializeFields(ReflectedFields fields, Object payload) {
		if (fields.entityNameField == ReflectorBase.UNSET_FIELD) {
			AccessResult saveOrUpdate = AccessUtil.lookup(payload, saveOrUpdateEventClass());
        	// The entity field comes from the save-or-update event class, which is used by
        	// resolveEntityEntry and not by the action lookups.
        	fields.entityField = AccessUtil.lookup(saveOrUpdate, "entity").value;
 			
			fields.collectionActionClass = AccessUtil.lookup(payload, actionPackage() + "CollectionAction").value;
			// Field lookups depend on the class found just above, so the order of these
			// assignments matters.
			fields.collectionRoleField = AccessUtil.lookupField(fields.collectionActionClass, "collectionRole").value;
			fields.collectionField = AccessUtil.lookupField(fields.collectionActionClass, "collection").value;
			AccessResult updateAction = AccessUtil.lookup(payload, actionPackage() + "CollectionUpdateAction");
            fields.collectionUpdateField = AccessUtil.lookup(updateAction, "collection").value;
			AccessResult recreationAction = AccessUtil.lookup(payload, actionPackage() + "CollectionRecreateAction");
            fields.collectionRecreateField = AccessUtil.lookup(recreationAction, "collection").value;
			fields.entityActionClass = AccessUtil.lookup(payload, actionPackage() + "EntityAction").value;
			fields.instanceField = AccessUtil.lookupField(fields.entityActionClass, "instance").value;
			fields.entityNameField = AccessUtil.lookupField(fields.entityActionClass, "entityName").value;
		}
	}

    /**
     * Overridable so a subclass can point the lookups at another package; the returned prefix ends
     * with a dot so class simple names can be appended.
     */
    protected String actionPackage() {
        return "org.hibernate.action.";
    }

    /**
     * Dotted fully qualified name of the event class whose entity field is read.
     */
    protected String saveOrUpdateEventClass() {
        return "org.hibernate.event.SaveOrUpdateEvent";
    }

	/**
	 * Maps an action class name to an action value by its suffix, so the package does not matter.
	 * Recreate and update collection actions share 9, both insert kinds share 6, and unknown names
	 * give 0. "EntityIdentityInsertAction" does not end with "EntityInsertAction" because the
	 * letter cases differ, so its own branch is the one that matches.
	 */
	static int classifyActionName(String className) {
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
        } else {
            return 0;
        }
	}
	
	/**
	 * Returns the session's reflection cache typed as the generic ReflectionCache.
	 */
	protected ReflectionCache<?> getCache(SessionState currentSession) {
		return currentSession.cache();
	}

	////////////////////////////////////////////
	// Reflection Cache Instances
	////////////////////////////////////////////

	public static abstract class ReflectionCache<H extends ReflectedFields> extends ReflectorBase.Cache<H> {

		/**
		 * Each lookup method follows the same pattern: fetch cached fields for the object's class
		 * with the fast check, read the value, and on IllegalArgumentException refetch with
		 * slowCheck set and read again. An exception from the retry propagates to the caller.
		 */
		public String lookupEntityNameResolved(Object observedObject) {
			try {
				H fields = (H) getReflected(observedObject, false);
				// The describer is held per ReflectedFields, so its own reflective state is shared
				// by every object of that class.
				return fields.entityNameResolver.describe(false, observedObject);
			} catch (IllegalArgumentException e) {
				H fields = (H) getReflected(observedObject, true);
				return fields.entityNameResolver.describe(true, observedObject);
			}
		}

		public String lookupEntityName(Object criteriaObject) {
			try {
				H fields = (H) getReflected(criteriaObject, false);
				return fields.getEntityName(false, criteriaObject);
			} catch (IllegalArgumentException e) {
				H fields = (H) getReflected(criteriaObject, true);
				return fields.getEntityName(true, criteriaObject);
			}
		}

		public Object lookupEntity(Object criteriaObject) {
			try {
				H fields = (H) getReflected(criteriaObject, false);
				return fields.getEntity(false, criteriaObject);
			} catch (IllegalArgumentException e) {
				H fields = (H) getReflected(criteriaObject, true);
				return fields.getEntity(true, criteriaObject);
			}
		}

		public String lookupQueryString(Object queryObject) {
			try {
				H fields = (H) getReflected(queryObject, false);
				return fields.getQueryString(false, queryObject);
			} catch (IllegalArgumentException e) {
				H fields = (H) getReflected(queryObject, true);
				return fields.getQueryString(true, queryObject);
			}
		}

	}


	/**
	 * Supplies ReflectedFields as the cached instance, so each cache entry starts with every field
	 * and method at the UNSET sentinels.
	 */
	public static class ReflectedFieldsFactory extends ReflectionCache {
        @Override
        protected Object createInstance() {
            return createCache();
        }

		/**
		 * Overridable hook so subclasses can cache a subtype of ReflectedFields with more fields.
		 */
		protected ReflectedFields createCache() {
			return new ReflectedFields();
		}
	}

	/**
	 * Reflective handles for one Hibernate class, filled lazily; the UNSET sentinels mark handles
	 * that have not been looked up yet, as distinct from lookups that found nothing.
	 */
	public static class ReflectedFields extends ReflectorBase {
		/**
		 * Base classes of collection and entity actions, used with isInstance to decide which name
		 * field applies.
		 */
		Class collectionActionClass = UNSET_CLASS;
		Class entityActionClass = UNSET_CLASS;
		
		Field collectionRoleField = UNSET_FIELD;
		Field collectionField = UNSET_FIELD;
		Field collectionUpdateField = UNSET_FIELD;
		Field collectionRecreateField = UNSET_FIELD;

		Field entityNameField = UNSET_FIELD;
		Field instanceField = UNSET_FIELD;
		
		Field entityField = UNSET_FIELD;
		
		/**
		 * Reflective handles used by the query-string, loader entity-name and entity-getter
		 * lookups.
		 */
		Method queryStringMethod = UNSET_METHOD;
		
		Field loaderEntityNameField = UNSET_FIELD;
		Method entityGetterMethod = UNSET_METHOD;
		
		CriteriaDescriber entityNameResolver = new CriteriaDescriber();

		/**
		 * Reads the private entityName field of an entity loader. The field is looked up once, on
		 * AbstractEntityLoader first and on EntityLoader only when the first lookup finds nothing;
		 * the result is stored even if both fail, so the lookup is not repeated.
		 */
		public String getEntityName(boolean slowCheck, Object criteria) {
			if (loaderEntityNameField == UNSET_FIELD) {
				String loaderClass = "org.hibernate.loader.entity.AbstractEntityLoader";
				AccessResult loaderResult = AccessUtil.lookup(criteria, loaderClass);
				AccessResult entityNameResult = AccessUtil.lookup(loaderResult, "entityName");
				if (entityNameResult.value == null) {
					loaderResult = AccessUtil.lookup(criteria, "org.hibernate.loader.entity.EntityLoader");
					entityNameResult = AccessUtil.lookup(loaderResult, "entityName");
				}
				loaderEntityNameField = entityNameResult.value;
			}
			return (String) readField(slowCheck, loaderEntityNameField, criteria);
		}

		public Object getEntity(boolean slowCheck, Object criteria) {
			// The previously stored handle is passed to findMethod and its result stored back on
			// every call.
			entityGetterMethod = findMethod(entityGetterMethod, criteria.getClass(), "getEntity");
			return invokeMethod(slowCheck, entityGetterMethod, criteria);
		}

		/**
		 * Locates getQueryString through the org.hibernate.Query type of the object on each call
		 * and invokes it on the object itself.
		 */
		public String getQueryString(boolean slowCheck, Object queryObject) {
			String queryInterface = "org.hibernate.Query";
			AccessResult query = AccessUtil.lookup(queryObject, queryInterface);
			// findMethod receives the previously stored handle along with the class found for
			// org.hibernate.Query.
			queryStringMethod = findMethod(queryStringMethod, query.value, "getQueryString");

			return (String) invokeMethod(slowCheck, queryStringMethod, queryObject);
		}

	}

}
