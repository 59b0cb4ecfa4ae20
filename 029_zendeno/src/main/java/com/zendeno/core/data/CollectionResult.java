/*
 * Result carrying frame references with two flags, one for whether they came from a cache and one
 * for whether the work finished, or a failure cause.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap2.FrameRef2;

import java.util.Collection;
import java.util.Collections;

public class CollectionResult extends FailedData {

    private Collection<FrameRef2> items;

    private boolean fromCache;

    private boolean finished;


    public CollectionResult(Collection<FrameRef2> items, boolean fromCache, boolean finished) {
        this.items = items;
        this.fromCache = fromCache;
        this.finished = finished;
    }


    /**
     * On failure the items become an empty list, so callers can iterate without a null check, and
     * finished stays false.
     */
    public CollectionResult(Throwable cause, boolean fromCache) {
        super(cause);
        this.fromCache = fromCache;
        items = Collections.emptyList();
    }


    public Collection<FrameRef2> getItems() {
        return items;
    }


    public boolean isFromCache() {
        return fromCache;
    }


    public boolean isFinished() {
        return finished;
    }
}
