/*
 * BooleanRequest whose single enabled flag is the whole payload.
 */
package com.zendeno.core.comm.messages;

public class HeapUsageRequest extends BooleanRequest {

    public HeapUsageRequest(boolean enabled) {
        super(enabled);
    }

}
