package com.zendeno.core.calltree.request;

import com.zendeno.core.model.ThreadRecord;

import java.util.Set;

/**
 * Extends TrackingRequest with the thread status scope and the set of threads a request is limited
 * to.
 */
public interface ThreadSelectable<T extends ThreadSelectable> extends TrackingRequest<T> {
    CallTreeScope getThreadStatus();

    Set<ThreadRecord> getThreadIds();
}
