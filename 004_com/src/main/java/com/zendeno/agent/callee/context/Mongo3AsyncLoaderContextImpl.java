/*
 * Configures the Mongo wrapper base for the async driver. Its reader targets the
 * com.mongodb.async.client.MongoCollection class, and getWrapperClassName returns a callback class
 * name in slash-separated internal form.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.apache5.MongoAsyncProbe;
import com.zendeno.agent.probe.apache5.MongoProbe;
import com.zendeno.agent.probe.apache5.MongoWrapperBase;

public class Mongo3AsyncLoaderContextImpl extends MongoWrapperBase {

    public static final Mongo3AsyncLoaderContextImpl INSTANCE = new Mongo3AsyncLoaderContextImpl();

    @Override
    protected MongoProbe.ReflectionAccessor createReflectionHolder() {
        return new MongoAsyncProbe.MongoOperationReader("com.mongodb.async.client.MongoCollection");
    }

    @Override
    public String getWrapperClassName() {
        return "com/jprofiler/agent/callee/Mongo3Callback";
    }

}
