/*
 * Reads collection names, filters, pipelines, commands and operation names out of MongoDB driver
 * operation objects by reflection, for use through the MongoOperationAccessor hooks. The
 * constructor looks up each driver class and its getters or fields once. It stores null for
 * anything it cannot find, and the final handles are never reassigned afterwards. Each public
 * accessor hands one of those handles to a small private helper, which invokes it and swallows any
 * failure. Callers therefore get fixed fallbacks instead of exceptions: "<unknown>" for collection
 * names, "" for filters and pipelines, null for raw field values and "BULK_WRITE" for mixed write
 * batches.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.apache5.MongoAsyncProbe;
import com.zendeno.agent.probe.apache5.MongoOperationAccessor;
import com.zendeno.agent.probe.apache5.MongoProbe;
import com.zendeno.agent.util.reflect.MethodLookup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class Mongo4AsyncLoaderContextImpl extends MongoOperationAccessor {

    /**
     * Shared instance; building it runs every reflective lookup in the constructor once, and later
     * calls only use the stored handles.
     */
    public static final Mongo4AsyncLoaderContextImpl INSTANCE = new Mongo4AsyncLoaderContextImpl();

    /**
     * Fallback that the collection-name helpers return whenever a name cannot be read, so those
     * accessors never return null because of a missing handle or a failure.
     */
    private static final String UNKNOWN          = "<unknown>";

    /**
     * Each Method, Field and Class handle below is null when its driver class or member was not
     * found, and every accessor checks for null before using it.
     */
    private final Method  mixedBulkWriteOperationGetNamespaceMethod;
    private final Method  mixedBulkWriteOperationGetWriteRequestsMethod;
    /**
     * Used only by getOperationNameFromWriteRequests, which applies it to each write request in a
     * mixed bulk write.
     */
    private final Method  writeRequestGetTypeMethod;
    private final Method  updateRequestGetFilterMethod;
    private final Method  deleteRequestGetFilterMethod;

    /**
     * Shared by every collection-name accessor to turn a namespace object into a name; if it is
     * null, all of them return "<unknown>" even when the namespace itself could be read.
     */
    private final Method  namespaceGetCollectionNameMethod;

    /**
     * For operations whose namespace is read straight from a field named "namespace"; these go
     * through the Field overload of getCollectionNameFromOperation.
     */
    private final Field   createIndexesOperationNamespaceField;

    /**
     * One getter resolved on the base find-and-modify class serves all three find-and-modify
     * variants for the collection name.
     */
    private final Method  baseFindAndModifyOperationGetNamespaceMethod;
    private final Method  findAndReplaceOperationGetFilterMethod;
    private final Method  findAndDeleteOperationGetFilterMethod;
    private final Method  findAndUpdateOperationGetFilterMethod;
    /**
     * These Class objects are used only for identity comparison in
     * getOperationNameFromBaseFindAndModifyOperation.
     */
    private final Class<?> findAndReplaceOperationClass;
    private final Class<?> findAndDeleteOperationClass;
    private final Class<?> findAndUpdateOperationClass;

    private final Method  findOperationGetFilterMethod;
    private final Method  findOperationGetNamespaceMethod;

    private final Method  countOperationGetFilterMethod;
    private final Field   countOperationNamespaceField;

    private final Method  countDocumentsOperationGetFilterMethod;
    private final Field   countDocumentsOperationNamespaceField;

    private final Field   estimatedDocumentCountOperationNamespaceField;

    private final Method  mapReduceInlineGetFilterMethod;
    private final Method  mapReduceInlineGetNamespaceMethod;

    private final Method  mapReduceCollectionGetFilterMethod;
    private final Method  mapReduceCollectionGetNamespaceMethod;

    private final Method  aggregateOperationImplGetPipelineMethod;
    private final Method  aggregateOperationImplGetNamespaceMethod;

    private final Method  aggregateToCollectionOperationGetPipelineMethod;
    private final Field   aggregateToCollectionOperationNamespaceField;

    private final Method  distinctOperationGetFilterMethod;
    private final Field   distinctOperationNamespaceField;
    /**
     * Holds the distinct field name, which is returned raw through getFieldValue rather than
     * resolved as a namespace.
     */
    private final Field   distinctOperationFieldNameField;

    /**
     * The command objects are returned as they are read, with null when the field is missing,
     * unlike the "" default that filters get.
     */
    private final Field   commandReadOperationCommandField;
    private final Field   commandWriteOperationCommandField;

    /**
     * Rename reads the field named "originalNamespace", so the name reported is the source
     * collection of the rename.
     */
    private final Field   renameCollectionOperationOriginalNamespaceField;
    private final Field   dropCollectionOperationNamespaceField;
    private final Field   dropIndexOperationNamespaceField;

    /**
     * Every driver class is looked up in its own try block, so a class or member missing from the
     * loaded driver nulls only the handles of that block. Results go to local variables first. A
     * final field assigned inside a try could be left unassigned when the catch runs, which Java's
     * definite-assignment rules reject. The block of assignments at the end therefore sets each
     * final field exactly once.
     */
    public Mongo4AsyncLoaderContextImpl() {
        // @formatter:off
        Method    mixedBulkWriteGetNamespace              = null;
        Method    mixedBulkWriteGetWriteRequests          = null;
        Method    writeRequestGetType                     = null;
        Method    updateRequestGetFilter                  = null;
        Method    deleteRequestGetFilter                  = null;
        Method    namespaceGetCollectionName              = null;
        Field     createIndexesNamespace                  = null;
        Class     findAndReplaceClass                     = null;
        Class     findAndDeleteClass                      = null;
        Class     findAndUpdateClass                      = null;
        Method    baseFindAndModifyGetNamespace           = null;
        Method    findAndReplaceGetFilter                 = null;
        Method    findAndDeleteGetFilter                  = null;
        Method    findAndUpdateGetFilter                  = null;
        Method    findGetFilter                           = null;
        Method    findGetNamespace                        = null;
        Method    countGetFilter                          = null;
        Field     countNamespace                          = null;
        Method    countDocumentsGetFilter                 = null;
        Field     countDocumentsNamespace                 = null;
        Field     estimatedDocumentCountNamespace         = null;
        Method    mapReduceInlineGetFilter                = null;
        Method    mapReduceInlineGetNamespace             = null;
        Method    mapReduceCollectionGetFilter            = null;
        Method    mapReduceCollectionGetNamespace         = null;
        Method    aggregateImplGetPipeline                = null;
        Method    aggregateImplGetNamespace               = null;
        Method    aggregateToCollectionGetPipeline        = null;
        Field     aggregateToCollectionNamespace          = null;
        Method    distinctGetFilter                       = null;
        Field     distinctNamespace                       = null;
        Field     distinctFieldName                       = null;
        Field     commandReadCommand                      = null;
        Field     commandWriteCommand                     = null;
        Field     dropIndexNamespace                      = null;
        Field     renameCollectionOriginalNamespace       = null;
        Field     dropCollectionNamespace                 = null;
        // @formatter:on

        try {
            // Class.forName(String) resolves through the loader of this class. Catching Throwable
            // also covers linkage errors such as NoClassDefFoundError, not only
            // ClassNotFoundException.
            Class operationClass = Class.forName("com.mongodb.internal.operation.MixedBulkWriteOperation");
            mixedBulkWriteGetNamespace     = MethodLookup.findMethodHierarchy(operationClass, "getNamespace", MethodLookup.EMPTY_CLASSES).method;
            // Lookups within a block run in order: if this one throws, the getNamespace handle
            // assigned just above stays set, so the namespace can be available without the write
            // requests.
            mixedBulkWriteGetWriteRequests = MethodLookup.findMethodHierarchy(operationClass, "getWriteRequests", MethodLookup.EMPTY_CLASSES).method;
        } catch (Throwable e) {
        }

        try {
            Class writeRequestClass = Class.forName("com.mongodb.internal.bulk.WriteRequest");
            writeRequestGetType     = MethodLookup.findMethodHierarchy(writeRequestClass, "getType", MethodLookup.EMPTY_CLASSES).method;
        } catch (Throwable e) {
        }

        try {
            Class updateRequestClass = Class.forName("com.mongodb.internal.bulk.UpdateRequest");
            updateRequestGetFilter   = MethodLookup.findMethodHierarchy(updateRequestClass, "getFilter", MethodLookup.EMPTY_CLASSES).method;
        } catch (Throwable e) {
        }

        try {
            Class deleteRequestClass = Class.forName("com.mongodb.internal.bulk.DeleteRequest");
            deleteRequestGetFilter   = MethodLookup.findMethodHierarchy(deleteRequestClass, "getFilter", MethodLookup.EMPTY_CLASSES).method;
        } catch (Throwable e) {
        }

        try {
            Class namespaceClass       = Class.forName("com.mongodb.MongoNamespace");
            namespaceGetCollectionName = MethodLookup.findMethodHierarchy(namespaceClass, "getCollectionName", MethodLookup.EMPTY_CLASSES).method;
        } catch (Throwable e) {
        }

        try {
            Class createIndexesClass  = Class.forName("com.mongodb.internal.operation.CreateIndexesOperation");
            // CreateIndexesOperation is read through a field rather than a getter, so its handle
            // feeds the Field overload.
            createIndexesNamespace    = MethodLookup.findFieldHandle(createIndexesClass, "namespace").field;
        } catch (Throwable e) {
        }

        try {
            Class baseFindAndModifyClass  = Class.forName("com.mongodb.internal.operation.BaseFindAndModifyOperation");
            baseFindAndModifyGetNamespace = MethodLookup.findMethodHierarchy(baseFindAndModifyClass, "getNamespace", MethodLookup.EMPTY_CLASSES).method;
        } catch (Throwable e) {
        }

        try {
            // The class is stored before its getFilter lookup, so the class stays available for
            // operation-name matching even when the filter getter cannot be found.
            findAndReplaceClass          = Class.forName("com.mongodb.internal.operation.FindAndReplaceOperation");
            findAndReplaceGetFilter      = MethodLookup.findMethodHierarchy(findAndReplaceClass, "getFilter", MethodLookup.EMPTY_CLASSES).method;
        } catch (Throwable e) {
        }

        try {
            findAndDeleteClass          = Class.forName("com.mongodb.internal.operation.FindAndDeleteOperation");
            findAndDeleteGetFilter      = MethodLookup.findMethodHierarchy(findAndDeleteClass, "getFilter", MethodLookup.EMPTY_CLASSES).method;
        } catch (Throwable e) {
        }

        try {
            findAndUpdateClass          = Class.forName("com.mongodb.internal.operation.FindAndUpdateOperation");
            findAndUpdateGetFilter      = MethodLookup.findMethodHierarchy(findAndUpdateClass, "getFilter", MethodLookup.EMPTY_CLASSES).method;
        } catch (Throwable e) {
        }

        try {
            Class findClass = Class.forName("com.mongodb.internal.operation.FindOperation");
            findGetFilter     = MethodLookup.findMethodHierarchy(findClass, "getFilter", MethodLookup.EMPTY_CLASSES).method;
            // If only this lookup fails, the find filter still works while the find collection
            // name falls back to "<unknown>".
            findGetNamespace  = MethodLookup.findMethodHierarchy(findClass, "getNamespace", MethodLookup.EMPTY_CLASSES).method;
        } catch (Throwable e) {
        }

        try {
            // CountOperation mixes a getter for the filter with a direct field for the namespace;
            // either can be present without the other.
            Class countOperationClass = Class.forName("com.mongodb.internal.operation.CountOperation");
            countGetFilter      = MethodLookup.findMethodHierarchy(countOperationClass, "getFilter", MethodLookup.EMPTY_CLASSES).method;
            countNamespace      = MethodLookup.findFieldHandle(countOperationClass, "namespace").field;
        } catch (Throwable e) {
        }

        try {
            Class countDocumentsOperationClass = Class.forName("com.mongodb.internal.operation.CountDocumentsOperation");
            countDocumentsGetFilter     = MethodLookup.findMethodHierarchy(countDocumentsOperationClass, "getFilter", MethodLookup.EMPTY_CLASSES).method;
            countDocumentsNamespace     = MethodLookup.findFieldHandle(countDocumentsOperationClass, "namespace").field;
        } catch (Throwable e) {
        }

        try {
            // Only a namespace is resolved here; no filter is looked up for the estimated count.
            Class estimatedDocumentCountOperationClass     = Class.forName("com.mongodb.internal.operation.EstimatedDocumentCountOperation");
            estimatedDocumentCountNamespace  = MethodLookup.findFieldHandle(estimatedDocumentCountOperationClass, "namespace").field;
        } catch (Throwable e) {
        }

        try {
            Class mapReduceWithInlineResultsOperationClass = Class.forName("com.mongodb.internal.operation.MapReduceWithInlineResultsOperation");
            mapReduceInlineGetFilter                       = MethodLookup.findMethodHierarchy(mapReduceWithInlineResultsOperationClass, "getFilter", MethodLookup.EMPTY_CLASSES).method;
            mapReduceInlineGetNamespace                    = MethodLookup.findMethodHierarchy(mapReduceWithInlineResultsOperationClass, "getNamespace", MethodLookup.EMPTY_CLASSES).method;
        } catch (Throwable e) {
        }

        try {
            Class mapReduceToCollectionOperationClass = Class.forName("com.mongodb.internal.operation.MapReduceToCollectionOperation");
            mapReduceCollectionGetFilter              = MethodLookup.findMethodHierarchy(mapReduceToCollectionOperationClass, "getFilter", MethodLookup.EMPTY_CLASSES).method;
            mapReduceCollectionGetNamespace           = MethodLookup.findMethodHierarchy(mapReduceToCollectionOperationClass, "getNamespace", MethodLookup.EMPTY_CLASSES).method;
        } catch (Throwable e) {
        }

        try {
            Class aggregateOperationImplClass = Class.forName("com.mongodb.internal.operation.AggregateOperationImpl");
            aggregateImplGetPipeline       = MethodLookup.findMethodHierarchy(aggregateOperationImplClass, "getPipeline", MethodLookup.EMPTY_CLASSES).method;
            aggregateImplGetNamespace      = MethodLookup.findMethodHierarchy(aggregateOperationImplClass, "getNamespace", MethodLookup.EMPTY_CLASSES).method;
        } catch (Throwable e) {
        }

        try {
            Class aggregateToCollectionOperationClass = Class.forName("com.mongodb.internal.operation.AggregateToCollectionOperation");
            aggregateToCollectionGetPipeline       = MethodLookup.findMethodHierarchy(aggregateToCollectionOperationClass, "getPipeline", MethodLookup.EMPTY_CLASSES).method;
            aggregateToCollectionNamespace         = MethodLookup.findFieldHandle(aggregateToCollectionOperationClass, "namespace").field;
        } catch (Throwable e) {
        }

        try {
            Class distinctOperationClass = Class.forName("com.mongodb.internal.operation.DistinctOperation");
            distinctGetFilter      = MethodLookup.findMethodHierarchy(distinctOperationClass, "getFilter", MethodLookup.EMPTY_CLASSES).method;
            distinctNamespace      = MethodLookup.findFieldHandle(distinctOperationClass, "namespace").field;
            // fieldName is looked up last, so if it fails the distinct namespace and filter
            // handles stay set.
            distinctFieldName      = MethodLookup.findFieldHandle(distinctOperationClass, "fieldName").field;
        } catch (Throwable e) {
        }

        try {
            Class commandReadOperationClass = Class.forName("com.mongodb.internal.operation.CommandReadOperation");
            commandReadCommand = MethodLookup.findFieldHandle(commandReadOperationClass, "command").field;
        } catch (Throwable e) {
        }

        try {
            Class commandWriteOperationClass = Class.forName("com.mongodb.internal.operation.CommandWriteOperation");
            commandWriteCommand = MethodLookup.findFieldHandle(commandWriteOperationClass, "command").field;
        } catch (Throwable e) {
        }

        try {
            Class dropIndexClass = Class.forName("com.mongodb.internal.operation.DropIndexOperation");
            dropIndexNamespace   = MethodLookup.findFieldHandle(dropIndexClass, "namespace").field;
        } catch (Throwable e) {
        }

        try {
            Class renameCollectionOperationClass = Class.forName("com.mongodb.internal.operation.RenameCollectionOperation");
            // The field name here is "originalNamespace", unlike the other operations, which use
            // "namespace".
            renameCollectionOriginalNamespace    = MethodLookup.findFieldHandle(renameCollectionOperationClass, "originalNamespace").field;
        } catch (Throwable e) {
        }

        try {
            Class dropCollectionOperationClass = Class.forName("com.mongodb.internal.operation.DropCollectionOperation");
            dropCollectionNamespace            = MethodLookup.findFieldHandle(dropCollectionOperationClass, "namespace").field;
        } catch (Throwable e) {
        }

        // Each local is copied into its final field exactly once; every field ends up either null
        // or the handle that was found.
        mixedBulkWriteOperationGetNamespaceMethod       = mixedBulkWriteGetNamespace;
        mixedBulkWriteOperationGetWriteRequestsMethod   = mixedBulkWriteGetWriteRequests;
        writeRequestGetTypeMethod                       = writeRequestGetType;
        updateRequestGetFilterMethod                    = updateRequestGetFilter;
        deleteRequestGetFilterMethod                    = deleteRequestGetFilter;

        namespaceGetCollectionNameMethod                = namespaceGetCollectionName;

        createIndexesOperationNamespaceField            = createIndexesNamespace;

        findAndReplaceOperationClass                    = findAndReplaceClass;
        findAndDeleteOperationClass                     = findAndDeleteClass;
        findAndUpdateOperationClass                     = findAndUpdateClass;
        baseFindAndModifyOperationGetNamespaceMethod    = baseFindAndModifyGetNamespace;
        findAndReplaceOperationGetFilterMethod          = findAndReplaceGetFilter;
        findAndDeleteOperationGetFilterMethod           = findAndDeleteGetFilter;
        findAndUpdateOperationGetFilterMethod           = findAndUpdateGetFilter;

        findOperationGetFilterMethod                    = findGetFilter;
        findOperationGetNamespaceMethod                 = findGetNamespace;

        countOperationGetFilterMethod                   = countGetFilter;
        countOperationNamespaceField                    = countNamespace;

        countDocumentsOperationGetFilterMethod          = countDocumentsGetFilter;
        countDocumentsOperationNamespaceField           = countDocumentsNamespace;

        estimatedDocumentCountOperationNamespaceField   = estimatedDocumentCountNamespace;

        mapReduceInlineGetFilterMethod                  = mapReduceInlineGetFilter;
        mapReduceInlineGetNamespaceMethod               = mapReduceInlineGetNamespace;

        mapReduceCollectionGetFilterMethod              = mapReduceCollectionGetFilter;
        mapReduceCollectionGetNamespaceMethod           = mapReduceCollectionGetNamespace;

        aggregateOperationImplGetPipelineMethod         = aggregateImplGetPipeline;
        aggregateOperationImplGetNamespaceMethod        = aggregateImplGetNamespace;

        aggregateToCollectionOperationGetPipelineMethod = aggregateToCollectionGetPipeline;
        aggregateToCollectionOperationNamespaceField    = aggregateToCollectionNamespace;

        distinctOperationGetFilterMethod                = distinctGetFilter;
        distinctOperationNamespaceField                 = distinctNamespace;
        distinctOperationFieldNameField                 = distinctFieldName;

        commandReadOperationCommandField                = commandReadCommand;
        commandWriteOperationCommandField               = commandWriteCommand;

        dropIndexOperationNamespaceField                = dropIndexNamespace;

        renameCollectionOperationOriginalNamespaceField = renameCollectionOriginalNamespace;
        dropCollectionOperationNamespaceField           = dropCollectionNamespace;
    }

    @Override
    protected MongoProbe.ReflectionAccessor createReflectionHolder() {
        // Gives the base class a MongoAsyncProbe.MongoOperationReader built for the async
        // collection class name, in place of the plain accessor.
        return new MongoAsyncProbe.MongoOperationReader("com.mongodb.internal.async.client.AsyncMongoCollection");
    }

    @Override
    public String getWrapperClassName() {
        // The class name is in the JVM's internal slash-separated form, not the dotted form that
        // Class.forName takes.
        return "com/jprofiler/agent/callee/Mongo4Callback";
    }

    @Override
    public String getCollectionNameFromMixedBulkWriteOperation(Object operation) {
        // Returns "<unknown>" when either the getNamespace handle or the collection-name handle is
        // missing, or when the invocation throws.
        return getCollectionNameFromOperation(operation, mixedBulkWriteOperationGetNamespaceMethod);
    }

    @Override
    public List<?> getWriteRequestsFromMixedBulkWriteOperation(Object operation) {
        // Returns the driver's own list as obtained, not a copy. When the getter is missing,
        // throws or yields null, an immutable empty list is returned, so callers can iterate
        // without a null check.
        if (mixedBulkWriteOperationGetWriteRequestsMethod != null) {
            try {
                List writeRequests = (List) mixedBulkWriteOperationGetWriteRequestsMethod.invoke(operation, MethodLookup.EMPTY_ARGS);
                if (writeRequests != null) {
                    return writeRequests;
                }
            } catch (Throwable t) {
                // ignore
            }
        }
        return Collections.emptyList();
    }

    @Override
    public String getOperationNameFromWriteRequests(List<?> writeRequests) {
        // Takes the type of the first request as the name and keeps it only while every later
        // request has the same type.
        String commandName = null;
        if (null != writeRequestGetTypeMethod) {
            try {
                if (writeRequests != null && !writeRequests.isEmpty()) {
                    for (Object nextObj : writeRequests) {
                        // String.valueOf turns a null type into the string "null" and any other
                        // type into its toString().
                        String temp = String.valueOf(writeRequestGetTypeMethod.invoke(nextObj, MethodLookup.EMPTY_ARGS));
                        if (commandName == null) {
                            commandName = temp;
                            continue;
                        }

                        // For example, types INSERT, INSERT, UPDATE: the first sets "INSERT", the
                        // second matches, and the third differs, which gives "BULK_WRITE" and
                        // stops the loop. Types INSERT, INSERT give "INSERT".
                        if (!commandName.equals(temp)) {
                            commandName = "BULK_WRITE";
                            break;
                        }
                    }
                } else {
                    // A null or empty request list has no single type, so it is named
                    // "BULK_WRITE".
                    commandName = "BULK_WRITE";
                }
            } catch (Throwable t) {
                // Any failure during the loop discards a partly built name.
                commandName = "BULK_WRITE";
            }
        }
        // Also covers a missing getType handle, where commandName was never set.
        return commandName != null ? commandName : "BULK_WRITE";
    }

    @Override
    public String getCollectionNameFromCreateIndexesOperation(Object operation) {
        // Uses the Field overload, since this namespace handle is a field.
        return getCollectionNameFromOperation(operation, createIndexesOperationNamespaceField);
    }

    @Override
    public Object getFilterFromUpdateRequest(Object updateRequestObject) {
        // The request filters use getFilter, so a missing handle, a null filter or a failure all
        // come back as "".
        return getFilter(updateRequestObject, updateRequestGetFilterMethod);
    }

    @Override
    public Object getFilterFromDeleteRequest(Object deleteRequestObject) {
        return getFilter(deleteRequestObject, deleteRequestGetFilterMethod);
    }

    @Override
    public Object getFilterFromFindAndReplaceOperation(Object findAndReplaceOperation) {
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
    public String getCollectionNameFromBaseFindAndModifyOperation(Object baseOperation) {
        // Works for any of the three find-and-modify variants, because the getter was resolved on
        // their shared base class.
        return getCollectionNameFromOperation(baseOperation, baseFindAndModifyOperationGetNamespaceMethod);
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
        return getCollectionNameFromOperation(countOperation, countOperationNamespaceField);
    }

    @Override
    public Object getFilterFromCountOperation(Object countOperation) {
        return getFilter(countOperation, countOperationGetFilterMethod);
    }

    @Override
    public String getCollectionNameFromCountDocumentsOperation(Object countDocumentsOperation) {
        return getCollectionNameFromOperation(countDocumentsOperation, countDocumentsOperationNamespaceField);
    }

    @Override
    public Object getFilterFromCountDocumentsOperation(Object countDocumentsOperation) {
        return getFilter(countDocumentsOperation, countDocumentsOperationGetFilterMethod);
    }

    @Override
    public String getCollectionNameFromEstimatedDocumentCountOperation(Object estimatedDocumentCountOperation) {
        return getCollectionNameFromOperation(estimatedDocumentCountOperation, estimatedDocumentCountOperationNamespaceField);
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
    public String getCollectionNameFromMapReduceCollection(Object mapReduceCollection) {
        return getCollectionNameFromOperation(mapReduceCollection, mapReduceCollectionGetNamespaceMethod);
    }

    @Override
    public Object getFilterFromMapReduceCollection(Object mapReduceCollection) {
        return getFilter(mapReduceCollection, mapReduceCollectionGetFilterMethod);
    }

    @Override
    public Object getPipelineFromAggregateOperationImpl(Object aggregateOperationImpl) {
        // The pipeline reuses the filter helper, so a missing pipeline also comes back as ""
        // rather than null.
        return getFilter(aggregateOperationImpl, aggregateOperationImplGetPipelineMethod);
    }

    @Override
    public String getCollectionNameFromAggregateOperationImpl(Object aggregateOperationImpl) {
        return getCollectionNameFromOperation(aggregateOperationImpl, aggregateOperationImplGetNamespaceMethod);
    }

    @Override
    public Object getPipelineFromAggregateToCollectionOperation(Object aggregateToCollection) {
        return getFilter(aggregateToCollection, aggregateToCollectionOperationGetPipelineMethod);
    }

    @Override
    public String getCollectionNameFromAggregateToCollectionOperation(Object aggregateToCollection) {
        return getCollectionNameFromOperation(aggregateToCollection, aggregateToCollectionOperationNamespaceField);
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
        // Casts the raw field value to String; the result is null when the field handle is missing
        // or the read fails.
        return (String) getFieldValue(distinctOperation, distinctOperationFieldNameField);
    }

    @Override
    public Object getCommandFromCommandReadOperation(Object commandReadOperation) {
        // Returns the command object unchanged, or null when the field is missing or unreadable.
        return getFieldValue(commandReadOperation, commandReadOperationCommandField);
    }

    @Override
    public Object getCommandFromCommandWriteOperation(Object commandWriteOperation) {
        return getFieldValue(commandWriteOperation, commandWriteOperationCommandField);
    }

    @Override
    public String getCollectionNameFromDropIndexOperation(Object dropIndexOperation) {
        return getCollectionNameFromOperation(dropIndexOperation, dropIndexOperationNamespaceField);
    }

    @Override
    public String getCollectionNameFromRenameCollectionOperation(Object renameCollectionOperation) {
        // The source namespace of the rename is used, not the target.
        return getCollectionNameFromOperation(renameCollectionOperation, renameCollectionOperationOriginalNamespaceField);
    }

    @Override
    public String getCollectionNameFromDropCollectionOperation(Object dropCollectionOperation) {
        return getCollectionNameFromOperation(dropCollectionOperation, dropCollectionOperationNamespaceField);
    }

    @Override
    public String getOperationNameFromBaseFindAndModifyOperation(Object operation) {
        // Compares exact class identity, so a subclass of these operations gives null. A class
        // that failed to load leaves its field null, and that can never equal getClass(), which is
        // never null.
        Class<?> operationClass = operation.getClass();
        if (operationClass == findAndDeleteOperationClass) {
            return "findOneAndDelete";
        } else if (operationClass == findAndUpdateOperationClass) {
            return "findOneAndUpdate";
        } else if (operationClass == findAndReplaceOperationClass) {
            return "findOneAndReplace";
        }
        // null means the operation is not one of the three known find-and-modify classes.
        return null;
    }

    /**
     * Both handles are needed: namespaceGetter gets the namespace object, and getCollectionName
     * turns it into a name through namespaceGetCollectionNameMethod. Any throwable from either
     * step gives "<unknown>".
     */
    private String getCollectionNameFromOperation(Object operation, Method namespaceGetter) {
        if (namespaceGetter != null && namespaceGetCollectionNameMethod != null) {
            try {
                return getCollectionName(namespaceGetter.invoke(operation, MethodLookup.EMPTY_ARGS));
            } catch (Throwable t) {
                // ignore
            }
        }
        return UNKNOWN;
    }

    /**
     * Same rules as the Method overload, but it reads the namespace with Field.get on the
     * operation instance; access or argument errors are swallowed as well.
     */
    private String getCollectionNameFromOperation(Object operation, Field namespaceField) {
        if (namespaceField != null && namespaceGetCollectionNameMethod != null) {
            try {
                return getCollectionName(namespaceField.get(operation));
            } catch (Throwable t) {
                // ignore
            }
        }
        return UNKNOWN;
    }

    /**
     * Callers must already have checked that namespaceGetCollectionNameMethod is non-null; both
     * overloads do. A null namespace gives "<unknown>", and reflection exceptions propagate to the
     * caller's catch.
     */
    private String getCollectionName(Object namespace) throws IllegalAccessException, InvocationTargetException {
        if (namespace != null) {
            return (String) namespaceGetCollectionNameMethod.invoke(namespace, MethodLookup.EMPTY_ARGS);
        }
        return UNKNOWN;
    }

    /**
     * A null getter, a null result and a failure all give "", so callers cannot tell a missing
     * filter from an empty one. It uses only its arguments, hence static.
     */
    private static Object getFilter(Object operation, Method getter) {
        if (getter != null) {
            try {
                Object filter = getter.invoke(operation, MethodLookup.EMPTY_ARGS);
                // Returns "" rather than null, so callers always receive a non-null filter value.
                if (filter == null) {
                    return "";
                }
                return filter;
            } catch (Throwable t) {
                // ignore
            }
        }
        return "";
    }

    /**
     * Unlike getFilter, a missing field or a failed read gives null rather than "".
     */
    private static Object getFieldValue(Object operation, Field field) {
        if (field != null) {
            try {
                return field.get(operation);
            } catch (Throwable t) {
                // ignore
            }
        }
        return null;
    }

}
