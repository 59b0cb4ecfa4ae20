/*
 * Declares one accessor for the primary size metric that a view measures.
 */
package com.zendeno.view;

import com.zendeno.view.config.option.SizeMetric;

public interface MeasureProvider {

    SizeMetric getPrimaryMeasure();
}
