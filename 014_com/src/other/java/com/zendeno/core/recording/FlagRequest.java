/*
 * Passes a single boolean to the BooleanRequest constructor and adds nothing of its own.
 */
package com.zendeno.core.recording;

public class FlagRequest extends BooleanRequest {
    public FlagRequest(boolean enabled) {
        super(enabled);
    }
}
