/*
 * Records Hibernate persistence activity by hooking the engine methods listed in
 * getInterceptionMethods and turning their enter, normal-exit and exception-exit callbacks into
 * calls on the shared ProbeState2 instance. On enter, query entry points open a per-thread current
 * query. Cascade and flush hooks track the current entity. Collection mutators, loads and
 * save-or-update events remember which ProbeRecord created each object. Action-queue hooks build
 * deferred QueryInfo payloads keyed by the action object. The exit callbacks close what enter
 * opened: queries and actions end or abort, batches end and reset, and the flushing flag and
 * current entity are cleared; Hibernate internals are reached through reflected fields and methods
 * looked up lazily with the target object's class loader and cached in volatile fields.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ProbeRecord;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;

/**
 * Each callback picks its handler from className and methodName alone, so the order of the
 * branches decides which handler wins when a call matches more than one test.
 */
public class HibernateProbe extends BaseProbe
{
	/**
	 * Method names compared with the intercepted methodName: entityIsName is matched as a prefix
	 * and addCollectionName as a substring, while the rest must be equal.
	 */
	protected static final String executeName = "execute"; //$NON-NLS-1$
	protected static final String addToBatchName = "addToBatch"; //$NON-NLS-1$
	protected static final String doExecuteBatchName = "doExecuteBatch"; //$NON-NLS-1$
	protected static final String addActionName = "addAction"; //$NON-NLS-1$ 
	protected static final String addCollectionName = "addCollection"; //$NON-NLS-1$ 
	protected static final String entityIsName = "entityIs"; //$NON-NLS-1$ 
	protected static final String flushEverythingName = "flushEverythingToExecutions"; //$NON-NLS-1$
	protected static final String autoFlushName = "autoFlushIfRequired"; //$NON-NLS-1$
	protected static final String initializeEntityName = "initializeEntity"; //$NON-NLS-1$
	protected static final String loadName = "load"; //$NON-NLS-1$
	protected static final String findName = "find"; //$NON-NLS-1$
	protected static final String iterateName = "iterate"; //$NON-NLS-1$
	protected static final String filterName = "filter"; //$NON-NLS-1$
	protected static final String cascadeName = "cascade"; //$NON-NLS-1$
	protected static final String onFlushEntityName = "onFlushEntity"; //$NON-NLS-1$

	/**
	 * Class names in slash-separated internal form, the same form used in getInterceptionMethods
	 * and passed in as className; collectionPackageName is matched as a prefix.
	 */
	protected static final String batchingBatcherClassName = "org/hibernate/jdbc/BatchingBatcher"; //$NON-NLS-1$
	protected static final String actionQueueClassName = "org/hibernate/engine/ActionQueue"; //$NON-NLS-1$
	protected static final String statefulContextClassName = "org/hibernate/engine/StatefulPersistenceContext"; //$NON-NLS-1$
	protected static final String collectionPackageName = "org/hibernate/collection/"; //$NON-NLS-1$
	protected static final String queryImplClassName = "org/hibernate/impl/QueryImpl"; //$NON-NLS-1$
	protected static final String criteriaImplClassName = "org/hibernate/impl/CriteriaImpl"; //$NON-NLS-1$
	protected static final String sqlQueryImplClassName = "org/hibernate/impl/SQLQueryImpl"; //$NON-NLS-1$
	protected static final String collectionFilterImplClassName = "org/hibernate/impl/CollectionFilterImpl"; //$NON-NLS-1$
	protected static final String sessionImplClassName = "org/hibernate/impl/SessionImpl"; //$NON-NLS-1$

	/**
	 * Reflection handles filled lazily by the init methods below and shared across threads;
	 * volatile publishes a handle set by one thread to the others, and because there is no lock,
	 * two threads that both see null may each run the lookup.
	 */
	private volatile Class collectionActionClass;
	private volatile Class entityActionClass;
	private volatile Field collectionRoleField;
	private volatile Field collectionField;
	private volatile Field collectionUpdateField;
	private volatile Field collectionRecreateField;
	private volatile Field entityNameField;
	private volatile Field instanceField;
	private volatile Field eventEntityField;
	private volatile Method queryStringMethod;
	private volatile Field loaderEntityNameField;
	private volatile Method getEntityMethod;

	/**
	 * Static, so every HibernateProbe instance shares it: it holds creationRecords,
	 * pendingPayloads, the per-thread query state, the flush state and the batch context that the
	 * enter and exit callbacks pass between each other.
	 */
	protected static ProbeState2 probeState = ProbeState2.getInstance();

	/**
	 * Used only when a criteria's toString is the default wrapped form.
	 */
	private ObjectStringResolver stringResolver = new ObjectStringResolver();

	public void interceptionEnter(InterceptorContext context, Object thiz, Class clazz, String className, String methodName, String argTypes, Object[] args) throws Throwable
	{
		// When the context is not recording, this call opens no state and records nothing.
		if (!context.isRecording())
		{
			return;
		}

		// Every SessionImpl call goes to handleSessionCall, and none of the later branches runs
		// for it.
		if (className.equals(sessionImplClassName))
		{
			handleSessionCall(methodName, args);
		}
		else if (methodName.equals(initializeEntityName))
		{
			// initializeEntity receives the loaded entity first; storing the current record for it
			// lets recordPayload attribute later actions on that entity to this load.
			probeState.creationRecords.put(args[0], probeState.currentRecord());
		}
		else if (methodName.equals(loadName))
		{
			// An entity load opens a query only when none is current, using the loader's
			// entityName field as the text and type 4. interceptionExit ends that query and
			// interceptionExceptionExit aborts it.
			ProbeState2.ThreadState tls = probeState.getThreadState();
			if (tls.currentQuery == null)
			{
				// extract 'entityName' field
				initLoaderAccessor(thiz);
				String className2 = (String) loaderEntityNameField.get(thiz);

				tls.currentQuery = new ProbeState2.QueryInfo(className2, 4, null);
			}
		}
		else if (className.equals(criteriaImplClassName))
		{
			ProbeState2.ThreadState tls = probeState.getThreadState();
			if (tls.currentQuery == null)
			{
				// Criteria list and scroll calls are described by the criteria's own toString, and
				// a query is opened only when none is current.
				String criteriaString = thiz.toString();

				// for the CriteriaImpl(...) form, resolve the string and strip the wrapper
				if (criteriaString != null && criteriaString.startsWith("CriteriaImpl(") && criteriaString.endsWith(")")) //$NON-NLS-1$ //$NON-NLS-2$
				{
					// For the default form the resolver's string replaces it, and if that is also
					// wrapped the 13-character prefix and the final parenthesis are cut off:
					// CriteriaImpl(abc), length 17, becomes substring(13, 16), which is abc.
					criteriaString = stringResolver.resolve(thiz);
					if (criteriaString != null && criteriaString.startsWith("CriteriaImpl(") && criteriaString.endsWith(")")) //$NON-NLS-1$ //$NON-NLS-2$
					{
						criteriaString = criteriaString.substring("CriteriaImpl(".length(), criteriaString.length() - 1); //$NON-NLS-1$
					}
				}
				tls.currentQuery = new ProbeState2.QueryInfo(criteriaString, 2, null);
			}
		}
		else if (className.startsWith(collectionPackageName))
		{
			// Each value added to a persistent collection is tied to the record that was current
			// when it was added, so a later action on that value can be attributed to this call.
			ProbeRecord pi = probeState.currentRecord();

			int start = argTypes.startsWith("(I") ? 1 : 0; //$NON-NLS-1$
			for (int i = start; i < args.length; i++)
			{
				Object arg = args[i];
				// addAll overloads record each element of the passed Collection instead of the
				// collection itself. Every other argument is recorded as it is, including both the
				// key and the value of put and the Map given to putAll, since a Map is not a
				// Collection.
				if (argTypes.contains("java/util") && arg instanceof Collection) //$NON-NLS-1$
				{
					for (Object val : (Collection) arg)
					{
						probeState.creationRecords.put(val, pi);
					}
				}
				else
				{
					probeState.creationRecords.put(arg, pi);
				}
			}
		}
		else if (methodName.equals(flushEverythingName))
		{
			// Marks a flush in progress. The entityIs handling below is skipped until the normal
			// or exceptional exit clears the flag.
			probeState.getFlushState().flushing = true;
		}
		else if (methodName.startsWith(entityIsName))
		{
			// only outside of a flush
			if (!probeState.getFlushState().flushing)
			{
				// args[0] is the save-or-update event. Its entity field, resolved by
				// initActionAccessors, gives the object being saved, which is tied to the current
				// record.
				initActionAccessors(args[0]);

				Object entity = eventEntityField.get(args[0]);
				probeState.creationRecords.put(entity, probeState.currentRecord());
			}
		}
		else if (methodName.contains(addCollectionName))
		{
			// The addCollection overloads take the PersistentCollection first. Tying it to the
			// current record lets collection actions queued for it later find their creator.
			probeState.creationRecords.put(args[0], probeState.currentRecord());
		}
		else if (methodName.equals(addActionName))
		{
			// Each queued action gets its deferred payload here, stored in pendingPayloads under
			// the action object so that execute can reuse it.
			recordPayload(args[0]);
		}
		else if (methodName.equals(executeName))
		{
			// An action that reaches execute with no payload stored by addAction gets one recorded
			// at this point.
			BasePayloadInfo pi = (BasePayloadInfo) probeState.pendingPayloads.get(args[0]);
			if (pi == null)
			{
				pi = recordPayload(args[0]);
			}

			// The payload goes through AnnotationHandler.initTime and the result becomes the flush
			// state's current action for args[0]. endAction or abortAction on exit closes it.
			probeState.getFlushState().startAction(args[0], (ProbeState2.QueryInfo) AnnotationHandler.initTime(pi));
		}
		else if (methodName.equals(addToBatchName))
		{
			// Both addToBatch overloads add the batcher to the batch state without a payload.
			probeState.addToBatch(thiz, null);
		}
		else if (methodName.equals(doExecuteBatchName))
		{
			// Opens the batch on the thread's batch context. A normal exit ends it and then resets
			// the context, while an exception only resets it.
			probeState.beginBatch(probeState.getBatchContext(), thiz, false);
		}
		else if (className.equals(queryImplClassName))
		{
			// Query objects are tagged with a type code: 0 here, 1 for SQL queries and 3 for
			// collection filters. These are the same codes handleSessionCall uses for find or
			// iterate and for filter.
			startQuery(thiz, 0);
		}
		else if (className.equals(sqlQueryImplClassName))
		{
			startQuery(thiz, 1);
		}
		else if (className.equals(collectionFilterImplClassName))
		{
			// collection filters are recorded like queries, with their own type
			startQuery(thiz, 3);
		}
		else if (methodName.equals(onFlushEntityName))
		{
			// the flushed entity becomes the current entity
			Object entity = null;
			// getEntity is looked up on the event's class and invoked reflectively. Any failure in
			// either step goes to AnnotationHandler.handleThrowable, and the current entity is
			// then set to null.
			try
			{
				initEventGetter(args[0]);
				entity = getEntityMethod.invoke(args[0], null);
			}
			catch (Throwable t)
			{
				AnnotationHandler.handleThrowable(t);
			}
			probeState.setCurrentEntity(entity);
		}
		else if (methodName.equals(cascadeName))
		{
			// Cascade's second argument is the Object that follows the EntityPersister in the
			// registered descriptor. It stays the current entity until an exit callback clears it.
			probeState.setCurrentEntity(args[1]);
		}
	}

	/**
	 * Builds the deferred QueryInfo for one action and stores it in pendingPayloads keyed by the
	 * action. The text is the entity name or collection role, and the record is whichever one
	 * created the affected entity or collection, or else the current record. Returns null and
	 * stores nothing when the argument is neither an entity action nor a collection action.
	 */
	private BasePayloadInfo recordPayload(Object argument) throws IllegalAccessException, PrivilegedActionException
	{
		String className = argument.getClass().getName();

		String entityName = getActionEntityName(argument);
		if (entityName != null)
		{
			ProbeRecord pi = null;
			int type = classifyAction(className);

			// entity deletes are recorded where they are queued
			if (type == 5)
			{
				pi = probeState.currentRecord();
			}
			else
			{
				// A collection action reaches its PersistentCollection through the field on
				// CollectionAction when that field exists, and otherwise through the Recreate or
				// Update subclass field chosen by class name. A remove action has no fallback
				// field, so its collection stays null and it falls to the current record below.
				if (className.contains("Collection")) //$NON-NLS-1$
				{
					Object collection = null;
					if (collectionField != null)
					{
						collection = collectionField.get(argument);
					}
					else
					{
						if (className.contains("Recreate") && collectionRecreateField != null) //$NON-NLS-1$
						{
							collection = collectionRecreateField.get(argument);
						}
						else if (className.contains("Update") && collectionUpdateField != null) //$NON-NLS-1$
						{
							collection = collectionUpdateField.get(argument);
						}
					}

					if (collection != null)
					{
						// A collection not seen before is claimed for the current record, so later
						// actions on the same collection share that record.
						pi = (ProbeRecord) probeState.creationRecords.get(collection);
						if (pi == null)
						{
							pi = probeState.currentRecord();
							probeState.creationRecords.put(collection, pi);
						}
					}
				}
				else
				{
					// Entity actions read their instance field. The first action seen for an
					// unknown instance stores the current record as that instance's creator.
					Object instance = instanceField.get(argument);

					pi = (ProbeRecord) probeState.creationRecords.get(instance);
					if (pi == null)
					{
						pi = probeState.currentRecord();
						probeState.creationRecords.put(instance, pi);
					}
				}
			}
			// Covers a remove action and any collection action whose collection could not be read.
			if (pi == null)
			{
				pi = probeState.currentRecord();
			}

			// The entity name or collection role becomes the query string, kept with the type code
			// from classifyAction and the chosen record.
			ProbeState2.QueryInfo qi = new ProbeState2.QueryInfo(entityName, type, pi);
			qi.setDeferred();
			probeState.pendingPayloads.put(argument, qi);
			return qi;
		}

		return null;
	}

	/**
	 * Handles every intercepted SessionImpl entry. autoFlushIfRequired starts an auto-flush, find
	 * and iterate take their query string from args[0], and filter takes it from args[1] because
	 * the collection comes first.
	 */
	private void handleSessionCall(String methodName, Object[] args)
	{
		if (methodName.equals(autoFlushName))
		{
			probeState.beginAutoFlush();
		}
		else if (methodName.equals(findName) || methodName.equals(iterateName))
		{
			// for Session.find() and Session.iterate
			beginQueryState((String) args[0], 0);
		}
		else if (methodName.equals(filterName))
		{
			beginQueryState((String) args[1], 3);
		}
	}

	/**
	 * Opens the thread's query only when none is open, so a query that is already current stays
	 * the one recorded. The string and type are stored without a record.
	 */
	void beginQueryState(String queryString, int type)
	{
		ProbeState2.ThreadState tls = probeState.getThreadState();
		if (tls.currentQuery == null)
		{
			tls.currentQuery = new ProbeState2.QueryInfo(queryString, type, null);
		}
	}

	/**
	 * Works like beginQueryState but reads the text from the query object through getQueryString.
	 * The lookup and the call run only when no query is current, and reflection errors from the
	 * call propagate out of interceptionEnter.
	 */
	void startQuery(Object thiz, int type) throws PrivilegedActionException, InvocationTargetException, IllegalAccessException
	{
		ProbeState2.ThreadState tls = probeState.getThreadState();
		if (tls.currentQuery == null)
		{
			initQueryAccessor(thiz);

			String queryString = (String) queryStringMethod.invoke(thiz, null);
			tls.currentQuery = new ProbeState2.QueryInfo(queryString, type, null);
		}
	}

	/**
	 * Closes on normal return what interceptionEnter opened. autoFlushIfRequired is tested before
	 * the SessionImpl class test, so it ends the auto-flush rather than a query, while find,
	 * iterate and filter end their query through the class test.
	 */
	public void interceptionExit(InterceptorContext context, Object thiz, Class clazz, String className, String methodName, String argTypes, Object returnValue)
	{
		if (methodName.equals(autoFlushName))
		{
			probeState.endAutoFlush();
		}
		else if (methodName.equals(loadName))
		{
			probeState.endQuery();
		}
		else if (methodName.equals(flushEverythingName))
		{
			probeState.getFlushState().flushing = false;
		}
		else if (methodName.equals(executeName))
		{
			probeState.endAction();
		}
		else if (methodName.equals(doExecuteBatchName))
		{
			// The context is ended first and reset afterwards, so endBatch sees it as
			// doExecuteBatch left it.
			ProbeState2.BatchContext bc = probeState.getBatchContext();
			probeState.endBatch(bc, context);
			bc.reset(false, false);
		}
		else if (className.equals(sessionImplClassName) || className.equals(queryImplClassName) || className.equals(criteriaImplClassName) || className.equals(sqlQueryImplClassName)
			|| className.equals(collectionFilterImplClassName))
		{
			probeState.endQuery();
		}
		else if (methodName.equals(cascadeName) || methodName.equals(onFlushEntityName))
		{
			// Clears the entity that cascade or onFlushEntity set on entry.
			probeState.clearCurrentEntity();
		}
	}

	/**
	 * Mirrors interceptionExit for calls that threw. Actions and queries are aborted instead of
	 * ended, a failed batch is reset without endBatch, and load falls into the abort branch by
	 * method name.
	 */
	public void interceptionExceptionExit(InterceptorContext context, Object thiz, Class clazz, String className, String methodName, String argTypes, Throwable e)
	{
		if (methodName.equals(autoFlushName))
		{
			probeState.endAutoFlush();
		}
		else if (methodName.equals(flushEverythingName))
		{
			probeState.getFlushState().flushing = false;
		}
		else if (methodName.equals(executeName))
		{
			probeState.abortAction();
		}
		else if (methodName.equals(doExecuteBatchName))
		{
			probeState.getBatchContext().reset(false, false);
		}
		else if (className.equals(sessionImplClassName) || methodName.equals(loadName) || className.equals(queryImplClassName) || className.equals(criteriaImplClassName) || className.equals(sqlQueryImplClassName)
			|| className.equals(collectionFilterImplClassName))
		{
			probeState.abortQuery();
		}
		else if (methodName.equals(cascadeName) || methodName.equals(onFlushEntityName))
		{
			probeState.clearCurrentEntity();
		}
	}

	/**
	 * Resolves the action classes first. It then returns the entityName field for EntityAction
	 * subclasses, the collectionRole field for CollectionAction subclasses, and null for anything
	 * else.
	 */
	String getActionEntityName(Object argument) throws PrivilegedActionException, IllegalAccessException
	{
		initActionAccessors(argument);

		if (entityActionClass.isInstance(argument))
		{
			return (String) entityNameField.get(argument);
		}
		else if (collectionActionClass.isInstance(argument))
		{
			return (String) collectionRoleField.get(argument);
		}

		return null;
	}

	/**
	 * Resolves the event entity field and the action classes and fields once, inside a privileged
	 * block, using the class loader of the object passed in. entityNameField is assigned last
	 * through a local, so any earlier failure leaves it null and the whole lookup runs again on
	 * the next call. Failures are passed to AnnotationHandler.handleThrowable instead of being
	 * thrown.
	 */
	void initActionAccessors(final Object action) throws PrivilegedActionException
	{
		if (entityNameField == null)
		{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws Exception
				{
					try
					{
						Class eventClass = Class.forName(getEventClassName(), true, action.getClass().getClassLoader());

						eventEntityField = eventClass.getDeclaredField("entity"); //$NON-NLS-1$
						eventEntityField.setAccessible(true);

						collectionActionClass = Class.forName(getActionPackage() + "CollectionAction", true, action.getClass().getClassLoader()); //$NON-NLS-1$
						collectionRoleField = collectionActionClass.getDeclaredField("collectionRole"); //$NON-NLS-1$
						collectionRoleField.setAccessible(true);

						try
						{
							// When CollectionAction declares no collection field, the field is
							// taken from CollectionUpdateAction and CollectionRecreateAction
							// instead. collectionField then stays null, which is how recordPayload
							// chooses the fallback.
							collectionField = collectionActionClass.getDeclaredField("collection"); //$NON-NLS-1$
							collectionField.setAccessible(true);
						}
						catch (NoSuchFieldException nsfe)
						{
							Class collectionUpdateClass = Class.forName(getActionPackage() + "CollectionUpdateAction", true, action.getClass().getClassLoader()); //$NON-NLS-1$
							collectionUpdateField = collectionUpdateClass.getDeclaredField("collection"); //$NON-NLS-1$
							collectionUpdateField.setAccessible(true);

							Class collectionRecreateClass = Class.forName(getActionPackage() + "CollectionRecreateAction", true, action.getClass().getClassLoader()); //$NON-NLS-1$
							collectionRecreateField = collectionRecreateClass.getDeclaredField("collection"); //$NON-NLS-1$
							collectionRecreateField.setAccessible(true);
						}

						entityActionClass = Class.forName(getActionPackage() + "EntityAction", true, action.getClass().getClassLoader()); //$NON-NLS-1$
						instanceField = entityActionClass.getDeclaredField("instance"); //$NON-NLS-1$
						instanceField.setAccessible(true);

						Field entityNameField1 = entityActionClass.getDeclaredField("entityName"); //$NON-NLS-1$
						entityNameField1.setAccessible(true);
						entityNameField = entityNameField1;
					}
					catch (Throwable t)
					{
						AnnotationHandler.handleThrowable(t);
					}
					return null;
				}
			});
		}
	}

	/**
	 * Overridable package prefix in dotted form for Class.forName, unlike the slash-form class
	 * constants above.
	 */
	protected String getActionPackage()
	{
		return "org.hibernate.action."; //$NON-NLS-1$
	}

	/**
	 * Overridable name of the event class whose entity field the entityIs handling reads.
	 */
	protected String getEventClassName()
	{
		return "org.hibernate.event.SaveOrUpdateEvent"; //$NON-NLS-1$
	}

	/**
	 * Caches the public no-argument getEntity method found on the runtime class of the first event
	 * passed in. If the lookup fails, the handle stays null.
	 */
	void initEventGetter(final Object event) throws PrivilegedActionException
	{
		if (getEntityMethod == null)
		{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws Exception
				{
					try
					{
						Class clazz = event.getClass();
						getEntityMethod = clazz.getMethod("getEntity", null); //$NON-NLS-1$
					}
					catch (Throwable t)
					{
						AnnotationHandler.handleThrowable(t);
					}
					return null;
				}
			});
		}
	}

	/**
	 * Caches the loader's declared entityName field, trying AbstractEntityLoader first and
	 * EntityLoader if that fails. Only when both fail are both errors reported, and the field is
	 * left null so the lookup runs again next time.
	 */
	void initLoaderAccessor(final Object event) throws PrivilegedActionException
	{
		if (loaderEntityNameField == null)
		{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws Exception
				{
					try
					{
						Class clazz = Class.forName("org.hibernate.loader.entity.AbstractEntityLoader", true, event.getClass().getClassLoader()); //$NON-NLS-1$
						Field field = clazz.getDeclaredField("entityName"); //$NON-NLS-1$
						field.setAccessible(true);
						loaderEntityNameField = field;
					}
					catch (Throwable t)
					{
						// fall back to the older loader class
						try
						{
							Class clazz = Class.forName("org.hibernate.loader.entity.EntityLoader", true, event.getClass().getClassLoader()); //$NON-NLS-1$
							Field field = clazz.getDeclaredField("entityName"); //$NON-NLS-1$
							field.setAccessible(true);
							loaderEntityNameField = field;
						}
						catch (Throwable t1)
						{
							AnnotationHandler.handleThrowable(t);
							AnnotationHandler.handleThrowable(t1);
						}
					}
					return null;
				}
			});
		}
	}

	/**
	 * Caches getQueryString from the org.hibernate.Query type, loaded through the query object's
	 * class loader. The same Method then serves QueryImpl, SQLQueryImpl and CollectionFilterImpl
	 * calls from startQuery.
	 */
	private void initQueryAccessor(final Object query) throws PrivilegedActionException
	{
		if (queryStringMethod == null)
		{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws Exception
				{
					try
					{
						Class clazz = Class.forName("org.hibernate.Query", true, query.getClass().getClassLoader()); //$NON-NLS-1$
						queryStringMethod = clazz.getMethod("getQueryString", null); //$NON-NLS-1$
					}
					catch (Throwable t)
					{
						AnnotationHandler.handleThrowable(t);
					}
					return null;
				}
			});
		}
	}

	/**
	 * Maps an action class name to its type code by suffix: collection recreate and update both
	 * give 9, remove gives 8, entity delete gives 5, both insert forms give 6, entity update gives
	 * 7 and anything else gives 0. For example, org.hibernate.action.EntityUpdateAction yields 7.
	 */
	static int classifyAction(String className)
	{
		if (className.endsWith("CollectionRecreateAction")) //$NON-NLS-1$
			return 9;
		if (className.endsWith("CollectionRemoveAction")) //$NON-NLS-1$
			return 8;
		if (className.endsWith("CollectionUpdateAction")) //$NON-NLS-1$
			return 9;
		if (className.endsWith("EntityDeleteAction")) //$NON-NLS-1$
			return 5;
		if (className.endsWith("EntityIdentityInsertAction")) //$NON-NLS-1$
			return 6;
		if (className.endsWith("EntityInsertAction")) //$NON-NLS-1$
			return 6;
		if (className.endsWith("EntityUpdateAction")) //$NON-NLS-1$
			return 7;

		return 0;
	}

	/**
	 * This probe supplies no metadata, and any call gets UnsupportedOperationException.
	 */
	public ProbeMetaData getMetaData()
	{
		throw new UnsupportedOperationException();
	}

	public InterceptionMethod[] getInterceptionMethods()
	{
		return new InterceptionMethod[] { new InterceptionMethod("org/hibernate/engine/Cascade", cascadeName, "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(actionQueueClassName, executeName, "(Lorg/hibernate/action/Executable;)V"), //$NON-NLS-1$
				new InterceptionMethod(actionQueueClassName, addActionName, "(Lorg/hibernate/action/CollectionRecreateAction;)V"), //$NON-NLS-1$
				new InterceptionMethod(actionQueueClassName, addActionName, "(Lorg/hibernate/action/CollectionRemoveAction;)V"), //$NON-NLS-1$
				new InterceptionMethod(actionQueueClassName, addActionName, "(Lorg/hibernate/action/CollectionUpdateAction;)V"), //$NON-NLS-1$
				new InterceptionMethod(actionQueueClassName, addActionName, "(Lorg/hibernate/action/EntityDeleteAction;)V"), //$NON-NLS-1$
				new InterceptionMethod(actionQueueClassName, addActionName, "(Lorg/hibernate/action/EntityIdentityInsertAction;)V"), //$NON-NLS-1$
				new InterceptionMethod(actionQueueClassName, addActionName, "(Lorg/hibernate/action/EntityInsertAction;)V"), //$NON-NLS-1$
				new InterceptionMethod(actionQueueClassName, addActionName, "(Lorg/hibernate/action/EntityUpdateAction;)V"), //$NON-NLS-1$
				new InterceptionMethod("org/hibernate/event/def/DefaultFlushEntityEventListener", onFlushEntityName, "(Lorg/hibernate/event/FlushEntityEvent;)V"),
				new InterceptionMethod("org/hibernate/event/def/AbstractFlushingEventListener", flushEverythingName, "(Lorg/hibernate/event/FlushEvent;)V"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/SaveOrUpdateEvent;)Ljava/io/Serializable;"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/SaveOrUpdateEvent;)V"), //$NON-NLS-1$ //$NON-NLS-2$
		new InterceptionMethod(batchingBatcherClassName, addToBatchName, "(Lorg/hibernate/jdbc/Expectation;)V"), //$NON-NLS-1$
				new InterceptionMethod(batchingBatcherClassName, addToBatchName, "(I)V"), new InterceptionMethod(batchingBatcherClassName, doExecuteBatchName, "(Ljava/sql/PreparedStatement;)V"), //$NON-NLS-1$
				new InterceptionMethod(statefulContextClassName, addCollectionName, //$NON-NLS-1$ 
						"(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;)V"), //$NON-NLS-1$
				new InterceptionMethod(statefulContextClassName, addCollectionName, //$NON-NLS-1$ 
						"(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V"), //$NON-NLS-1$
				new InterceptionMethod("org/hibernate/engine/PersistenceContext", addCollectionName, "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;Lorg/hibernate/EntityMode;)V"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod("org/hibernate/engine/PersistenceContext", addCollectionName, "(Lorg/hibernate/collection/PersistentCollection;)Lorg/hibernate/engine/CollectionEntry;"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(sessionImplClassName, autoFlushName, "(Ljava/util/Set;)Z"), //$NON-NLS-1$
				new InterceptionMethod("org/hibernate/engine/TwoPhaseLoad", initializeEntityName, "(Ljava/lang/Object;ZLorg/hibernate/engine/SessionImplementor;Lorg/hibernate/event/PreLoadEvent;Lorg/hibernate/event/PostLoadEvent;)V"),
				new InterceptionMethod("org/hibernate/loader/entity/AbstractEntityLoader", loadName, "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;"),
				new InterceptionMethod("org/hibernate/loader/entity/AbstractEntityLoader", loadName, "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;"),
				new InterceptionMethod("org/hibernate/loader/entity/EntityLoader", loadName, "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;"),
				//collections
				new InterceptionMethod("org/hibernate/collection/PersistentSet", "add", "(Ljava/lang/Object;)Z"),
				new InterceptionMethod("org/hibernate/collection/PersistentSet", "addAll", "(Ljava/util/Collection;)Z"),
				new InterceptionMethod("org/hibernate/collection/PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
				new InterceptionMethod("org/hibernate/collection/PersistentMap", "putAll", "(Ljava/util/Map;)Z"),
				new InterceptionMethod("org/hibernate/collection/PersistentList", "add", "(Ljava/lang/Object;)Z"),
				new InterceptionMethod("org/hibernate/collection/PersistentList", "add", "(ILjava/lang/Object;)V"),
				new InterceptionMethod("org/hibernate/collection/PersistentList", "addAll", "(Ljava/util/Collection;)Z"),
				new InterceptionMethod("org/hibernate/collection/PersistentList", "addAll", "(ILjava/util/Collection;)Z"),
				new InterceptionMethod("org/hibernate/collection/PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;"),
				new InterceptionMethod("org/hibernate/collection/PersistentBag", "add", "(Ljava/lang/Object;)Z"),
				new InterceptionMethod("org/hibernate/collection/PersistentBag", "add", "(ILjava/lang/Object;)V"),
				new InterceptionMethod("org/hibernate/collection/PersistentBag", "addAll", "(Ljava/util/Collection;)Z"),
				new InterceptionMethod("org/hibernate/collection/PersistentBag", "addAll", "(ILjava/util/Collection;)Z"),
				new InterceptionMethod("org/hibernate/collection/PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;"),
				new InterceptionMethod("org/hibernate/collection/PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z"),
				new InterceptionMethod("org/hibernate/collection/PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V"),
				new InterceptionMethod("org/hibernate/collection/PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z"),
				new InterceptionMethod("org/hibernate/collection/PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z"),
				new InterceptionMethod("org/hibernate/collection/PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;"),
				//query classes
				new InterceptionMethod(queryImplClassName, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(queryImplClassName, "list", "()Ljava/util/List;"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(queryImplClassName, "iterate", "()Ljava/util/Iterator;"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(queryImplClassName, "executeUpdate", "()I"), new InterceptionMethod(criteriaImplClassName, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(criteriaImplClassName, "list", "()Ljava/util/List;"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(sqlQueryImplClassName, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(sqlQueryImplClassName, "list", "()Ljava/util/List;"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(sqlQueryImplClassName, "iterate", "()Ljava/util/Iterator;"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(sqlQueryImplClassName, "executeUpdate", "()I"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(collectionFilterImplClassName, "list", "()Ljava/util/List;"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(collectionFilterImplClassName, "iterate", "()Ljava/util/Iterator;"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(sessionImplClassName, findName, "(Ljava/lang/String;)Ljava/util/List;"), //$NON-NLS-1$
				new InterceptionMethod(sessionImplClassName, findName, "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/List;"), //$NON-NLS-1$
				new InterceptionMethod(sessionImplClassName, findName, "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/List;"), new InterceptionMethod(sessionImplClassName, iterateName, //$NON-NLS-1$ //$NON-NLS-2$
						"(Ljava/lang/String;)Ljava/util/Iterator;"), //$NON-NLS-1$
				new InterceptionMethod(sessionImplClassName, iterateName, "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Iterator;"), //$NON-NLS-1$
				new InterceptionMethod(sessionImplClassName, iterateName, "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Iterator;"), //$NON-NLS-1$ //$NON-NLS-2$
				new InterceptionMethod(sessionImplClassName, filterName, "(Ljava/lang/Object;Ljava/lang/String;)Ljava/util/Collection;"), //$NON-NLS-1$
				new InterceptionMethod(sessionImplClassName, filterName, "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Collection;"), //$NON-NLS-1$
				new InterceptionMethod(sessionImplClassName, filterName, "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Collection;"), //$NON-NLS-1$ //$NON-NLS-2$
		};
	}

}
