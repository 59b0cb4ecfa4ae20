/*
 * Carries a request id and one enabled flag that cannot change after construction.
 */
package com.zendeno.core.messages;

public class FlagRequest extends BaseRequest {
    private boolean enabled;

    public FlagRequest(int id, boolean enabled) {
        super(id);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
