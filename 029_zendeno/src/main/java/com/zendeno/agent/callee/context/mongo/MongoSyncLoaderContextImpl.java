/*
 * Resolves reflective handles on MongoDB sync and legacy driver classes once, at class load:
 * iterables, collections, messages, commands and cursors. It exposes them through
 * MongoCommandResolver getters that read those members from the objects passed in. Several lookups
 * try a newer internal class name first and fall back to a legacy one, so only handles that exist
 * on the loaded driver end up non-null. The handle-based getters check their handle, swallow any
 * reflective failure and return null rather than a placeholder. Namespace objects are turned into
 * names by MongoCommonContext.
 */
package com.zendeno.agent.callee.context.mongo;

import com.zendeno.agent.probe.mongo.MongoCommandResolver;
import com.zendeno.agent.probe.proxy.ProbeClass;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MongoSyncLoaderContextImpl implements MongoCommandResolver {

    /**
     * Created before the static block runs. This is harmless because the getters read the handles
     * only when called.
     */
    public static final MongoSyncLoaderContextImpl INSTANCE = new MongoSyncLoaderContextImpl();

    private static final Field mapReduceFilterField;
    private static final Field mapReduceNamespaceField;
    private static final Field distinctFilterField;
    private static final Field distinctFieldNameField;
    private static final Field distinctOperationsField;
    private static final Field distinctNamespaceField;
    private static final Field syncOperationsField;
    private static final Class<?> collectionClass;
    private static final Method getNamespaceMethod;
    private static final Method legacyNameMethod;
    private static final Method opCodeMethod;
    private static final Method queryMethod;
    private static final Method opCodeValueMethod;
    private static final Method mapReduceQueryMethod;
    private static final Field groupKeysField;
    private static final Field cursorNamespaceField;

    static {
        // Locals are used so each static final field is assigned once after its try, as definite
        // assignment requires.
        Field foundMapReduceFilterField = null;
        Field foundMapReduceNamespaceField = null;
        try {
            Class<?> mapReduceIterableImplClass;
            // Tries the newer package first and the legacy name only if that class can't be
            // loaded. A failure on the legacy name skips both field lookups.
            try {
                mapReduceIterableImplClass = Class.forName("com.mongodb.client.internal.MapReduceIterableImpl");
            } catch (Throwable e) {
                mapReduceIterableImplClass = Class.forName("com.mongodb.MapReduceIterableImpl");
            }
            foundMapReduceFilterField = ReflectionHelper.findField(
                    mapReduceIterableImplClass,
                    "filter"
            ).field;
            foundMapReduceNamespaceField = ReflectionHelper.findField(
                    mapReduceIterableImplClass,
                    "namespace"
            ).field;
        } catch (Throwable e) {
            // ignored
        }
        mapReduceFilterField = foundMapReduceFilterField;
        mapReduceNamespaceField = foundMapReduceNamespaceField;

        Field foundDistinctFilterField = null;
        Field foundDistinctFieldNameField = null;
        Field foundDistinctOperationsField = null;
        Field foundDistinctNamespaceField = null;
        try {
            Class<?> distinctIterableImplClass;
            // The newer DistinctIterableImpl is read through "operations" and the legacy one
            // through "namespace". At most one of these two handles is set, and
            // getDistinctNamespace picks its path by which one is non-null.
            try {
                distinctIterableImplClass = Class.forName("com.mongodb.client.internal.DistinctIterableImpl");
                foundDistinctOperationsField = ReflectionHelper.findField(
                        distinctIterableImplClass,
                        "operations"
                ).field;
            } catch (Throwable e) {
                distinctIterableImplClass = Class.forName("com.mongodb.DistinctIterableImpl");
                foundDistinctNamespaceField = ReflectionHelper.findField(
                        distinctIterableImplClass,
                        "namespace"
                ).field;
            }
            // filter and fieldName are looked up on whichever class loaded, using the same member
            // names in both.
            foundDistinctFilterField = ReflectionHelper.findField(
                    distinctIterableImplClass,
                    "filter"
            ).field;
            foundDistinctFieldNameField = ReflectionHelper.findField(
                    distinctIterableImplClass,
                    "fieldName"
            ).field;
        } catch (Throwable e) {
            // ignored
        }
        distinctFilterField = foundDistinctFilterField;
        distinctFieldNameField = foundDistinctFieldNameField;
        distinctOperationsField = foundDistinctOperationsField;
        distinctNamespaceField = foundDistinctNamespaceField;

        Field foundSyncOperationsField = null;
        try {
            // getDistinctNamespace unwraps the distinct iterable's operations object through this
            // field when it exists.
            Class<?> syncOperationsClass = Class.forName("com.mongodb.internal.operation.SyncOperations");
            foundSyncOperationsField = ReflectionHelper.findField(
                    syncOperationsClass,
                    "operations"
            ).field;
        } catch (Throwable e) {
            // ignored
        }
        syncOperationsField = foundSyncOperationsField;

        Method foundGetNamespaceMethod = null;
        Class<?> getNamespaceClass = null;
        try {
            // collectionClass drives isCollection, and it stays set even if the getNamespace
            // lookup then fails.
            getNamespaceClass = Class.forName("com.mongodb.client.MongoCollection");
            foundGetNamespaceMethod = ReflectionHelper.findMethod(
                    getNamespaceClass,
                    "getNamespace",
                    new Class[0]
            ).method;
        } catch (Throwable e) {
            // ignored
        }
        collectionClass = getNamespaceClass;
        getNamespaceMethod = foundGetNamespaceMethod;

        Method foundLegacyNameMethod = null;
        try {
            // The legacy DBCollection exposes its name directly through getName, which
            // getCollectionName uses.
            Class<?> dbCollectionClass = Class.forName("com.mongodb.DBCollection");
            foundLegacyNameMethod = ReflectionHelper.findMethod(
                    dbCollectionClass,
                    "getName",
                    new Class[0]
            ).method;
        } catch (Throwable e) {
            // ignored
        }
        legacyNameMethod = foundLegacyNameMethod;

        Method foundOpCodeMethod = null;
        Method foundQueryMethod = null;
        Method foundOpCodeValueMethod = null;
        try {
            // The three message handles share one try, so a failed lookup leaves the later ones
            // null. For example, without OutMessage getQuery the OpCode getValue handle is never
            // found.
            Class<?> outMessageClass = Class.forName("com.mongodb.OutMessage");
            foundOpCodeMethod = ReflectionHelper.findMethodWithSupers(
                    outMessageClass,
                    "getOpCode",
                    new Class[0]
            ).method;
            foundQueryMethod = ReflectionHelper.findMethodWithSupers(
                    outMessageClass,
                    "getQuery",
                    new Class[0]
            ).method;
            Class<?> opCodeClass = Class.forName("com.mongodb.OutMessage$OpCode");
            foundOpCodeValueMethod = ReflectionHelper.findMethodWithSupers(
                    opCodeClass,
                    "getValue",
                    new Class[0]
            ).method;
        } catch (Throwable e) {
            // ignored
        }
        opCodeMethod = foundOpCodeMethod;
        queryMethod = foundQueryMethod;
        opCodeValueMethod = foundOpCodeValueMethod;

        Method foundMapReduceQueryMethod = null;
        try {
            Class<?> mapReduceCommand = Class.forName("com.mongodb.MapReduceCommand");
            foundMapReduceQueryMethod = ReflectionHelper.findMethodWithSupers(
                    mapReduceCommand,
                    "getQuery",
                    new Class[0]
            ).method;
        } catch (Throwable e) {
            // ignored
        }
        mapReduceQueryMethod = foundMapReduceQueryMethod;

        Field foundGroupKeysField = null;
        try {
            Class<?> groupCommand = Class.forName("com.mongodb.GroupCommand");
            foundGroupKeysField = ReflectionHelper.findField(
                    groupCommand,
                    "keys"
            ).field;
        } catch (Throwable e) {
            // ignored
        }
        groupKeysField = foundGroupKeysField;

        Field foundCursorNamespaceField = null;
        try {
            // Tries four cursor classes in order: CommandCursor, CommandBatchCursor, the internal
            // QueryBatchCursor, then the older operation-package QueryBatchCursor. The first one
            // that loads supplies the "namespace" field.
            Class<?> cursorClass;
            try {
                try {
                    cursorClass = Class.forName("com.mongodb.internal.operation.CommandCursor");
                } catch (Throwable e) {
                    try {
                        cursorClass = Class.forName("com.mongodb.internal.operation.CommandBatchCursor");
                    } catch (Throwable inner) {
                        cursorClass = Class.forName("com.mongodb.internal.operation.QueryBatchCursor");
                    }
                }
            } catch (Throwable e) {
                cursorClass = Class.forName("com.mongodb.operation.QueryBatchCursor");
            }
            foundCursorNamespaceField = ReflectionHelper.findField(cursorClass, "namespace").field;
        } catch (Throwable e) {
            // ignored
        }
        cursorNamespaceField = foundCursorNamespaceField;
    }

    @Override
    public boolean isCollection(Object source) {
        // False when the collection class wasn't loaded or source is null; otherwise this is an
        // isInstance test.
        return collectionClass != null
                && source != null
                && collectionClass.isInstance(source);
    }

    @Override
    public ProbeClass getCallbackProbeClass() {
        // The sync resolver supplies no callback probe class.
        return null;
    }

    @Override
    public String getCursorNamespace(Object query) {
        // Null for a missing handle, a null namespace or a failed read; otherwise
        // MongoCommonContext converts the namespace.
        if (cursorNamespaceField != null) {
            try {
                Object namespace = cursorNamespaceField.get(query);
                if (namespace == null) {
                    return null;
                }
                return MongoCommonContext.getNamespaceName(namespace);
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public Object getGroupKeys(Object query) {
        if (groupKeysField != null) {
            try {
                return groupKeysField.get(query);
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public String getDistinctNamespace(Object query) {
        try {
            // The operations path wins whenever its handle exists, and the namespace field is
            // tried only when operations was never resolved. The operations value is unwrapped
            // through SyncOperations if that handle exists, then passed to
            // MongoCommonContext.getOperationsNamespace. A null at either step returns null.
            if (distinctOperationsField != null) {
                Object operation = distinctOperationsField.get(query);
                if (operation != null) {
                    if (syncOperationsField != null) {
                        operation = syncOperationsField.get(operation);
                    }
                    if (operation != null) {
                        return MongoCommonContext.getOperationsNamespace(operation);
                    }
                }
                return null;
            } else if (distinctNamespaceField != null) {
                Object namespace = distinctNamespaceField.get(query);
                if (namespace == null) {
                    return null;
                }
                return getNamespaceName(namespace);
            } else {
                return null;
            }
        } catch (Throwable ignored) {
            // ignored
        }
        return null;
    }

    @Override
    public Object getDistinctFilter(Object query) {
        if (distinctFilterField != null) {
            try {
                return distinctFilterField.get(query);
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public String getDistinctFieldName(Object query) {
        if (distinctFieldNameField != null) {
            try {
                // The value is cast to String; a missing handle or a failed read gives null.
                return (String) distinctFieldNameField.get(query);
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public String getCollectionName(Object query) {
        // Calls DBCollection.getName and converts the result with toString; a missing handle, a
        // null name or a failure gives null.
        if (legacyNameMethod != null) {
            try {
                Object name = legacyNameMethod.invoke(query, ReflectionHelper.NO_ARGS);
                if (name == null) {
                    return null;
                }
                return name.toString();
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public Integer getOpCodeValue(Object query) {
        // Invokes getValue on the argument itself, so the caller must pass the OpCode object
        // returned by getOpCode, not the message.
        if (opCodeValueMethod != null) {
            try {
                return (Integer) opCodeValueMethod.invoke(query, ReflectionHelper.NO_ARGS);
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public Object getOpCode(Object query) {
        // getOpCode and getQuery are invoked on an OutMessage; a missing handle or any failure
        // gives null.
        if (opCodeMethod != null) {
            try {
                return opCodeMethod.invoke(query, ReflectionHelper.NO_ARGS);
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public Object getQuery(Object query) {
        if (queryMethod != null) {
            try {
                return queryMethod.invoke(query, ReflectionHelper.NO_ARGS);
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public Object getMapReduceQuery(Object query) {
        // Reads the query of a legacy MapReduceCommand; null when the handle is missing or the
        // call fails.
        if (mapReduceQueryMethod != null) {
            try {
                return mapReduceQueryMethod.invoke(query, ReflectionHelper.NO_ARGS);
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public Object getMapReduceFilter(Object query) {
        if (mapReduceFilterField != null) {
            try {
                return mapReduceFilterField.get(query);
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public String getMapReduceNamespace(Object query) {
        // Reads the iterable's namespace field and converts it through getNamespaceName. A missing
        // handle, a null namespace or a failure gives null.
        if (mapReduceNamespaceField != null) {
            try {
                Object namespace = mapReduceNamespaceField.get(query);
                if (namespace == null) {
                    return null;
                }
                return getNamespaceName(namespace);
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return null;
    }

    @Override
    public String getCollectionNamespace(Object query) {
        // Calls getNamespace on a MongoCollection and follows the same null rules as the other
        // namespace getters.
        if (getNamespaceMethod != null) {
            try {
                Object namespace = getNamespaceMethod.invoke(query, ReflectionHelper.NO_ARGS);
                if (namespace == null) {
                    return null;
                }
                return getNamespaceName(namespace);
            } catch (Throwable ignored) {
                // pass
            }
        }
        return null;
    }

    @Override
    public String getNamespaceName(Object namespace) {
        // Shared with the async resolver through MongoCommonContext.
        return MongoCommonContext.getNamespaceName(namespace);
    }

    @Override
    public String getOperationName(Object operation) {
        return MongoCommonContext.getOperationName(operation);
    }

    @Override
    public Object getOperationQuery(Object operation) {
        return MongoCommonContext.getOperationQuery(operation);
    }
}
