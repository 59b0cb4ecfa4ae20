package com.zendeno.view.settings;

import com.zendeno.chart.options.SizeMetric;

/**
 * A settings object whose view measures its points by one primary metric.
 */
public interface PointList {

    /**
     * Returns the metric the view measures its points by.
     */
    SizeMetric getPrimaryMeasure();
}
