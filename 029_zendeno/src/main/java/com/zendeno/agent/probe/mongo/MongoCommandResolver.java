package com.zendeno.agent.probe.mongo;

/**
 * Resolver for command-level events. getBatchCount returns a boxed Integer, so it can be null.
 */
public interface MongoCommandResolver extends MongoResolver {
    String getTypeName(Object arg);

    Integer getBatchCount(Object arg);

    Object getCommandDocument(Object arg);

    Object getCursor(Object arg);

    Object getWriteResult(Object arg);

    Object getCommandSource(Object arg);

    String getCommandText(Object arg);
}
