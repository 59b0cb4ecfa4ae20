/*
 * Declares how to pull collection names, query filters, aggregation pipelines, commands and
 * operation names out of driver operation objects that arrive typed only as Object. Each kind of
 * operation gets its own small set of getters, and concrete subclasses supply the actual lookups.
 * Through MongoWrapperBase, an implementation also carries a wrapper class name, a frame listener
 * factory and a reflection holder. The constants give fixed operation names for bulk writes and
 * the three find-and-modify variants.
 */
package com.zendeno.agent.probe.apache5;

import java.util.List;

public abstract class MongoOperationAccessor extends MongoWrapperBase {
    /**
     * The bulk-write name is upper case while the three find-and-modify names are camel case, so
     * any comparison against these strings has to use exactly this spelling.
     */
    public static final String BULK_WRITE = "BULK_WRITE";
    public static final String FIND_ONE_AND_UPDATE = "findOneAndUpdate";
    public static final String FIND_ONE_AND_REPLACE = "findOneAndReplace";
    public static final String FIND_ONE_AND_DELETE = "findOneAndDelete";

    public abstract String getCollectionNameFromMixedBulkWriteOperation(Object operation);

    /**
     * The returned list has the same List<?> type that getOperationNameFromWriteRequests accepts,
     * so the two calls can be chained for a mixed bulk write: first get the requests, then derive
     * one operation name from them.
     */
    public abstract List<?> getWriteRequestsFromMixedBulkWriteOperation(Object operation);

    public abstract String getOperationNameFromWriteRequests(List<?> writeRequests);

    public abstract String getCollectionNameFromCreateIndexesOperation(Object operation);

    /**
     * Update and delete requests are the items inside a bulk write, and each has its own filter
     * getter.
     */
    public abstract Object getFilterFromUpdateRequest(Object updateRequest);

    public abstract Object getFilterFromDeleteRequest(Object deleteRequest);

    /**
     * Each find-and-modify variant has its own filter getter. Its collection name and operation
     * name come from the shared BaseFindAndModifyOperation getters further down.
     */
    public abstract Object getFilterFromFindAndReplaceOperation(Object replaceOperation);

    public abstract Object getFilterFromFindAndDeleteOperation(Object deleteOperation);

    public abstract Object getFilterFromFindAndUpdateOperation(Object updateOperation);

    public abstract String getCollectionNameFromBaseFindAndModifyOperation(Object operation);

    public abstract String getOperationNameFromBaseFindAndModifyOperation(Object operation);

    public abstract String getCollectionNameFromFindOperation(Object findOperation);

    public abstract Object getFilterFromFindOperation(Object findOperation);

    public abstract String getCollectionNameFromCountOperation(Object countOperation);

    public abstract Object getFilterFromCountOperation(Object countOperation);

    public abstract String getCollectionNameFromCountDocumentsOperation(Object operation);

    public abstract Object getFilterFromCountDocumentsOperation(Object operation);

    public abstract String getCollectionNameFromEstimatedDocumentCountOperation(Object operation);

    /**
     * Map-reduce is split into an inline variant and a to-collection variant, and each has its own
     * collection and filter getters.
     */
    public abstract String getCollectionNameFromMapReduceInline(Object mapReduceOperation);

    public abstract Object getFilterFromMapReduceInline(Object mapReduceOperation);

    public abstract String getCollectionNameFromMapReduceCollection(Object mapReduceOperation);

    public abstract Object getFilterFromMapReduceCollection(Object mapReduceOperation);

    /**
     * Aggregations yield a pipeline rather than a filter, again split into an in-place variant and
     * an output-to-collection variant.
     */
    public abstract Object getPipelineFromAggregateOperationImpl(Object operationImpl);

    public abstract String getCollectionNameFromAggregateOperationImpl(Object operationImpl);

    public abstract Object getPipelineFromAggregateToCollectionOperation(Object aggregateToCollectionOperation);

    public abstract String getCollectionNameFromAggregateToCollectionOperation(Object aggregateToCollectionOperation);

    public abstract Object getFilterFromDistinctOperation(Object distinctOperation);

    public abstract String getCollectionNameFromDistinctOperation(Object distinctOperation);

    public abstract String getFieldNameFromDistinctOperation(Object distinctOperation);

    /**
     * Command read and write operations expose only the command object; no collection name getter
     * is declared for them.
     */
    public abstract Object getCommandFromCommandReadOperation(Object commandReadOperation);

    public abstract Object getCommandFromCommandWriteOperation(Object commandWriteOperation);

    /**
     * Drop-index, rename and drop-collection operations expose only a collection name, with no
     * filter.
     */
    public abstract String getCollectionNameFromDropIndexOperation(Object dropIndexOperation);

    public abstract String getCollectionNameFromRenameCollectionOperation(Object renameCollectionOperation);

    public abstract String getCollectionNameFromDropCollectionOperation(Object dropCollectionOperation);

}
