/*
 * Intercepts OpenJPA query, flush, row-writing, batching and proxy-collection methods and feeds
 * them into one OpenJpaTracker held in a static field, so every enter, exit and exception-exit
 * call works on the same shared state. interceptionEnter dispatches on the method name, or on the
 * FieldMapping class name. From there it starts queries, flushes and modifications, maps objects
 * to the current ProbeRecord in tracker.records, and tracks rows. interceptionExit and
 * interceptionExceptionExit then end or abort what enter began. OpenJPA methods are called by
 * reflection through Method handles that are looked up on first use with the target object's class
 * loader and cached in volatile fields.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.structures.ProbeRecord;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class OpenJpaInterceptor extends BaseProbe {

  private static final String EXECUTE_METHOD = "execute";
  private static final String FLUSH_METHOD = "flush";
  private static final String INITIALIZE_METHOD = "initialize";
  private static final String EXECUTE_UPDATE_METHOD = "executeUpdate";
  private static final String CLONE_METHOD = "clone";
  private static final String GET_ALL_ROWS_METHOD = "getAllRows";
  private static final String AFTER_ADD_METHOD = "afterAdd";
  private static final String PRE_FLUSH_PC_METHOD = "preFlushPC";
  private static final String FIELD_MAPPING_CLASS = "org/apache/openjpa/jdbc/meta/FieldMapping";
  private static final String ADD_BATCH_METHOD = "addBatch";
  private static final String EXECUTE_BATCH_METHOD = "executeBatch";
  private static final String FIND_METHOD = "find";
  private static final String AFTER_PUT_METHOD = "afterPut";

  /**
   * Filled on first use by the init methods and read without locks; volatile makes a handle stored
   * by one thread visible to the others, and a failed lookup leaves the field null so the next
   * call retries.
   */
  private volatile Method languageMethod;
  private volatile Method managedInstanceMethod;
  private volatile Method actionMethod;
  private volatile Method primaryKeyMethod;
  private volatile Method associationTypeMethod;

  private static final int KIND_NONE = 0;
  private static final int KIND_SQL = 1;
  private static final int KIND_CRITERIA = 2;

  /**
   * Static, so all instances of this interceptor share one tracker.
   */
  private static OpenJpaTracker tracker = OpenJpaTracker.getInstance();

  public void interceptionEnter(InterceptorContext context, Object thiz, Class cls, String className, String methodName, String methodSignature, Object[] aThis) throws Throwable {
    if (!context.isRecording()) {
      return;
    }
    // A query is opened only when none is pending on this thread, so an inner execute or find
    // during an outer one keeps the outer query info.
    if (EXECUTE_METHOD.equals(methodName)) {
      OpenJpaTracker.ThreadState state = tracker.getThreadState();
      if (state.query == null) {
        state.active = false;
        state.query = new OpenJpaTracker.QueryInfo(thiz.toString(), resolveQueryKind(thiz), null);
      }
    } else if (methodName.startsWith(FIND_METHOD)) {
      OpenJpaTracker.ThreadState state = tracker.getThreadState();
      if (state.query == null) {
        state.active = false;
        // The first find argument is the entity Class, whose name becomes the query text under a
        // fixed kind code.
        Class clazz = (Class)aThis[0];
        state.query = new OpenJpaTracker.QueryInfo(clazz.getName(), 4, null);
      }
    } else if (FLUSH_METHOD.equals(methodName)) {
      tracker.beginFlush();
    } else if (AFTER_ADD_METHOD.equals(methodName)) {
      // The Object argument at aThis[1] is mapped to the current record.
      ProbeRecord record = tracker.currentRecord();
      tracker.records.put(aThis[1], record);
    } else if (AFTER_PUT_METHOD.equals(methodName)) {
      // For a proxy map the third argument is always mapped, and the second as well unless it is a
      // String or Number.
      ProbeRecord record = tracker.currentRecord();
      tracker.records.put(aThis[2], record);
      if(!(aThis[1] instanceof String || aThis[1] instanceof Number)) {
          tracker.records.put(aThis[1], record);
      }
    } else if (INITIALIZE_METHOD.equals(methodName)) {
      // The first record seen for an instance wins; later initialize calls leave it unchanged.
      if (tracker.records.get(aThis[0]) == null) {
        ProbeRecord record = tracker.currentRecord();
        tracker.records.put(aThis[0], record);
      }
    } else if (PRE_FLUSH_PC_METHOD.equals(methodName)) {
      // The object argument of preFlushPC is passed to the tracker as the modified value.
      tracker.recordModification(aThis[1]);
    } else if (ADD_BATCH_METHOD.equals(methodName)) {
      // The row (second argument) is tracked as a batched row and then registered with its
      // statement (first argument).
      recordRow(aThis[1], true);
      tracker.recordBatch(aThis[0], aThis[1]);
    } else if (EXECUTE_BATCH_METHOD.equals(methodName)) {
      // Before the batch executes, the pending batch is flushed with the statement argument.
      OpenJpaTracker.BatchContext bc = tracker.getBatch();
      tracker.flushBatch(bc, aThis[0], false);
    } else if (FIELD_MAPPING_CLASS.equals(className)) {
      // Reached for FieldMapping insert, update and delete, whose names match none of the checks
      // above; if the lookup failed, invoking the null Method throws and the catch hands the error
      // to AnnotationHandler.
      initAssociationTypeMethod(thiz);
      try {
        int kind = ((Integer)associationTypeMethod.invoke(thiz, null)).intValue();
        // A nonzero association type leads to the owning managed instance through the state
        // manager argument, and a modification is recorded only if that instance already has a
        // record.
        if (kind != 0) {
          Object obj = resolveManagedInstance(aThis[0]);
          if (obj != null) {
            ProbeRecord record = (ProbeRecord)tracker.records.get(obj);
            if (record != null) {
              tracker.recordModification(new OpenJpaTracker.ModificationEvent(record, thiz.toString()));
            }
          }
        }
      } catch (Throwable t) {
        AnnotationHandler.handleThrowable(t);
      }
    } else if (EXECUTE_UPDATE_METHOD.equals(methodName)) {
      // The row is the third argument; it is tracked directly rather than batched.
      recordRow(aThis[2], false);
    }
  }

  /**
   * A row with a primary key is attributed to the managed instance resolved from that key, and is
   * skipped if none resolves; a row without one is tracked itself. Batched calls pass the row and
   * false as the last flag, direct calls pass null and true. Errors from getPrimaryKey propagate
   * to the caller.
   */
  private void recordRow(Object /* Row */row, final boolean batch) throws InvocationTargetException, IllegalAccessException {
    initRowMethods(row);
    final Object pk = primaryKeyMethod.invoke(row, null);
    if (pk != null) {
      Object managedInstance = resolveManagedInstance(pk);
      if (managedInstance != null) {
        tracker.trackRow(batch ? row : null,
                managedInstance, resolveActionCode(row, false), !batch);
      }
    } else {
      tracker.trackRow(batch ? row : null, row,
              resolveActionCode(row, true), !batch);
    }
  }

  /**
   * Returns null when the getManagedInstance lookup or call fails, including when the handle was
   * never found.
   */
  private Object resolveManagedInstance(Object obj) {
    initManagedInstanceMethod(obj);
    try {
      return managedInstanceMethod.invoke(obj, null);
    } catch (Throwable t) {
      AnnotationHandler.handleThrowable(t);
    }
    return null;
  }

  public void interceptionExit(InterceptorContext context, Object obj, Class cls, String className,
                               String methodName, String methodDescription, Object returnValue) {
    // startsWith also catches findAll.
    if (EXECUTE_METHOD.equals(methodName) || methodName.startsWith(FIND_METHOD)) {
      tracker.endQuery();
    } else if (FLUSH_METHOD.equals(methodName)) {
      tracker.endFlush();
    } else if (EXECUTE_UPDATE_METHOD.equals(methodName)) {
      tracker.endExecuteUpdate();
    } else if (PRE_FLUSH_PC_METHOD.equals(methodName)) {
      tracker.endModification();
    } else if (FIELD_MAPPING_CLASS.equals(className)) {
      tracker.endModification();
    } else if (CLONE_METHOD.equals(methodName) || GET_ALL_ROWS_METHOD.equals(methodName)) {
      // The returned clone or row inherits the record taken from the tracker, so later lookups by
      // that object find it.
      ProbeRecord record = tracker.takeRecord();
      if (record != null) {
        tracker.records.put(returnValue, record);
      }
    } else if (methodName.equals(EXECUTE_BATCH_METHOD)) {
      // The batch is ended against the context before its finish call, on both normal and
      // exceptional exit.
      OpenJpaTracker.BatchContext bc = tracker.getBatch();
      tracker.endBatch(bc, context);
      bc.finish(false, false);
    }
  }

  public void interceptionExceptionExit(InterceptorContext context, Object thiz, Class cls, String className,
                                        String methodName, String methodDescription, Throwable t) {
    // Queries and executeUpdate are aborted rather than ended; clone and getAllRows map nothing
    // when they throw.
    if (EXECUTE_METHOD.equals(methodName) || methodName.startsWith(FIND_METHOD)) {
      tracker.abortQuery();
    } else if (FLUSH_METHOD.equals(methodName)) {
      tracker.endFlush();
    } else if (PRE_FLUSH_PC_METHOD.equals(methodName)) {
      tracker.endModification();
    } else if (FIELD_MAPPING_CLASS.equals(className)) {
      // insert, update and delete
      tracker.endModification();
    } else if (EXECUTE_UPDATE_METHOD.equals(methodName)) {
      tracker.abortExecuteUpdate();
    } else if (methodName.equals(EXECUTE_BATCH_METHOD)) {
      OpenJpaTracker.BatchContext bc = tracker.getBatch();
      tracker.endBatch(bc, context);
      bc.finish(false, false);
    }
  }

  /**
   * Maps the row's getAction value to a tracker code; e.g. action 1 with managedInstance false
   * gives 6, and any other value, including 0 after a failed call, gives 7, or 9 when
   * managedInstance is true. recordRow passes true only for rows without a primary key.
   */
  private int resolveActionCode(Object /*Row*/ row,
                                boolean managedInstance) {
    int action = 0;
    try {
      action = ((Integer)actionMethod.invoke(row, null)).intValue();
    } catch (Throwable t) {
      AnnotationHandler.handleThrowable(t);
    }

    switch (action) {
    case 1:
      return managedInstance ? 9 : 6;
    case 2:
      return managedInstance ? 8 : 5;
    }
    return managedInstance ? 9 : 7;
  }

  /**
   * Only the exact language string openjpa.SQL gives KIND_SQL, and any language containing
   * criteria gives KIND_CRITERIA; a non-string result or any failure leaves KIND_NONE.
   */
  private int resolveQueryKind(Object /*QueryImpl*/ queryImpl) {
    int kind = KIND_NONE;
    try {
      initLanguageMethod(queryImpl);
      Object lang = languageMethod.invoke(queryImpl, null);
      if (lang instanceof String) {
        String language = (String)lang;
        if (language.equals("openjpa.SQL")) {
          kind = KIND_SQL;
        }
        else if (language.contains("criteria")) {
          kind = KIND_CRITERIA;
        }
      }
    } catch (Throwable t) {
      AnnotationHandler.handleThrowable(t);
    }

    return kind;
  }

  /**
   * Loads QueryImpl through the query object's own class loader inside doPrivileged, so the lookup
   * uses this code's permissions and the application's copy of the class; concurrent first calls
   * may each do the lookup, and the last assignment stays.
   */
  private void initLanguageMethod(final Object queryImpl) {
    if (languageMethod == null) {
      try {
        AccessController.doPrivileged(new PrivilegedExceptionAction()
        {
          public Object run() throws Exception {
            try {
              final Class clazz = Class.forName("org.apache.openjpa.persistence.QueryImpl", true, queryImpl.getClass().getClassLoader());
              languageMethod = clazz.getMethod("getLanguage", null);
            } catch (Throwable t) {
              AnnotationHandler.handleThrowable(t);
            }

            return null;
          }
        });
      } catch (PrivilegedActionException t) {
        AnnotationHandler.handleThrowable(t);
      }
    }
  }

  /**
   * Same lazy pattern, resolving getManagedInstance on OpenJPAStateManager through the state
   * manager's class loader.
   */
  private void initManagedInstanceMethod(final Object stateManager) {
    if (managedInstanceMethod == null) {
      try {
        AccessController.doPrivileged(new PrivilegedExceptionAction()
        {
          public Object run() throws Exception {
            try {
              final Class clazz = Class.forName("org.apache.openjpa.kernel.OpenJPAStateManager", true, stateManager.getClass().getClassLoader());
              managedInstanceMethod = clazz.getMethod("getManagedInstance", null);
            } catch (Throwable t) {
              AnnotationHandler.handleThrowable(t);
            }

            return null;
          }
        });
      } catch (PrivilegedActionException t) {
        AnnotationHandler.handleThrowable(t);
      }
    }
  }

    /**
     * Looks up FieldMetaData.getAssociationType() with the class loader of the given FieldMapping.
     * @param fieldMapping
     */
    public void initAssociationTypeMethod(final Object fieldMapping) {
        // The field stays null after a failed lookup, so each later call tries again.
        if (associationTypeMethod == null) {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {

                    public Object run() throws Exception {
                        try {
                            Class fieldMetaDataClazz = Class.forName("org.apache.openjpa.meta.FieldMetaData", true,
                                    fieldMapping.getClass().getClassLoader());
                            associationTypeMethod = fieldMetaDataClazz.getMethod("getAssociationType", null);

                        } catch (Throwable t) {
                            AnnotationHandler.handleThrowable(t);
                        }

                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                AnnotationHandler.handleThrowable(e);
            }
        }
    }

  private void initRowMethods(final Object row) {
    // Looks up getPrimaryKey and getAction on Row in one block, keyed on actionMethod being null.
    if (actionMethod == null) {
      try {
        AccessController.doPrivileged(new PrivilegedExceptionAction()
        {
          public Object run() throws Exception {
            try {
              final Class clazz = Class.forName("org.apache.openjpa.jdbc.sql.Row", true, row.getClass().getClassLoader());
              primaryKeyMethod = clazz.getMethod("getPrimaryKey", null);
              actionMethod = clazz.getMethod("getAction", null);
            } catch (Throwable t) {
              AnnotationHandler.handleThrowable(t);
            }

            return null;
          }
        });
      } catch (PrivilegedActionException t) {
        AnnotationHandler.handleThrowable(t);
      }
    }
  }

  public InterceptionMethod[] getInterceptionMethods() {
    // Class names use slash form with JVM descriptors; the handlers tell the three FieldMapping
    // entries apart only by class name, and the find and findAll entries all reach the
    // startsWith(find) branches.
    return new InterceptionMethod[]{
            new InterceptionMethod("org/apache/openjpa/persistence/QueryImpl", EXECUTE_METHOD, "()Ljava/lang/Object;"),
            new InterceptionMethod("org/apache/openjpa/kernel/BrokerImpl", FLUSH_METHOD, "(I)V"),
            new InterceptionMethod("org/apache/openjpa/kernel/StateManagerImpl", INITIALIZE_METHOD, "(Lorg/apache/openjpa/enhance/PersistenceCapable;Lorg/apache/openjpa/kernel/PCState;)V"),
            new InterceptionMethod("org/apache/openjpa/jdbc/kernel/PreparedStatementManagerImpl", EXECUTE_UPDATE_METHOD, "(Ljava/sql/PreparedStatement;Ljava/lang/String;Lorg/apache/openjpa/jdbc/sql/RowImpl;)I"),
            new InterceptionMethod("org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl", ADD_BATCH_METHOD, "(Ljava/sql/PreparedStatement;Lorg/apache/openjpa/jdbc/sql/RowImpl;I)V"),
            new InterceptionMethod("org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl", EXECUTE_BATCH_METHOD, "(Ljava/sql/PreparedStatement;)[I"),

            new InterceptionMethod(FIELD_MAPPING_CLASS, "insert", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V"),
            new InterceptionMethod(FIELD_MAPPING_CLASS, "update", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V"),
            new InterceptionMethod(FIELD_MAPPING_CLASS, "delete", "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V"),

            new InterceptionMethod("org/apache/openjpa/jdbc/sql/RowImpl", CLONE_METHOD, "()Ljava/lang/Object;"),
            new InterceptionMethod("org/apache/openjpa/jdbc/sql/RowManagerImpl", GET_ALL_ROWS_METHOD, "(Lorg/apache/openjpa/jdbc/schema/Table;I)Lorg/apache/openjpa/jdbc/sql/Row;"),

            new InterceptionMethod("org/apache/openjpa/util/ProxyCollections", AFTER_ADD_METHOD, "(Lorg/apache/openjpa/util/ProxyCollection;Ljava/lang/Object;Z)Z"),
            new InterceptionMethod("org/apache/openjpa/util/ProxyMaps", AFTER_PUT_METHOD, "(Lorg/apache/openjpa/util/ProxyMap;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;"),
            new InterceptionMethod("org/apache/openjpa/kernel/SingleFieldManager", PRE_FLUSH_PC_METHOD, "(Lorg/apache/openjpa/meta/ValueMetaData;Ljava/lang/Object;ZLorg/apache/openjpa/kernel/OpCallbacks;)V"),
            new InterceptionMethod("org/apache/openjpa/persistence/EntityManagerImpl", FIND_METHOD, "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;"),
            new InterceptionMethod("org/apache/openjpa/persistence/EntityManagerImpl", FIND_METHOD, "(Ljava/lang/Class;Ljava/lang/Object;Ljavax/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;"),
            new InterceptionMethod("org/apache/openjpa/persistence/EntityManagerImpl", FIND_METHOD + "All", "(Ljava/lang/Class;[Ljava/lang/Object;)[Ljava/lang/Object;"),
            new InterceptionMethod("org/apache/openjpa/persistence/EntityManagerImpl", FIND_METHOD + "All", "(Ljava/lang/Class;Ljava/util/Collection;)Ljava/util/Collection;")
    };
  }
}
