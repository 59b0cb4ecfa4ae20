/*
 * Reads details of MongoDB async driver operations (collection name, filter, aggregation pipeline,
 * command, distinct field name and an operation label) from driver objects whose classes are not
 * linked at compile time. The constructor runs once per instance and resolves every needed Method
 * and Field by class name. Each class has its own try block, so a class or member that is absent
 * leaves only its own handles null. Each public getter hands an operation object and one handle to
 * a small private helper. That helper invokes the handle and turns any null handle, null value or
 * thrown error into a fixed fallback: "<unknown>" for collection names, "" for filters and
 * pipelines, null for raw field values, and "BULK_WRITE" for bulk operation names. After
 * construction all state is final and is only read.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.support.ClassNameReflectionHolder;
import com.zendeno.agent.probe.support.AbstractDatabaseContext;
import com.zendeno.agent.probe.support.ReflectionHolder;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

// 用于获取执行MongoDB异步操作的参数的方法
public class Mongo4AsyncLoaderContextImpl extends AbstractDatabaseContext {

    /**
     * Shared instance, built during class initialisation, so all reflective lookups are paid for
     * at that point rather than on each intercepted call.
     */
    public static final Mongo4AsyncLoaderContextImpl INSTANCE = new Mongo4AsyncLoaderContextImpl();

    /**
     * Fallback collection name, returned when a handle is null, when the namespace object is null,
     * or when reflection throws.
     */
    private static final String UNKNOWN = "<unknown>";

    /**
     * Handles on the mixed bulk write operation; each stays null if its class or member could not
     * be resolved, and the getters then fall back.
     */
    private final Method mixedBulkWriteOperationGetNamespaceMethod;
    private final Method mixedBulkWriteOperationGetWriteRequestsMethod;

    /**
     * getType is invoked on every element of a bulk write's request list to decide the operation
     * label.
     */
    private final Method writeRequestGetTypeMethod;
    private final Method updateRequestGetFilterMethod;
    private final Method deleteRequestGetFilterMethod;

    /**
     * Shared by every collection-name lookup: when this is null, all of them return UNKNOWN even
     * when the operation's own namespace handle exists.
     */
    private final Method namespaceGetCollectionNameMethod;

    /**
     * Read as a field rather than through a getter, so it goes through the Field overload of
     * getCollectionNameFromOperation.
     */
    private final Field createIndexesOperationNamespaceField;

    private final Method baseFindAndModifyOperationGetNamespaceMethod;
    private final Method findAndReplaceOperationGetFilterMethod;
    private final Method findAndDeleteOperationGetFilterMethod;
    private final Method findAndUpdateOperationGetFilterMethod;

    /**
     * Kept only for exact class comparison in getOperationNameFromBaseFindAndModifyOperation; a
     * subclass of one of these would not match.
     */
    private final Class<?> findAndReplaceOperationClass;
    private final Class<?> findAndDeleteOperationClass;
    private final Class<?> findAndUpdateOperationClass;

    private final Method findOperationGetFilterMethod;
    private final Method findOperationGetNamespaceMethod;

    private final Method countOperationGetFilterMethod;
    /**
     * Count mixes access styles: the filter comes from a getter, but the namespace is read
     * straight from a field.
     */
    private final Field countOperationNamespaceField;

    private final Method mapReduceInlineGetFilterMethod;
    private final Method mapReduceInlineGetNamespaceMethod;

    private final Method mapReduceCollectionGetFilterMethod;
    private final Method mapReduceCollectionGetNamespaceMethod;

    /**
     * The pipeline getters are invoked through getFilter, so a missing pipeline yields "" just
     * like a missing filter.
     */
    private final Method aggregateOperationImplGetPipelineMethod;
    private final Method aggregateOperationImplGetNamespaceMethod;

    private final Method aggregateToCollectionOperationGetPipelineMethod;
    private final Field aggregateToCollectionOperationNamespaceField;

    private final Method distinctOperationGetFilterMethod;
    private final Field distinctOperationNamespaceField;
    /**
     * Holds the name of the field whose distinct values are requested; it is read raw and cast to
     * String by getFieldNameFromDistinctOperation.
     */
    private final Field distinctOperationFieldNameField;

    /**
     * Command objects are returned as-is with no conversion, and are null when the lookup fails.
     */
    private final Field commandReadOperationCommandField;
    private final Field commandWriteOperationCommandField;

    /**
     * For a rename, the original namespace is read, so the reported collection is the source
     * collection and not the target.
     */
    private final Field renameCollectionOperationOriginalNamespaceField;
    private final Field dropCollectionOperationNamespaceField;
    private final Field dropIndexOperationNamespaceField;

    /**
     * Every handle first goes into a null-initialised local and is copied into its final field at
     * the end. Java forbids assigning a final field inside a try whose catch may leave it
     * unassigned or assign it twice, so the locals are needed. Catching Throwable also absorbs
     * linkage errors such as NoClassDefFoundError, which are raised when the driver is not on the
     * classpath.
     */
    public Mongo4AsyncLoaderContextImpl() {
        Method tempMixedBulkWriteOperationGetNamespaceMethod = null;
        Method tempMixedBulkWriteOperationGetWriteRequestsMethod = null;

        Method tempWriteRequestGetTypeMethod = null;
        Method tempUpdateRequestGetFilterMethod = null;
        Method tempDeleteRequestGetFilterMethod = null;

        Method tempNamespaceGetCollectionNameMethod = null;

        Field tempCreateIndexesOperationNamespaceField = null;

        Class findAndReplaceOperationClass = null;
        Class findAndDeleteOperationClass = null;
        Class findAndUpdateOperationClass = null;

        Method tempBaseFindAndModifyOperationGetNamespaceMethod = null;
        Method tempFindAndReplaceOperationGetFilterMethod = null;
        Method tempFindAndDeleteOperationGetFilterMethod = null;
        Method tempFindAndUpdateOperationGetFilterMethod = null;

        Method tempFindOperationGetFilterMethod = null;
        Method tempFindOperationGetNamespaceMethod = null;

        Method tempCountOperationGetFilterMethod = null;
        Field tempCountOperationNamespaceField = null;

        Method tempMapReduceInlineGetFilterMethod = null;
        Method tempMapReduceInlineGetNamespaceMethod = null;

        Method tempMapReduceCollectionGetFilterMethod = null;
        Method tempMapReduceCollectionGetNamespaceMethod = null;

        Method tempAggregateOperationImplGetPipelineMethod = null;
        Method tempAggregateOperationImplGetNamespaceMethod = null;

        Method tempAggregateToCollectionOperationGetPipelineMethod = null;
        Field tempAggregateToCollectionOperationNamespaceField = null;

        Method tempDistinctOperationGetFilterMethod = null;
        Field tempDistinctOperationNamespaceField = null;
        Field tempDistinctOperationFieldNameField = null;

        Field tempCommandReadOperationCommandField = null;
        Field tempCommandWriteOperationCommandField = null;

        Field tempRenameCollectionOperationOriginalNamespaceField = null;
        Field tempDropCollectionOperationNamespaceField = null;
        Field tempDropIndexOperationNamespaceField = null;

        try {
            // If forName fails, neither bulk handle is set. If only the second lookup throws, the
            // first one keeps its value, so a class block can end up partly resolved.
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.MixedBulkWriteOperation");
            tempMixedBulkWriteOperationGetNamespaceMethod = ReflectionUtil.findMethod(clazz, "getNamespace", ReflectionUtil.NO_PARAMETER_TYPES).member;
            tempMixedBulkWriteOperationGetWriteRequestsMethod = ReflectionUtil.findMethod(clazz, "getWriteRequests", ReflectionUtil.NO_PARAMETER_TYPES).member;
        } catch (Throwable ignore) {
        }
        try {
            // getType is declared on the common write request type, so one Method serves insert,
            // update and delete requests alike.
            Class<?> clazz = Class.forName("com.mongodb.internal.bulk.WriteRequest");
            tempWriteRequestGetTypeMethod = ReflectionUtil.findMethod(clazz, "getType", ReflectionUtil.NO_PARAMETER_TYPES).member;
        } catch (Throwable ignore) {
        }
        try {
            Class<?> clazz = Class.forName("com.mongodb.internal.bulk.UpdateRequest");
            tempUpdateRequestGetFilterMethod = ReflectionUtil.findMethod(clazz, "getFilter", ReflectionUtil.NO_PARAMETER_TYPES).member;
        } catch (Throwable ignore) {
        }
        try {
            Class<?> clazz = Class.forName("com.mongodb.internal.bulk.DeleteRequest");
            tempDeleteRequestGetFilterMethod = ReflectionUtil.findMethod(clazz, "getFilter", ReflectionUtil.NO_PARAMETER_TYPES).member;
        } catch (Throwable ignore) {
        }
        try {
            // The namespace class is resolved on its own because every collection-name helper
            // needs its getCollectionName, whatever operation produced the namespace.
            Class<?> clazz = Class.forName("com.mongodb.MongoNamespace");
            tempNamespaceGetCollectionNameMethod = ReflectionUtil.findMethod(clazz, "getCollectionName", ReflectionUtil.NO_PARAMETER_TYPES).member;
        } catch (Throwable ignore) {
        }
        try {
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.CreateIndexesOperation");
            tempCreateIndexesOperationNamespaceField = ReflectionUtil.findField(clazz, "namespace").member;
        } catch (Throwable ignore) {
        }
        try {
            // getNamespace is resolved on the base find-and-modify class. A Method from a
            // superclass can be invoked on any subclass instance, so this single handle serves
            // replace, delete and update.
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.BaseFindAndModifyOperation");
            tempBaseFindAndModifyOperationGetNamespaceMethod = ReflectionUtil.findMethod(clazz, "getNamespace", ReflectionUtil.NO_PARAMETER_TYPES).member;
        } catch (Throwable ignore) {
        }
        try {
            // The class reference is stored before the filter lookup, so the operation can still
            // be labelled by getOperationNameFromBaseFindAndModifyOperation even if getFilter is
            // not found.
            findAndReplaceOperationClass = Class.forName("com.mongodb.internal.operation.FindAndReplaceOperation");
            tempFindAndReplaceOperationGetFilterMethod = ReflectionUtil.findMethod(findAndReplaceOperationClass, "getFilter", ReflectionUtil.NO_PARAMETER_TYPES).member;
        } catch (Throwable ignore) {
        }
        try {
            findAndDeleteOperationClass = Class.forName("com.mongodb.internal.operation.FindAndDeleteOperation");
            tempFindAndDeleteOperationGetFilterMethod = ReflectionUtil.findMethod(findAndDeleteOperationClass, "getFilter", ReflectionUtil.NO_PARAMETER_TYPES).member;
        } catch (Throwable ignore) {
        }
        try {
            findAndUpdateOperationClass = Class.forName("com.mongodb.internal.operation.FindAndUpdateOperation");
            tempFindAndUpdateOperationGetFilterMethod = ReflectionUtil.findMethod(findAndUpdateOperationClass, "getFilter", ReflectionUtil.NO_PARAMETER_TYPES).member;
        } catch (Throwable ignore) {
        }
        try {
            // Find is one of the operations whose filter and namespace both come from getters;
            // each is invoked later with no arguments.
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.FindOperation");
            tempFindOperationGetFilterMethod = ReflectionUtil.findMethod(clazz, "getFilter", ReflectionUtil.NO_PARAMETER_TYPES).member;
            tempFindOperationGetNamespaceMethod = ReflectionUtil.findMethod(clazz, "getNamespace", ReflectionUtil.NO_PARAMETER_TYPES).member;
        } catch (Throwable ignore) {
        }
        try {
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.CountOperation");
            tempCountOperationGetFilterMethod = ReflectionUtil.findMethod(clazz, "getFilter", ReflectionUtil.NO_PARAMETER_TYPES).member;
            tempCountOperationNamespaceField = ReflectionUtil.findField(clazz, "namespace").member;
        } catch (Throwable ignore) {
        }
        try {
            // Map-reduce has two separate classes, inline results and output to a collection, and
            // each needs its own pair of handles because they are distinct types.
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.MapReduceWithInlineResultsOperation");
            tempMapReduceInlineGetFilterMethod = ReflectionUtil.findMethod(clazz, "getFilter", ReflectionUtil.NO_PARAMETER_TYPES).member;
            tempMapReduceInlineGetNamespaceMethod = ReflectionUtil.findMethod(clazz, "getNamespace", ReflectionUtil.NO_PARAMETER_TYPES).member;
        } catch (Throwable ignore) {
        }
        try {
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.MapReduceToCollectionOperation");
            tempMapReduceCollectionGetFilterMethod = ReflectionUtil.findMethod(clazz, "getFilter", ReflectionUtil.NO_PARAMETER_TYPES).member;
            tempMapReduceCollectionGetNamespaceMethod = ReflectionUtil.findMethod(clazz, "getNamespace", ReflectionUtil.NO_PARAMETER_TYPES).member;
        } catch (Throwable ignore) {
        }
        try {
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.AggregateOperationImpl");
            tempAggregateOperationImplGetPipelineMethod = ReflectionUtil.findMethod(clazz, "getPipeline", ReflectionUtil.NO_PARAMETER_TYPES).member;
            tempAggregateOperationImplGetNamespaceMethod = ReflectionUtil.findMethod(clazz, "getNamespace", ReflectionUtil.NO_PARAMETER_TYPES).member;
        } catch (Throwable ignore) {
        }
        try {
            // Aggregate-to-collection exposes its pipeline through a getter but its namespace only
            // as a field.
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.AggregateToCollectionOperation");
            tempAggregateToCollectionOperationGetPipelineMethod = ReflectionUtil.findMethod(clazz, "getPipeline", ReflectionUtil.NO_PARAMETER_TYPES).member;
            tempAggregateToCollectionOperationNamespaceField = ReflectionUtil.findField(clazz, "namespace").member;
        } catch (Throwable ignore) {
        }
        try {
            // Distinct needs three handles. If getFilter is missing, neither field lookup runs,
            // because the exception exits the block first.
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.DistinctOperation");
            tempDistinctOperationGetFilterMethod = ReflectionUtil.findMethod(clazz, "getFilter", ReflectionUtil.NO_PARAMETER_TYPES).member;
            tempDistinctOperationNamespaceField = ReflectionUtil.findField(clazz, "namespace").member;
            tempDistinctOperationFieldNameField = ReflectionUtil.findField(clazz, "fieldName").member;
        } catch (Throwable ignore) {
        }
        try {
            // Read and write command operations are separate classes, so each has its own command
            // field handle even though the field names are the same.
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.CommandReadOperation");
            tempCommandReadOperationCommandField = ReflectionUtil.findField(clazz, "command").member;
        } catch (Throwable ignore) {
        }
        try {
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.CommandWriteOperation");
            tempCommandWriteOperationCommandField = ReflectionUtil.findField(clazz, "command").member;
        } catch (Throwable ignore) {
        }
        try {
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.DropIndexOperation");
            tempDropIndexOperationNamespaceField = ReflectionUtil.findField(clazz, "namespace").member;
        } catch (Throwable ignore) {
        }
        try {
            // Only the original namespace is looked up; nothing here reads the new name.
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.RenameCollectionOperation");
            tempRenameCollectionOperationOriginalNamespaceField = ReflectionUtil.findField(clazz, "originalNamespace").member;
        } catch (Throwable ignore) {
        }
        try {
            Class<?> clazz = Class.forName("com.mongodb.internal.operation.DropCollectionOperation");
            tempDropCollectionOperationNamespaceField = ReflectionUtil.findField(clazz, "namespace").member;
        } catch (Throwable ignore) {
        }

        // Single assignment of each final field from its local, as the definite-assignment rules
        // require.
        mixedBulkWriteOperationGetNamespaceMethod = tempMixedBulkWriteOperationGetNamespaceMethod;
        mixedBulkWriteOperationGetWriteRequestsMethod = tempMixedBulkWriteOperationGetWriteRequestsMethod;
        writeRequestGetTypeMethod = tempWriteRequestGetTypeMethod;
        updateRequestGetFilterMethod = tempUpdateRequestGetFilterMethod;
        deleteRequestGetFilterMethod = tempDeleteRequestGetFilterMethod;
        namespaceGetCollectionNameMethod = tempNamespaceGetCollectionNameMethod;
        createIndexesOperationNamespaceField = tempCreateIndexesOperationNamespaceField;
        this.findAndReplaceOperationClass = findAndReplaceOperationClass;
        this.findAndDeleteOperationClass = findAndDeleteOperationClass;
        this.findAndUpdateOperationClass = findAndUpdateOperationClass;
        baseFindAndModifyOperationGetNamespaceMethod = tempBaseFindAndModifyOperationGetNamespaceMethod;
        findAndReplaceOperationGetFilterMethod = tempFindAndReplaceOperationGetFilterMethod;
        findAndDeleteOperationGetFilterMethod = tempFindAndDeleteOperationGetFilterMethod;
        findAndUpdateOperationGetFilterMethod = tempFindAndUpdateOperationGetFilterMethod;

        findOperationGetFilterMethod = tempFindOperationGetFilterMethod;
        findOperationGetNamespaceMethod = tempFindOperationGetNamespaceMethod;
        countOperationGetFilterMethod = tempCountOperationGetFilterMethod;
        countOperationNamespaceField = tempCountOperationNamespaceField;

        mapReduceInlineGetFilterMethod = tempMapReduceInlineGetFilterMethod;
        mapReduceInlineGetNamespaceMethod = tempMapReduceInlineGetNamespaceMethod;
        mapReduceCollectionGetFilterMethod = tempMapReduceCollectionGetFilterMethod;
        mapReduceCollectionGetNamespaceMethod = tempMapReduceCollectionGetNamespaceMethod;

        aggregateOperationImplGetPipelineMethod = tempAggregateOperationImplGetPipelineMethod;
        aggregateOperationImplGetNamespaceMethod = tempAggregateOperationImplGetNamespaceMethod;

        aggregateToCollectionOperationGetPipelineMethod = tempAggregateToCollectionOperationGetPipelineMethod;
        aggregateToCollectionOperationNamespaceField = tempAggregateToCollectionOperationNamespaceField;

        distinctOperationGetFilterMethod = tempDistinctOperationGetFilterMethod;
        distinctOperationNamespaceField = tempDistinctOperationNamespaceField;
        distinctOperationFieldNameField = tempDistinctOperationFieldNameField;

        commandReadOperationCommandField = tempCommandReadOperationCommandField;
        commandWriteOperationCommandField = tempCommandWriteOperationCommandField;

        dropIndexOperationNamespaceField = tempDropIndexOperationNamespaceField;
        renameCollectionOperationOriginalNamespaceField = tempRenameCollectionOperationOriginalNamespaceField;
        dropCollectionOperationNamespaceField = tempDropCollectionOperationNamespaceField;
    }

    @Override
    protected ReflectionHolder.Info createReflectionHolder() {
        // Gives the base class the driver's async collection class name for its reflection holder.
        return new ClassNameReflectionHolder.Holder("com.mongodb.internal.async.client.AsyncMongoCollection");
    }

    @Override
    public String getWrapperClassName() {
        // Class name written in slash-separated JVM internal form rather than dotted form.
        return "com/jprofiler/agent/callee/Mongo4Callback";
    }

    @Override
    public String getCollectionNameFromMixedBulkWriteOperation(Object operation) {
        return getCollectionNameFromOperation(operation, mixedBulkWriteOperationGetNamespaceMethod);
    }

    @Override
    public List<?> getWriteRequestsFromMixedBulkWriteOperation(Object operation) {
        // Never returns null: a null handle, a null result, a failed invoke, or a result that is
        // not a List (its ClassCastException is caught) all give an empty list, so callers can
        // iterate without checks.
        if (mixedBulkWriteOperationGetWriteRequestsMethod != null) {
            try {
                List<?> result = (List<?>) mixedBulkWriteOperationGetWriteRequestsMethod.invoke(operation, ReflectionUtil.NO_ARGUMENTS);
                if (result != null) {
                    return result;
                }
            } catch (Throwable ignore) {
            }
        }
        return Collections.emptyList();
    }

    @Override
    public String getOperationNameFromWriteRequests(List<?> writeRequestList) {
        // Gives a single type name when every request shares one type, and "BULK_WRITE" otherwise.
        // Example: types [INSERT, INSERT] give "INSERT"; [INSERT, UPDATE, INSERT] return
        // "BULK_WRITE" as soon as UPDATE is compared. A null or empty list, a null handle, or any
        // exception during the loop also gives "BULK_WRITE".
        if (writeRequestGetTypeMethod != null) {
            try {
                if (writeRequestList != null && !writeRequestList.isEmpty()) {
                    // 逐个判断是否都属于同一种写入类型，因为在MongoDB中可以在一个批量写中执行不同的写入操作
                    String writeType = null;
                    for (Object writeRequest : writeRequestList) {
                        // String.valueOf turns a null type into the text "null", which is then
                        // compared like any other type name.
                        String currWriteType = String.valueOf(writeRequestGetTypeMethod.invoke(writeRequest, ReflectionUtil.NO_ARGUMENTS)); // getType
                        if (writeType == null) {
                            writeType = currWriteType;
                        } else if (!writeType.equals(currWriteType)) {
                            return "BULK_WRITE";
                        }
                    }
                    if (writeType != null) {
                        return writeType;
                    } else {
                        return "BULK_WRITE";
                    }
                }
            } catch (Throwable ignore) {
            }
        }
        return "BULK_WRITE";
    }

    @Override
    public String getCollectionNameFromCreateIndexesOperation(Object operation) {
        // Uses the Field overload, because this operation's namespace is read from a field.
        return getCollectionNameFromOperation(operation, createIndexesOperationNamespaceField);
    }

    @Override
    public Object getFilterFromUpdateRequest(Object updateRequest) {
        // Applies to one update request taken from a bulk write's request list, not to the bulk
        // operation itself.
        return getFilter(updateRequest, updateRequestGetFilterMethod);
    }

    @Override
    public Object getFilterFromDeleteRequest(Object deleteRequest) {
        return getFilter(deleteRequest, deleteRequestGetFilterMethod);
    }

    @Override
    public Object getFilterFromFindAndReplaceOperation(Object findAndReplaceOperation) {
        // The three find-and-modify filters use separate handles because getFilter is resolved on
        // each concrete class rather than on the base class.
        return getFilter(findAndReplaceOperation, findAndReplaceOperationGetFilterMethod);
    }

    @Override
    public Object getFilterFromFindAndDeleteOperation(Object findAndDeleteOperation) {
        return getFilter(findAndDeleteOperation, findAndDeleteOperationGetFilterMethod);
    }

    @Override
    public Object getFilterFromFindAndUpdateOperation(Object findAndUpdateOperation) {
        return getFilter(findAndUpdateOperation, findAndUpdateOperationGetFilterMethod);
    }

    @Override
    public String getCollectionNameFromBaseFindAndModifyOperation(Object baseFindAndModifyOperation) {
        // Works for any of the three find-and-modify subclasses through the base-class
        // getNamespace handle.
        return getCollectionNameFromOperation(baseFindAndModifyOperation, baseFindAndModifyOperationGetNamespaceMethod);
    }

    @Override
    public String getCollectionNameFromFindOperation(Object findOperation) {
        return getCollectionNameFromOperation(findOperation, findOperationGetNamespaceMethod);
    }

    @Override
    public Object getFilterFromFindOperation(Object findOperation) {
        return getFilter(findOperation, findOperationGetFilterMethod);
    }

    @Override
    public String getCollectionNameFromCountOperation(Object countOperation) {
        // Count's namespace comes from a field, while its filter at getFilterFromCountOperation
        // comes from a getter.
        return getCollectionNameFromOperation(countOperation, countOperationNamespaceField);
    }

    @Override
    public Object getFilterFromCountOperation(Object countOperation) {
        return getFilter(countOperation, countOperationGetFilterMethod);
    }

    @Override
    public String getCollectionNameFromMapReduceInline(Object mapReduceInline) {
        return getCollectionNameFromOperation(mapReduceInline, mapReduceInlineGetNamespaceMethod);
    }

    @Override
    public Object getFilterFromMapReduceInline(Object mapReduceInline) {
        return getFilter(mapReduceInline, mapReduceInlineGetFilterMethod);
    }

    @Override
    public String getCollectionNameFromMapReduceCollection(Object mapReduceToCollection) {
        // Names the collection the map-reduce reads from, as given by the operation's
        // getNamespace.
        return getCollectionNameFromOperation(mapReduceToCollection, mapReduceCollectionGetNamespaceMethod);
    }

    @Override
    public Object getFilterFromMapReduceCollection(Object mapReduceToCollection) {
        return getFilter(mapReduceToCollection, mapReduceCollectionGetFilterMethod);
    }

    @Override
    public Object getPipelineFromAggregateOperationImpl(Object aggregateOperationImpl) {
        // Goes through getFilter only for its invoke-and-fallback behaviour; the value returned is
        // the pipeline, and it is "" when unavailable.
        return getFilter(aggregateOperationImpl, aggregateOperationImplGetPipelineMethod);
    }

    @Override
    public String getCollectionNameFromAggregateOperationImpl(Object aggregateOperationImpl) {
        return getCollectionNameFromOperation(aggregateOperationImpl, aggregateOperationImplGetNamespaceMethod);
    }

    @Override
    public Object getPipelineFromAggregateToCollectionOperation(Object aggregateToCollectionOperation) {
        return getFilter(aggregateToCollectionOperation, aggregateToCollectionOperationGetPipelineMethod);
    }

    @Override
    public String getCollectionNameFromAggregateToCollectionOperation(Object aggregateToCollectionOperation) {
        // The namespace here comes from a field, unlike aggregateOperationImpl, which uses a
        // getter.
        return getCollectionNameFromOperation(aggregateToCollectionOperation, aggregateToCollectionOperationNamespaceField);
    }

    @Override
    public Object getFilterFromDistinctOperation(Object distinctOperation) {
        return getFilter(distinctOperation, distinctOperationGetFilterMethod);
    }

    @Override
    public String getCollectionNameFromDistinctOperation(Object distinctOperation) {
        return getCollectionNameFromOperation(distinctOperation, distinctOperationNamespaceField);
    }

    @Override
    public String getFieldNameFromDistinctOperation(Object distinctOperation) {
        // Gives null when the handle is missing or the read fails, and a null field value also
        // comes back as null.
        return (String) getFieldValue(distinctOperation, distinctOperationFieldNameField);
    }

    @Override
    public Object getCommandFromCommandReadOperation(Object commandReadOperation) {
        // Returns the driver's command object unchanged; null means either a failed lookup or a
        // null field.
        return getFieldValue(commandReadOperation, commandReadOperationCommandField);
    }

    @Override
    public Object getCommandFromCommandWriteOperation(Object commandWriteOperation) {
        return getFieldValue(commandWriteOperation, commandWriteOperationCommandField);
    }

    @Override
    public String getCollectionNameFromDropIndexOperation(Object dropIndexOperation) {
        // Reads the namespace field of the drop-index operation and resolves it to a collection
        // name.
        return getCollectionNameFromOperation(dropIndexOperation, dropIndexOperationNamespaceField);
    }

    @Override
    public String getCollectionNameFromRenameCollectionOperation(Object renameCollectionOperation) {
        // Gives the source collection of the rename.
        return getCollectionNameFromOperation(renameCollectionOperation, renameCollectionOperationOriginalNamespaceField);
    }

    @Override
    public String getCollectionNameFromDropCollectionOperation(Object dropCollectionOperation) {
        return getCollectionNameFromOperation(dropCollectionOperation, dropCollectionOperationNamespaceField);
    }

    @Override
    public String getOperationNameFromBaseFindAndModifyOperation(Object baseFindAndModifyOperation) {
        // The argument must be non-null, because getClass is called outside any try. The
        // comparison is by exact class, so anything other than the three known classes, including
        // subclasses, returns null. A class that failed to load is stored as null and can never
        // equal a real class.
        Class<?> clazz = baseFindAndModifyOperation.getClass();
        if (clazz == findAndDeleteOperationClass) {
            return "findOneAndDelete";
        } else if (clazz == findAndUpdateOperationClass) {
            return "findOneAndUpdate";
        } else if (clazz == findAndReplaceOperationClass) {
            return "findOneAndReplace";
        }
        return null;
    }

    /**
     * Getter-based variant. Both this and the Field overload need namespaceGetCollectionNameMethod
     * as well as their own handle. An object of the wrong type makes invoke throw
     * IllegalArgumentException, which is caught, and UNKNOWN is returned.
     */
    private String getCollectionNameFromOperation(Object operation, Method operationGetNamespaceMethod) {
        if (operationGetNamespaceMethod != null && namespaceGetCollectionNameMethod != null) {
            try {
                Object namespace = operationGetNamespaceMethod.invoke(operation, ReflectionUtil.NO_ARGUMENTS); // getNamespace
                return getCollectionName(namespace);
            } catch (Throwable ignore) {
            }
        }
        return UNKNOWN;
    }

    /**
     * Field-based variant with the same fallbacks as the Method overload; a failed get, for
     * example on an object of the wrong class, ends in UNKNOWN.
     */
    private String getCollectionNameFromOperation(Object operation, Field namespaceField) {
        if (namespaceField != null && namespaceGetCollectionNameMethod != null) {
            try {
                Object namespace = namespaceField.get(operation);
                return getCollectionName(namespace);
            } catch (Throwable ignore) {
            }
        }
        return UNKNOWN;
    }

    /**
     * Lets reflection exceptions propagate to its two callers, which catch them. A null namespace
     * gives UNKNOWN; a null name returned by getCollectionName is passed through unchanged, so
     * callers can receive null.
     */
    private String getCollectionName(Object namespace) throws IllegalAccessException, InvocationTargetException {
        String collectionNameFromNamespace = UNKNOWN;
        if (namespace != null) {
            collectionNameFromNamespace = (String) namespaceGetCollectionNameMethod.invoke(namespace, ReflectionUtil.NO_ARGUMENTS); // getCollectionName
        }
        return collectionNameFromNamespace;
    }

    /**
     * Static because it uses no instance state. A null result, a null handle and any failure all
     * give "", so callers cannot tell an absent filter from a failed lookup.
     */
    private static Object getFilter(Object object, Method getFilterMethod) {
        if (getFilterMethod != null) {
            try {
                Object result = getFilterMethod.invoke(object, ReflectionUtil.NO_ARGUMENTS);
                if (result == null) {
                    result = "";
                }
                return result;
            } catch (Throwable ignore) {
            }
        }
        return "";
    }

    /**
     * Returns the raw field value, with null standing both for a null field and for any failure,
     * including a null handle or an object of the wrong class.
     */
    private static Object getFieldValue(Object object, Field getFieldField) {
        if (getFieldField != null) {
            try {
                return getFieldField.get(object);
            } catch (Throwable ignore) {
            }
        }
        return null;
    }
}
