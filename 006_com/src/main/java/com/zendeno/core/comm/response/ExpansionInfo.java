package com.zendeno.core.comm.response;

/**
 * Lets one object stand where both a MapProvider and a TreeSource are needed.
 */
public interface ExpansionInfo extends MapProvider, TreeSource {
    // no additional methods
}
