package com.zendeno.core.graph;

/**
 * Gate of a series: decides whether the data of a series read in the given data version is kept.
 */
public interface AbstractRouter {

    public boolean accepts(int version);
}
