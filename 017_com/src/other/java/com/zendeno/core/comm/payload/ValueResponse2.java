/*
 * Carries a ValueSource and an enabled flag fixed at construction, and reports itself as both
 * cacheable and composite. It adds no stream reading beyond what it inherits.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.model.ValueSource;

public class ValueResponse2 extends BaseResponse {
    private ValueSource source;
    private boolean enabled;
    private int count;

    public ValueResponse2(ValueSource source, boolean enabled) {
        this.source = source;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getCount() {
        return count;
    }

    public ValueSource getSource() {
        return source;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isComposite() {
        return true;
    }
}
