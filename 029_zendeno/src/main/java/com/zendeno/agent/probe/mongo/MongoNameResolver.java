package com.zendeno.agent.probe.mongo;

/**
 * Resolver for the 3.x async driver: namespaces and filters of its iterables.
 */
public interface MongoNameResolver extends MongoResolver {
    String getNamespaceString(Object namespace);

    String describeNamespace(Object namespace);

    Object getCommonFilter(Object filterContainer);

    String getFindNamespace(Object iterable);

    Object getFindFilter(Object iterable);

    String getAggregateNamespace(Object iterable);

    Object getAggregatePipeline(Object iterable);
}
