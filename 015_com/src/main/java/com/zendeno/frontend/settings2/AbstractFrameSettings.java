package com.zendeno.frontend.settings2;

import com.zendeno.frontend.frame.MainFrame;

/**
 * Adds nothing to AbstractChartSettings. VmTelemetrySettings extends it.
 */
public abstract class AbstractFrameSettings<F extends MainFrame> extends AbstractChartSettings<F> {
   protected AbstractFrameSettings(F frontend) {
      super(frontend);
   }
}
