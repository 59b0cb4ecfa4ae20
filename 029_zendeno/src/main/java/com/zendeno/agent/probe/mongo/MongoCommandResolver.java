package com.zendeno.agent.probe.mongo;

/**
 * Resolver for the synchronous and legacy drivers. getOpCodeValue returns a boxed Integer, so it can be null.
 */
public interface MongoCommandResolver extends MongoResolver {
    String getCursorNamespace(Object query);

    Object getGroupKeys(Object query);

    String getCollectionName(Object query);

    Integer getOpCodeValue(Object query);

    Object getOpCode(Object query);

    Object getQuery(Object query);

    Object getMapReduceQuery(Object query);

    String getNamespaceName(Object namespace);

    String getOperationName(Object operation);

    Object getOperationQuery(Object operation);
}
