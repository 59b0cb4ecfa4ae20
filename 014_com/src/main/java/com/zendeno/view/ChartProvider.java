/*
 * Declares one accessor that returns the unit scale a chart uses.
 */
package com.zendeno.view;

import com.zendeno.view.config.option.UnitScale;

public interface ChartProvider {

    UnitScale getChartType();

}
