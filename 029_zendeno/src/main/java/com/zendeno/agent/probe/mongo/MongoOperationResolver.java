/*
 * Declares reads from untyped Mongo operation objects: for each operation kind, such as bulk
 * writes, find-and-modify, counts, map-reduce, aggregation and distinct, a namespace getter and
 * mostly a filter or pipeline getter. Parameters are Object, so callers need no compile-time
 * driver classes.
 */
package com.zendeno.agent.probe.mongo;

import java.util.List;

public interface MongoOperationResolver extends MongoResolver {
    /**
     * BULK_WRITE is upper case while the three find-and-modify names are camel case, so
     * exact-match comparisons depend on this spelling.
     */
    String BULK_WRITE = "BULK_WRITE";
    String FIND_ONE_AND_UPDATE = "findOneAndUpdate";
    String FIND_ONE_AND_REPLACE = "findOneAndReplace";
    String FIND_ONE_AND_DELETE = "findOneAndDelete";

    String getBulkWriteNamespace(Object query);

    /**
     * getWriteRequests returns a List<?>, the type getWriteType takes.
     */
    List<?> getWriteRequests(Object query);

    String getWriteType(List<?> queries);

    String getCreateIndexesNamespace(Object query);

    Object getUpdateFilter(Object query);

    Object getDeleteFilter(Object query);

    Object getFindAndReplaceFilter(Object query);

    Object getFindAndDeleteFilter(Object query);

    Object getFindAndUpdateFilter(Object query);

    String getFindAndModifyNamespace(Object query);

    String getFindNamespace(Object query);

    Object getFindFilter(Object query);

    String getCountNamespace(Object query);

    Object getCountFilter(Object query);

    String getCountDocumentsNamespace(Object query);

    Object getCountDocumentsFilter(Object query);

    String getEstimatedCountNamespace(Object query);

    String getMapReduceInlineNamespace(Object query);

    Object getMapReduceInlineFilter(Object query);

    String getMapReduceToCollectionNamespace(Object query);

    Object getMapReduceToCollectionFilter(Object query);

    Object getAggregatePipeline(Object query);

    String getAggregateNamespace(Object query);

    Object getAggregateToCollectionPipeline(Object query);

    String getAggregateToCollectionNamespace(Object query);

    Object getDistinctOperationFilter(Object query);

    String getDistinctOperationNamespace(Object query);

    String getDistinctOperationFieldName(Object query);

    Object getReadCommand(Object query);

    Object getWriteCommand(Object query);

    String getDropIndexNamespace(Object query);

    String getRenameCollectionNamespace(Object query);

    String getDropCollectionNamespace(Object query);

    String getFindAndModifyOperationName(Object query);

    /**
     * These three signatures repeat those in MongoCommandResolver, so one class can implement both
     * interfaces.
     */
    String getNamespaceName(Object namespace);

    String getOperationName(Object operation);

    Object getOperationQuery(Object operation);
}
