package com.zendeno.core.comm.results;

import com.zendeno.core.data.FailedData;

/**
 * The answer to an allocation-time request when it failed.
 */
public class ChronoResult extends FailedData {

    public ChronoResult(Throwable error) {
        super(error);
    }
}
