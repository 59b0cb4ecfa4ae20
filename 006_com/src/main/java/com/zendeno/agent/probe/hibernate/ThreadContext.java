/*
 * One thread's JPA probe state: the current query, collection timing, current entity operation,
 * entity sets keyed by collection, and a stack of origins, all created together with the context.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.util.collections.AbstractOverheadPage;
import com.zendeno.agent.util.collections.LoaderCache;

import java.util.Map;

public class ThreadContext
{
    public ThreadContext()
    {
        query = new RecordingState();
        collectionState = new ProbeTiming();
        entityState = new ActiveState();
        origins = new AbstractOverheadPage();
        identityMaps = new LoaderCache();
    }

    public RecordingState query;
    public ProbeTiming collectionState;
    public ActiveState entityState;
    public Map identityMaps;
    public AbstractOverheadPage origins;
}
