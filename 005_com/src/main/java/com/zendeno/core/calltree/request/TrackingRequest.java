/*
 * Defines the contract for requests that carry an aggregation level, a tracking set, a location
 * path and profile filters; the self-typed parameter T lets withMode, withFlag and withFilters
 * return the concrete request type for chaining.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.model.ObjectLocation;

import java.util.List;

public interface TrackingRequest<T extends TrackingRequest> extends ObjectReadable {
    AggregationLevel getContext();

    void setContext(AggregationLevel paramContext);

    T withMode(TrackingSet paramMode);

    TrackingSet getMode();

    void setPath(List<ObjectLocation> paramList);

    T withFlag(boolean paramBoolean);

    boolean isComplete();

    List<ObjectLocation> getPath();

    ProfileFilters getFilters();

    T withFilters(ProfileFilters paramProfileFilters);
}
