package com.zendeno.agent.probe.mongo;

/**
 * Resolves collection and database names and objects from a probe argument.
 */
public interface MongoNameResolver extends MongoResolver {
    String resolveCollectionName(Object arg);

    Object resolveCollection(Object arg);

    String resolveDatabaseName(Object arg);

    Object resolveDatabase(Object arg);
}
