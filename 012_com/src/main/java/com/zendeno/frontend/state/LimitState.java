/*
 * Extends the index state with a limit, which starts at 0.
 */
package com.zendeno.frontend.state;

public class LimitState extends IndexState {

    private int limit;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
