/*
 * A call statistics view that always turns counting off and reports instrumentation only when
 * built with RecordingMode.INSTRUMENTATION; the mode is stored before initialize() runs.
 */
package com.zendeno.frontend.view.calltree;

import com.zendeno.core.command.request.RecordingMode;
import com.zendeno.frontend.calltree.CallStatistics;

public class InstrumentationCallTreeView extends CallStatistics {
   private RecordingMode mode;

   public InstrumentationCallTreeView(boolean enabled, RecordingMode mode) {
      super(enabled);
      this.mode = mode;
      this.initialize();
   }

   @Override
   protected boolean isCountingEnabled() {
      return false;
   }

   @Override
   protected boolean isInstrumentation() {
      return this.mode == RecordingMode.INSTRUMENTATION;
   }
}
