/*
 * Reports the PrimaryMeasure of a settings object; SizeScaleSettings answers SIZE.
 */
package com.zendeno.view.settings;

import com.zendeno.views.options.PrimaryMeasure;

public interface MetricProvider {
    PrimaryMeasure getMetric();
}
