/*
 * Gives access to a TrackingSet; the request classes in this package implement it.
 */
package com.zendeno.core.calltree.request;

public interface TrackingProvider {
    TrackingSet getTracking();
}
