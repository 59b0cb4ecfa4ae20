package com.zendeno.agent.util.filter;

/**
 * Accepts or rejects ids (thread ids, or other ids a filter is built from).
 */
public interface ThreadIdPredicate {

    boolean test(long id);
}
