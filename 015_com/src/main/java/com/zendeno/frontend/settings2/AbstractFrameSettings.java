/*
 * Intermediate chart-settings base that adds no behavior of its own and only hands the frontend
 * context on to its parent constructor.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendContext;

public abstract class AbstractFrameSettings<F extends FrontendContext> extends AbstractChartSettings<F> {
   protected AbstractFrameSettings(F frontend) {
      super(frontend);
   }
}
