/*
 * Forwards progress values to a HeapTask under one fixed ProgressPhase. The static block resolves
 * a Method for progress(long) when the class loads so callers can invoke it reflectively; if
 * lookup fails, class loading fails with a RuntimeException.
 */
package com.zendeno.core.dominator;

import com.zendeno.core.analysis.HeapTask;
import com.zendeno.core.comm.ComputationException;
import com.zendeno.core.comm.progress.ProgressPhase;

import java.lang.reflect.Method;

public class ProgressReporter {
   private final HeapTask analysisPhaser;
   private final ProgressPhase progressState;
   public static final Method METHOD;

   public ProgressReporter(HeapTask analysisPhaser, ProgressPhase progressState) {
      this.analysisPhaser = analysisPhaser;
      this.progressState = progressState;
   }

   public void progress(long value) throws ComputationException {
      this.analysisPhaser.reportProgress(this.progressState, value);
   }

   static {
      Method method;
      try {
         method = ProgressReporter.class.getMethod("progress", Long.TYPE);
      } catch (NoSuchMethodException e) {
         throw new RuntimeException(e);
      }

      METHOD = method;
   }
}
