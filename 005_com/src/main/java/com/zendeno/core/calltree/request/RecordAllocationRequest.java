/*
 * Sends one boolean, using the BooleanWriter layout unchanged.
 */
package com.zendeno.core.calltree.request;

public class RecordAllocationRequest extends BooleanWriter {

    public RecordAllocationRequest(boolean enabled) {
        super(enabled);
    }
}
