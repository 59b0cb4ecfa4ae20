/*
 * Callback with a single reset method, passed to ToStringConditionPanel's constructor.
 */
package com.zendeno.frontend.filters2;

public interface ConditionHost {
    void reset();
}
