/*
 * Resolves reflective handles to members of MongoDB async and 4.x driver internals once, at class
 * load: operation classes, bulk write requests, the namespace type and the async callback
 * interface. It exposes them through the MongoOperationResolver getters, each of which takes a
 * driver object and applies the matching handle. Failures and missing handles become a fixed
 * fallback: "<unknown>" for collection names, an empty string for filters and pipelines, and null
 * for raw commands and field names. Namespace getters first read a namespace object and then call
 * the getCollectionName handle on it, so two lookups must both have succeeded. All handles are
 * static final and written only in the static block, so every getter reads the same shared state.
 */
package com.zendeno.agent.callee.context.mongo;

import com.zendeno.agent.probe.mongo.MongoOperationResolver;
import com.zendeno.agent.probe.proxy.ProbeClass;
import com.zendeno.agent.probe.proxy.ProbeClassBuilder;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

public class Mongo4AsyncLoaderContextImpl implements MongoOperationResolver {

    /**
     * Shared instance. It is created before the static block runs because static initializers run
     * in source order. This is harmless because the getters read the handles only when called,
     * after class initialization has finished.
     */
    public static final Mongo4AsyncLoaderContextImpl INSTANCE = new Mongo4AsyncLoaderContextImpl();

    /**
     * Fallback name from both collectionName overloads and from namespaceName when a handle is
     * missing, the namespace object is null or any reflective step throws.
     */
    private static final String UNKNOWN_TEXT = "<unknown>";

    /**
     * Handles for the 4.x operation classes. Each stays null when its driver class or member can't
     * be resolved, and every getter below tests for null before use.
     */
    private static final Method namespaceMethod;
    private static final Method writeRequestsMethod;
    private static final Method writeTypeMethod;
    private static final Method updateFilterMethod;
    private static final Method deleteFilterMethod;
    private static final Method collectionNameMethod;
    private static final Field createIndexNamespaceField;
    private static final Method findAndModifyNamespaceMethod;
    private static final Method findAndReplaceFilterMethod;
    private static final Method findAndDeleteFilterMethod;
    private static final Method findAndUpdateFilterMethod;
    private static final Class<?> findAndReplaceClass;
    private static final Class<?> findAndDeleteClass;
    private static final Class<?> findAndUpdateClass;

    /**
     * Read-side handles. Some point at a getter method and others at a "namespace" field,
     * depending on the operation class, which is why collectionName has both a Method overload and
     * a Field overload.
     */
    private static final Method findFilterMethod;
    private static final Method findNamespaceMethod;
    private static final Method countFilterMethod;
    private static final Field countNamespaceField;
    private static final Method countDocumentsFilterMethod;
    private static final Field countDocumentsNamespaceField;
    private static final Field estimatedCountNamespaceField;
    private static final Method mapReduceInlineFilterMethod;
    private static final Method mapReduceInlineNamespaceMethod;
    private static final Method mapReduceCollectionFilterMethod;
    private static final Method mapReduceCollectionNamespaceMethod;
    private static final Method aggregatePipelineMethod;
    private static final Method aggregateNamespaceMethod;
    private static final Method aggregateToCollectionPipelineMethod;
    private static final Field aggregateToCollectionNamespaceField;
    private static final Method distinctFilterMethod;
    private static final Field distinctNamespaceField;
    private static final Field distinctFieldNameField;
    private static final Field commandCreatorField;
    private static final Field commandField;
    private static final Method commandCreateMethod;
    private static final Field writeCommandField;
    private static final Field renameOriginalNamespaceField;
    private static final Field dropCollectionNamespaceField;
    private static final Field dropIndexNamespaceField;

    /**
     * Async collection class, callback probe class and async getNamespace method; these stay null
     * when the async driver classes can't be loaded.
     */
    private static final Class<?> asyncCollectionClass;
    private static final ProbeClass callbackProbeClass;
    private static final Method asyncGetNamespaceMethod;

    static {
        // Results go into locals first because a static final field must be definitely assigned
        // exactly once, and the compiler can't prove that for an assignment inside a try whose
        // catch swallows the error.
        Method foundAsyncGetNamespaceMethod = null;
        Class<?> foundAsyncCollectionClass = null;
        try {
            // The class lookup and the method lookup share one try, so the method handle can only
            // be set if the class was found.
            foundAsyncCollectionClass = Class.forName("com.mongodb.internal.async.client.AsyncMongoCollection");
            foundAsyncGetNamespaceMethod = ReflectionHelper.findMethod(foundAsyncCollectionClass, "getNamespace", new Class[0]).method;
        } catch (Throwable ignored) {
            // pass
        }
        asyncGetNamespaceMethod = foundAsyncGetNamespaceMethod;
        asyncCollectionClass = foundAsyncCollectionClass;

        Method foundNamespaceMethod = null;
        Method foundWriteRequestsMethod = null;
        Method foundWriteTypeMethod = null;
        Method foundUpdateFilterMethod = null;
        Method foundDeleteFilterMethod = null;
        Method foundCollectionNameMethod = null;
        Field foundCreateIndexNamespaceField = null;
        Method foundFindAndModifyNamespaceMethod = null;
        Class<?> foundFindAndReplaceClass = null;
        Class<?> foundFindAndDeleteClass = null;
        Class<?> foundFindAndUpdateClass = null;
        Method foundFindAndReplaceFilterMethod = null;
        Method foundFindAndDeleteFilterMethod = null;
        Method foundFindAndUpdateFilterMethod = null;
        Method foundFindFilterMethod = null;
        Method foundFindNamespaceMethod = null;
        Method foundCountFilterMethod = null;
        Field foundCountNamespaceField = null;
        Method foundCountDocumentsFilterMethod = null;
        Field foundCountDocumentsNamespaceField = null;
        Field foundEstimatedCountNamespaceField = null;
        Method foundMapReduceInlineFilterMethod = null;
        Method foundMapReduceInlineNamespaceMethod = null;
        Method foundMapReduceCollectionFilterMethod = null;
        Method foundMapReduceCollectionNamespaceMethod = null;
        Method foundAggregatePipelineMethod = null;
        Method foundAggregateNamespaceMethod = null;
        Method foundAggregateToCollectionPipelineMethod = null;
        Field foundAggregateToCollectionNamespaceField = null;
        Method foundDistinctFilterMethod = null;
        Field foundDistinctNamespaceField = null;
        Field foundDistinctFieldNameField = null;
        Field foundCommandCreatorField = null;
        Method foundCommandCreateMethod = null;
        Field foundCommandField = null;
        Field foundWriteCommandField = null;
        Field foundDropIndexNamespaceField = null;
        Field foundRenameOriginalNamespaceField = null;
        Field foundDropCollectionNamespaceField = null;

        // Each group below has its own try, so one missing driver class doesn't block the others.
        // Within a group, a handle set before a failing lookup keeps its value: getNamespace may
        // be resolved while getWriteRequests stays null.
        try {
            Class<?> mixedBulkClass = Class.forName("com.mongodb.internal.operation.MixedBulkWriteOperation");
            foundNamespaceMethod = ReflectionHelper.findMethodWithSupers(
                    mixedBulkClass,
                    "getNamespace",
                    ReflectionHelper.NO_CLASSES
            ).method;
            foundWriteRequestsMethod = ReflectionHelper.findMethodWithSupers(
                    mixedBulkClass,
                    "getWriteRequests",
                    ReflectionHelper.NO_CLASSES
            ).method;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // getType is taken from the common WriteRequest type, so getWriteType uses one handle
            // on every request in the list whatever its concrete class.
            Class<?> writeRequestClass = Class.forName("com.mongodb.internal.bulk.WriteRequest");
            foundWriteTypeMethod = ReflectionHelper.findMethodWithSupers(
                    writeRequestClass,
                    "getType",
                    ReflectionHelper.NO_CLASSES
            ).method;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // Update and delete requests each get their own getFilter handle, looked up on their
            // own classes.
            Class<?> updateClass = Class.forName("com.mongodb.internal.bulk.UpdateRequest");
            foundUpdateFilterMethod = ReflectionHelper.findMethodWithSupers(
                    updateClass,
                    "getFilter",
                    ReflectionHelper.NO_CLASSES
            ).method;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            Class<?> deleteClass = Class.forName("com.mongodb.internal.bulk.DeleteRequest");
            foundDeleteFilterMethod = ReflectionHelper.findMethodWithSupers(
                    deleteClass,
                    "getFilter",
                    ReflectionHelper.NO_CLASSES
            ).method;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // Used by every namespace getter. Without it, collectionName returns "<unknown>" even
            // when the per-operation namespace handle is present.
            Class<?> namespaceClass = Class.forName("com.mongodb.MongoNamespace");
            foundCollectionNameMethod = ReflectionHelper.findMethodWithSupers(
                    namespaceClass,
                    "getCollectionName",
                    ReflectionHelper.NO_CLASSES
            ).method;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // CreateIndexesOperation is read through its "namespace" field rather than a getter
            // method.
            Class<?> createIndexOperationClass = Class.forName("com.mongodb.internal.operation.CreateIndexesOperation");
            foundCreateIndexNamespaceField = ReflectionHelper.findField(
                    createIndexOperationClass,
                    "namespace"
            ).field;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // Looked up on the shared find-and-modify base class, so one handle serves the
            // replace, delete and update variants in getFindAndModifyNamespace.
            Class<?> findAndModifyClass = Class.forName("com.mongodb.internal.operation.BaseFindAndModifyOperation");
            foundFindAndModifyNamespaceMethod = ReflectionHelper.findMethodWithSupers(
                    findAndModifyClass,
                    "getNamespace",
                    ReflectionHelper.NO_CLASSES
            ).method;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // The class is stored before the filter lookup, so getFindAndModifyOperationName can
            // still recognise a find-and-replace operation even if its getFilter can't be found.
            foundFindAndReplaceClass = Class.forName("com.mongodb.internal.operation.FindAndReplaceOperation");
            foundFindAndReplaceFilterMethod = ReflectionHelper.findMethodWithSupers(
                    foundFindAndReplaceClass,
                    "getFilter",
                    ReflectionHelper.NO_CLASSES
            ).method;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            foundFindAndDeleteClass = Class.forName("com.mongodb.internal.operation.FindAndDeleteOperation");
            foundFindAndDeleteFilterMethod = ReflectionHelper.findMethodWithSupers(
                    foundFindAndDeleteClass,
                    "getFilter",
                    ReflectionHelper.NO_CLASSES
            ).method;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            foundFindAndUpdateClass = Class.forName("com.mongodb.internal.operation.FindAndUpdateOperation");
            foundFindAndUpdateFilterMethod = ReflectionHelper.findMethodWithSupers(
                    foundFindAndUpdateClass,
                    "getFilter",
                    ReflectionHelper.NO_CLASSES
            ).method;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // Find operations expose both filter and namespace as getters. If the getFilter lookup
            // throws, getNamespace is never looked up because it follows in the same try.
            Class<?> findOperationClass = Class.forName("com.mongodb.internal.operation.FindOperation");
            foundFindFilterMethod = ReflectionHelper.findMethodWithSupers(
                    findOperationClass,
                    "getFilter",
                    ReflectionHelper.NO_CLASSES
            ).method;
            foundFindNamespaceMethod = ReflectionHelper.findMethodWithSupers(
                    findOperationClass,
                    "getNamespace",
                    ReflectionHelper.NO_CLASSES
            ).method;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // Count operations take the namespace from a field and the filter from a getFilter
            // method.
            Class<?> countOperationClass = Class.forName("com.mongodb.internal.operation.CountOperation");
            foundCountFilterMethod = ReflectionHelper.findMethodWithSupers(
                    countOperationClass,
                    "getFilter",
                    ReflectionHelper.NO_CLASSES
            ).method;
            foundCountNamespaceField = ReflectionHelper.findField(
                    countOperationClass,
                    "namespace"
            ).field;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // Separate try scope, so the local name countOperationClass can be reused here for
            // CountDocumentsOperation.
            Class<?> countOperationClass = Class.forName("com.mongodb.internal.operation.CountDocumentsOperation");
            foundCountDocumentsFilterMethod = ReflectionHelper.findMethodWithSupers(
                    countOperationClass,
                    "getFilter",
                    ReflectionHelper.NO_CLASSES
            ).method;
            foundCountDocumentsNamespaceField = ReflectionHelper.findField(
                    countOperationClass,
                    "namespace"
            ).field;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // Only a namespace is read for the estimated count; no filter handle exists for it.
            Class<?> estimatedCountOperationClass = Class.forName("com.mongodb.internal.operation.EstimatedDocumentCountOperation");
            foundEstimatedCountNamespaceField = ReflectionHelper.findField(
                    estimatedCountOperationClass,
                    "namespace"
            ).field;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            Class<?> mapReduceInlineClass = Class.forName("com.mongodb.internal.operation.MapReduceWithInlineResultsOperation");
            foundMapReduceInlineFilterMethod = ReflectionHelper.findMethodWithSupers(
                    mapReduceInlineClass,
                    "getFilter",
                    ReflectionHelper.NO_CLASSES
            ).method;
            foundMapReduceInlineNamespaceMethod = ReflectionHelper.findMethodWithSupers(
                    mapReduceInlineClass,
                    "getNamespace",
                    ReflectionHelper.NO_CLASSES
            ).method;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            Class<?> mapReduceCollectionClass = Class.forName("com.mongodb.internal.operation.MapReduceToCollectionOperation");
            foundMapReduceCollectionFilterMethod = ReflectionHelper.findMethodWithSupers(
                    mapReduceCollectionClass,
                    "getFilter",
                    ReflectionHelper.NO_CLASSES
            ).method;
            foundMapReduceCollectionNamespaceMethod = ReflectionHelper.findMethodWithSupers(
                    mapReduceCollectionClass,
                    "getNamespace",
                    ReflectionHelper.NO_CLASSES
            ).method;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // Aggregations supply a pipeline in place of a filter. getAggregatePipeline returns
            // whatever getPipeline yields, or "" when it is null or fails.
            Class<?> aggregateClass = Class.forName("com.mongodb.internal.operation.AggregateOperationImpl");
            foundAggregatePipelineMethod = ReflectionHelper.findMethodWithSupers(
                    aggregateClass,
                    "getPipeline",
                    ReflectionHelper.NO_CLASSES
            ).method;
            foundAggregateNamespaceMethod = ReflectionHelper.findMethodWithSupers(
                    aggregateClass,
                    "getNamespace",
                    ReflectionHelper.NO_CLASSES
            ).method;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // Unlike AggregateOperationImpl, the to-collection variant is read through its
            // "namespace" field, so it pairs a Method for the pipeline with the Field overload of
            // collectionName.
            Class<?> aggregateToCollectionClass = Class.forName("com.mongodb.internal.operation.AggregateToCollectionOperation");
            foundAggregateToCollectionPipelineMethod = ReflectionHelper.findMethodWithSupers(
                    aggregateToCollectionClass,
                    "getPipeline",
                    ReflectionHelper.NO_CLASSES
            ).method;
            foundAggregateToCollectionNamespaceField = ReflectionHelper.findField(
                    aggregateToCollectionClass,
                    "namespace"
            ).field;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // Distinct needs three handles. If the filter lookup throws, the namespace and
            // fieldName fields are never looked up because they follow it in the same try.
            Class<?> distinctClass = Class.forName("com.mongodb.internal.operation.DistinctOperation");
            foundDistinctFilterMethod = ReflectionHelper.findMethodWithSupers(
                    distinctClass,
                    "getFilter",
                    ReflectionHelper.NO_CLASSES
            ).method;
            foundDistinctNamespaceField = ReflectionHelper.findField(
                    distinctClass,
                    "namespace"
            ).field;
            foundDistinctFieldNameField = ReflectionHelper.findField(
                    distinctClass,
                    "fieldName"
            ).field;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // Read commands may be built on demand by a commandCreator object, so both the field
            // holding it and a create method to invoke on it are needed.
            Class<?> commandReadClass = Class.forName("com.mongodb.internal.operation.CommandReadOperation");
            foundCommandCreatorField = ReflectionHelper.findField(
                    commandReadClass,
                    "commandCreator"
            ).field;
            // CommandCreator is nested inside CommandOperationHelper, hence the $ in its binary
            // name.
            Class<?> commandCreatorClass = Class.forName("com.mongodb.internal.operation.CommandOperationHelper$CommandCreator");
            // Scans public methods for create, skipping bridge methods, static methods and any
            // overload whose parameter count is not 3. The first match is made accessible and
            // kept.
            for (Method method : commandCreatorClass.getMethods()) {
                if (
                        !method.getName().equals("create")
                                ||
                                method.isBridge() || Modifier.isStatic(method.getModifiers())
                                ||
                                method.getParameterTypes().length != 3) {
                    continue;
                }
                ReflectionHelper.makeAccessible(method);
                foundCommandCreateMethod = method;
                break;
            }
        } catch (Throwable ignored) {
            // ignored
        }
        // The plain "command" field is looked up only when commandCreator is absent. If
        // commandCreator exists but no create method is found, commandField stays null and
        // getReadCommand returns null.
        if (foundCommandCreatorField == null) {
            try {
                Class<?> commandReadClass = Class.forName("com.mongodb.internal.operation.CommandReadOperation");
                foundCommandField = ReflectionHelper.findField(
                        commandReadClass,
                        "command"
                ).field;
            } catch (Throwable ignored) {
                // ignored
            }
        }
        try {
            // Write commands are read directly from the "command" field of CommandWriteOperation.
            Class<?> commandWriteClass = Class.forName("com.mongodb.internal.operation.CommandWriteOperation");
            foundWriteCommandField = ReflectionHelper.findField(
                    commandWriteClass,
                    "command"
            ).field;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            Class<?> dropIndexOperationClass = Class.forName("com.mongodb.internal.operation.DropIndexOperation");
            foundDropIndexNamespaceField = ReflectionHelper.findField(
                    dropIndexOperationClass,
                    "namespace"
            ).field;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            // A rename reports its source namespace, taken from the originalNamespace field.
            Class<?> renameCollectionOperationClass = Class.forName("com.mongodb.internal.operation.RenameCollectionOperation");
            foundRenameOriginalNamespaceField = ReflectionHelper.findField(
                    renameCollectionOperationClass,
                    "originalNamespace"
            ).field;
        } catch (Throwable ignored) {
            // ignored
        }
        try {
            Class<?> dropCollectionOperationClass = Class.forName("com.mongodb.internal.operation.DropCollectionOperation");
            foundDropCollectionNamespaceField = ReflectionHelper.findField(
                    dropCollectionOperationClass,
                    "namespace"
            ).field;
        } catch (Throwable ignored) {
            // ignored
        }

        // Each local is copied into its static final field exactly once; unresolved handles are
        // null at this point.
        namespaceMethod = foundNamespaceMethod;
        writeRequestsMethod = foundWriteRequestsMethod;
        writeTypeMethod = foundWriteTypeMethod;
        updateFilterMethod = foundUpdateFilterMethod;
        deleteFilterMethod = foundDeleteFilterMethod;
        collectionNameMethod = foundCollectionNameMethod;
        createIndexNamespaceField = foundCreateIndexNamespaceField;

        findAndReplaceClass = foundFindAndReplaceClass;
        findAndDeleteClass = foundFindAndDeleteClass;
        findAndUpdateClass = foundFindAndUpdateClass;
        findAndModifyNamespaceMethod = foundFindAndModifyNamespaceMethod;
        findAndReplaceFilterMethod = foundFindAndReplaceFilterMethod;
        findAndDeleteFilterMethod = foundFindAndDeleteFilterMethod;
        findAndUpdateFilterMethod = foundFindAndUpdateFilterMethod;
        findFilterMethod = foundFindFilterMethod;
        findNamespaceMethod = foundFindNamespaceMethod;
        countFilterMethod = foundCountFilterMethod;
        countNamespaceField = foundCountNamespaceField;
        countDocumentsFilterMethod = foundCountDocumentsFilterMethod;
        countDocumentsNamespaceField = foundCountDocumentsNamespaceField;
        estimatedCountNamespaceField = foundEstimatedCountNamespaceField;
        mapReduceInlineFilterMethod = foundMapReduceInlineFilterMethod;
        mapReduceInlineNamespaceMethod = foundMapReduceInlineNamespaceMethod;
        mapReduceCollectionFilterMethod = foundMapReduceCollectionFilterMethod;
        mapReduceCollectionNamespaceMethod = foundMapReduceCollectionNamespaceMethod;
        aggregatePipelineMethod = foundAggregatePipelineMethod;
        aggregateNamespaceMethod = foundAggregateNamespaceMethod;
        aggregateToCollectionPipelineMethod = foundAggregateToCollectionPipelineMethod;
        aggregateToCollectionNamespaceField = foundAggregateToCollectionNamespaceField;
        distinctFilterMethod = foundDistinctFilterMethod;
        distinctNamespaceField = foundDistinctNamespaceField;
        distinctFieldNameField = foundDistinctFieldNameField;
        commandCreatorField = foundCommandCreatorField;
        commandField = foundCommandField;
        commandCreateMethod = foundCommandCreateMethod;
        writeCommandField = foundWriteCommandField;
        dropIndexNamespaceField = foundDropIndexNamespaceField;
        renameOriginalNamespaceField = foundRenameOriginalNamespaceField;
        dropCollectionNamespaceField = foundDropCollectionNamespaceField;

        // Builds a probe proxy class around the driver's SingleResultCallback interface under the
        // given internal class name. If the interface can't be loaded or building fails, the value
        // stays null and getCallbackProbeClass returns null.
        ProbeClass foundCallbackProbeClass = null;
        try {
            foundCallbackProbeClass = ProbeClassBuilder.createProxyClass(
                    Class.forName("com.mongodb.internal.async.SingleResultCallback"),
                    "com/jprofiler/agent/callee/Mongo4Callback",
                    true,
                    ProbeClassBuilder.ProxyModifier.FINAL,
                    ProbeClassBuilder.ProxyModifier.NONE,
                    ProbeClassBuilder.ProxyModifier.FINAL,
                    true
            );
        } catch (Throwable ignored) {
            // ignored
        }
        // Assigned after the try for the same definite-assignment reason as the other handles.
        callbackProbeClass = foundCallbackProbeClass;
    }

    @Override
    public boolean isCollection(Object source) {
        // False when the async collection class wasn't found or source is null. Otherwise this is
        // an isInstance check, so implementations and subclasses count too.
        return asyncCollectionClass != null
                && source != null
                && asyncCollectionClass.isInstance(source);
    }

    @Override
    public ProbeClass getCallbackProbeClass() {
        return callbackProbeClass;
    }

    @Override
    public String getBulkWriteNamespace(Object query) {
        // Bulk writes use the MixedBulkWriteOperation getNamespace handle, giving the collection
        // name or "<unknown>".
        return collectionName(query, namespaceMethod);
    }

    @Override
    public List<?> getWriteRequests(Object query) {
        // Returns the driver's own list when getWriteRequests yields one. A missing handle, a null
        // result or a failed call gives an immutable empty list, so callers can iterate without a
        // null check.
        if (writeRequestsMethod != null) {
            try {
                // A return value that is not a List makes the cast throw inside the try, which
                // also ends in the empty list.
                List<?> result = (List<?>) writeRequestsMethod.invoke(query, ReflectionHelper.NO_ARGS);
                if (result != null) {
                    return result;
                }
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return Collections.emptyList();
    }

    @Override
    public String getWriteType(List<?> queries) {
        // Gives the type shared by the whole batch, otherwise "BULK_WRITE". Example: if both
        // requests report type X the result is "X"; for X followed by Y, the mismatch at the
        // second element returns "BULK_WRITE".
        if (writeTypeMethod != null) {
            try {
                // A null or empty list returns "BULK_WRITE" below, and so does any reflective
                // failure caught here.
                if (queries != null && !queries.isEmpty()) {
                    String result = null;
                    for (Object query : queries) {
                        // String.valueOf turns a null type into the text "null", so a null type is
                        // compared like any other value rather than skipped.
                        String type = String.valueOf(writeTypeMethod.invoke(query, ReflectionHelper.NO_ARGS));
                        if (result == null) {
                            result = type;
                            continue;
                        }
                        // The first type seeds result; any later type that differs from it ends
                        // the loop at once.
                        if (!result.equals(type)) {
                            // multiple query type, set "BULK_WRITE"
                            return "BULK_WRITE";
                        }
                    }
                    if (result != null) {
                        return result;
                    }
                }
                // empty query
                return "BULK_WRITE";
            } catch (Throwable ignored) {
                // ignored
            }
        }
        // default query type
        return "BULK_WRITE";
    }

    @Override
    public String getCreateIndexesNamespace(Object query) {
        // Create-index operations expose their namespace through a field, so the Field overload of
        // collectionName is used.
        return collectionName(query, createIndexNamespaceField);
    }

    @Override
    public Object getUpdateFilter(Object query) {
        // The filter getters share invokeOrEmpty: a missing handle, a null filter or a failed call
        // yields "" rather than null.
        return invokeOrEmpty(query, updateFilterMethod);
    }

    @Override
    public Object getDeleteFilter(Object query) {
        return invokeOrEmpty(query, deleteFilterMethod);
    }

    @Override
    public Object getFindAndReplaceFilter(Object query) {
        return invokeOrEmpty(query, findAndReplaceFilterMethod);
    }

    @Override
    public Object getFindAndDeleteFilter(Object query) {
        return invokeOrEmpty(query, findAndDeleteFilterMethod);
    }

    @Override
    public Object getFindAndUpdateFilter(Object query) {
        return invokeOrEmpty(query, findAndUpdateFilterMethod);
    }

    @Override
    public String getFindAndModifyNamespace(Object query) {
        // All three find-and-modify variants share the one namespace handle taken from their
        // common base class.
        return collectionName(query, findAndModifyNamespaceMethod);
    }

    @Override
    public String getFindNamespace(Object query) {
        return collectionName(query, findNamespaceMethod);
    }

    @Override
    public Object getFindFilter(Object query) {
        return invokeOrEmpty(query, findFilterMethod);
    }

    @Override
    public String getCountNamespace(Object query) {
        return collectionName(query, countNamespaceField);
    }

    @Override
    public Object getCountFilter(Object query) {
        return invokeOrEmpty(query, countFilterMethod);
    }

    @Override
    public String getCountDocumentsNamespace(Object query) {
        return collectionName(query, countDocumentsNamespaceField);
    }

    @Override
    public Object getCountDocumentsFilter(Object query) {
        return invokeOrEmpty(query, countDocumentsFilterMethod);
    }

    @Override
    public String getEstimatedCountNamespace(Object query) {
        return collectionName(query, estimatedCountNamespaceField);
    }

    @Override
    public String getMapReduceInlineNamespace(Object query) {
        return collectionName(query, mapReduceInlineNamespaceMethod);
    }

    @Override
    public Object getMapReduceInlineFilter(Object query) {
        return invokeOrEmpty(query, mapReduceInlineFilterMethod);
    }

    @Override
    public String getMapReduceToCollectionNamespace(Object query) {
        return collectionName(query, mapReduceCollectionNamespaceMethod);
    }

    @Override
    public Object getMapReduceToCollectionFilter(Object query) {
        return invokeOrEmpty(query, mapReduceCollectionFilterMethod);
    }

    @Override
    public Object getAggregatePipeline(Object query) {
        return invokeOrEmpty(query, aggregatePipelineMethod);
    }

    @Override
    public String getAggregateNamespace(Object query) {
        return collectionName(query, aggregateNamespaceMethod);
    }

    @Override
    public Object getAggregateToCollectionPipeline(Object query) {
        return invokeOrEmpty(query, aggregateToCollectionPipelineMethod);
    }

    @Override
    public String getAggregateToCollectionNamespace(Object query) {
        return collectionName(query, aggregateToCollectionNamespaceField);
    }

    @Override
    public Object getDistinctOperationFilter(Object query) {
        return invokeOrEmpty(query, distinctFilterMethod);
    }

    @Override
    public String getDistinctOperationNamespace(Object query) {
        return collectionName(query, distinctNamespaceField);
    }

    @Override
    public String getDistinctOperationFieldName(Object query) {
        // Null when the fieldName handle is missing or the read fails.
        return (String) readField(query, distinctFieldNameField);
    }

    @Override
    public Object getReadCommand(Object query) {
        // Two strategies. With both commandCreator handles, the command is built on demand;
        // otherwise it is read from the "command" field.
        if (commandCreatorField != null && commandCreateMethod != null) {
            // readField returns null on a missing handle or failure, which sends this branch to
            // the null return.
            Object commandCreatorLambda = readField(query, commandCreatorField);
            // only the lambdas of CommandReadOperation are invoked, with null arguments
            if (commandCreatorLambda != null
                    && commandCreatorLambda.getClass().getName().startsWith("com.mongodb.internal.operation.CommandReadOperation$$Lambda")
            ) {
                try {
                    // Any exception thrown by create is swallowed and falls through to the null
                    // return.
                    return commandCreateMethod.invoke(commandCreatorLambda, null, null, null);
                } catch (Throwable ignored) {
                    // ignored
                }
            }
            // Reached when the creator is null, has another class name, or create threw. The
            // command field is not consulted in this branch.
            return null;
        }
        // readField returns null when commandField was never resolved.
        return readField(query, commandField);
    }

    @Override
    public Object getWriteCommand(Object query) {
        return readField(query, writeCommandField);
    }

    @Override
    public String getDropIndexNamespace(Object query) {
        return collectionName(query, dropIndexNamespaceField);
    }

    @Override
    public String getRenameCollectionNamespace(Object query) {
        return collectionName(query, renameOriginalNamespaceField);
    }

    @Override
    public String getDropCollectionNamespace(Object query) {
        return collectionName(query, dropCollectionNamespaceField);
    }

    @Override
    public String getFindAndModifyOperationName(Object query) {
        // query must be non-null, since getClass is called on it. Classes are compared by
        // identity, so a subclass or any unmatched operation falls through to null, and so do all
        // queries when the three classes were never loaded.
        Class<?> queryClass = query.getClass();
        if (queryClass == findAndDeleteClass) {
            return "findOneAndDelete";
        }
        if (queryClass == findAndUpdateClass) {
            return "findOneAndUpdate";
        }
        if (queryClass == findAndReplaceClass) {
            return "findOneAndReplace";
        }
        return null;
    }

    /**
     * Resolves the namespace through a getter method, then its collection name. Both this method
     * and collectionNameMethod must be present, else the result is "<unknown>". Any failure, such
     * as a query of the wrong type, is swallowed and also gives "<unknown>".
     */
    private String collectionName(Object query, Method namespaceMethod0) {
        if (namespaceMethod0 != null && collectionNameMethod != null) {
            try {
                return namespaceName(namespaceMethod0.invoke(query, ReflectionHelper.NO_ARGS));
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return UNKNOWN_TEXT;
    }

    /**
     * Same steps as the Method overload, but the namespace is read from a field.
     */
    private String collectionName(Object query, Field namespaceField) {
        if (namespaceField != null && collectionNameMethod != null) {
            try {
                return namespaceName(namespaceField.get(query));
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return UNKNOWN_TEXT;
    }

    /**
     * Checked exceptions are declared rather than caught because both callers already catch
     * Throwable and map it to "<unknown>". It is called only after the callers have checked
     * collectionNameMethod for null.
     */
    private String namespaceName(Object namespace)
            throws IllegalAccessException, InvocationTargetException {
        if (namespace != null) {
            return (String) collectionNameMethod.invoke(namespace, ReflectionHelper.NO_ARGS);
        }
        return UNKNOWN_TEXT;
    }

    /**
     * Returns "" for a missing handle, a null result or a thrown exception, so the filter and
     * pipeline getters never return null.
     */
    private static Object invokeOrEmpty(Object query, Method method) {
        if (method != null) {
            try {
                Object result = method.invoke(query, ReflectionHelper.NO_ARGS);
                if (result == null) {
                    return "";
                }
                return result;
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return "";
    }

    /**
     * Returns null both for a missing handle and for any failure while reading, so callers can't
     * tell an unset field from an unreadable one.
     */
    private static Object readField(Object query, Field field) {
        if (field != null) {
            try {
                return field.get(query);
            } catch (Throwable ignored) {
                // ignored
            }
        }
        return null;
    }

    /**
     * Always null. Map-reduce details in this resolver come from the inline and to-collection
     * getters instead.
     */
    @Override
    public Object getMapReduceFilter(Object query) {
        return null;
    }

    @Override
    public String getMapReduceNamespace(Object query) {
        return null;
    }

    @Override
    public String getCollectionNamespace(Object query) {
        // Uses the async collection's getNamespace and delegates conversion to getNamespaceName.
        // It returns null, not "<unknown>", when the handle is missing, the namespace is null or
        // the call fails.
        if (asyncGetNamespaceMethod != null) {
            try {
                Object namespace = asyncGetNamespaceMethod.invoke(query, ReflectionHelper.NO_ARGS);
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
        // Delegates to MongoCommonContext, which the sync resolver also uses, so both resolvers
        // turn namespaces into names the same way.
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

    /**
     * Always null, like getDistinctFilter and getDistinctFieldName below. Distinct operations are
     * handled through the getDistinctOperation getters above.
     */
    @Override
    public String getDistinctNamespace(Object query) {
        return null;
    }

    @Override
    public Object getDistinctFilter(Object query) {
        return null;
    }

    @Override
    public String getDistinctFieldName(Object query) {
        return null;
    }
}
