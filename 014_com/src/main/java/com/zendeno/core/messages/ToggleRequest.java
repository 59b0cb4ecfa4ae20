/*
 * Carries a request id and a single boolean flag set at construction.
 */
package com.zendeno.core.messages;

public class ToggleRequest extends BaseRequest {

    private boolean flag;

    public ToggleRequest(int id, boolean flag) {
        super(id);
        this.flag = flag;
    }

    public boolean isFlag() {
        return flag;
    }
}
