/*
 * Lets a caller get an AggregationHost through one getter.
 */
package com.zendeno.frontend.tree2;

public interface HostProvider
{
    AggregationHost getHostView();
}
