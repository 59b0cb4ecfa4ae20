package com.zendeno.core.comm.response;

/**
 * Answer to HPROF_DUMP once the agent has written the HPROF file: only the base fields. A failed
 * dump comes back as an ErrorResponse instead.
 */
public class HprofDumpResponse extends ProfilingData {

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }
}
