/*
 * Single-method callback that receives an AggregationChangeEvent through changed.
 */
package com.zendeno.frontend.d.display;

public interface AggregationListener {
    void changed(AggregationChangeEvent event);
}
