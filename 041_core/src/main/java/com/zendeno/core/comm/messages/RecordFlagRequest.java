/*
 * BooleanRequest whose one enabled flag is its entire payload.
 */
package com.zendeno.core.comm.messages;

public class RecordFlagRequest extends BooleanRequest {

    public RecordFlagRequest(boolean enabled) {
        super(enabled);
    }

}
