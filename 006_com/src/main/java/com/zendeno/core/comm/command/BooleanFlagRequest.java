/*
 * Adds nothing to BooleanRequest; it only gives it a distinct type.
 */
package com.zendeno.core.comm.command;

public class BooleanFlagRequest extends BooleanRequest {
    public BooleanFlagRequest(boolean enabled) {
        super(enabled);
    }
}
