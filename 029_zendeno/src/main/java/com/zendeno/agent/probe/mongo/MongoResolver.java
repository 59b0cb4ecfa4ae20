package com.zendeno.agent.probe.mongo;

import com.zendeno.agent.probe.proxy.ProbeClass;

/**
 * Common base for Mongo resolvers: what every driver generation reads from collections, map-reduce
 * and distinct calls. Accessors return null when the driver lacks the class or field.
 */
public interface MongoResolver {
    boolean isCollection(Object source);

    ProbeClass getCallbackProbeClass();

    Object getMapReduceFilter(Object query);

    String getMapReduceNamespace(Object query);

    String getCollectionNamespace(Object query);

    String getDistinctNamespace(Object query);

    Object getDistinctFilter(Object query);

    String getDistinctFieldName(Object query);
}
