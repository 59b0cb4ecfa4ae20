/*
 * Thread-based probe comparison that aggregates over all thread states with ThreadStatus2.ALL,
 * applies no filter and reports liveness as supported, reusing ThreadComparison for everything
 * else.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.comparison.wizard.thread.ThreadComparison;

public class ProbeAllComparison extends ThreadComparison {

    public ProbeAllComparison(ProbeComparison comparison) {
        super(comparison);
    }

    @Override
    protected ThreadStatus2 getAggregation() {
        return ThreadStatus2.ALL;
    }

    @Override
    protected boolean isFiltered() {
        return false;
    }

    @Override
    protected boolean supportsLiveness() {
        return true;
    }
}
