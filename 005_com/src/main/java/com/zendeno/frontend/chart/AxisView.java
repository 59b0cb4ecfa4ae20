/*
 * Abstract chart panel base that fixes its axis type to ValueAxis and passes both constructor
 * forms, with or without a detail column, to AbstractChartPanel.
 */
package com.zendeno.frontend.chart;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;

public abstract class AxisView<F extends ActiveViewHolder, T extends ValueAxis> extends AbstractChartPanel<F, T> {
  public AxisView(FilterSectionPanel<F> parent) {
    super(parent);
  }

  public AxisView(FilterSectionPanel<F> parent, DetailColumn<F> context) {
    super(parent, context);
  }
}
