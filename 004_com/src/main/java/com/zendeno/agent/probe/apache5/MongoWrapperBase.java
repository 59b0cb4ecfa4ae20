/*
 * Adds to the reflection holder base a wrapper class name, which subclasses must supply, and a
 * settable frame listener factory that stays null until setWrapperFactory is called.
 */
package com.zendeno.agent.probe.apache5;

import com.zendeno.agent.probe.instrument.FrameListenerFactory;

public abstract class MongoWrapperBase extends ReflectionHolderBase {
    public abstract String getWrapperClassName();

    public MongoAsyncProbe.MongoOperationReader getAsyncReflectionHolder() {
        // Casts the inherited holder to MongoAsyncProbe.MongoOperationReader, so it throws
        // ClassCastException if a holder of another type was stored.
        return (MongoAsyncProbe.MongoOperationReader) getReflectionHolder();
    }


    private FrameListenerFactory wrapperFactory;

    public FrameListenerFactory getWrapperFactory() {
        return wrapperFactory;
    }

    public void setWrapperFactory(FrameListenerFactory wrapperFactory) {
        this.wrapperFactory = wrapperFactory;
    }
}
