/*
 * Holds one shared INSTANCE whose createReflectionHolder hook gives the base class a
 * MongoProbe.ReflectionAccessor built for the class name com.mongodb.client.MongoCollection.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.apache5.MongoProbe;
import com.zendeno.agent.probe.apache5.ReflectionHolderBase;

public class MongoSyncLoaderContextImpl extends ReflectionHolderBase {

    public static final MongoSyncLoaderContextImpl INSTANCE = new MongoSyncLoaderContextImpl();

    @Override
    protected MongoProbe.ReflectionAccessor createReflectionHolder() {
        return new MongoProbe.ReflectionAccessor("com.mongodb.client.MongoCollection");
    }
}
