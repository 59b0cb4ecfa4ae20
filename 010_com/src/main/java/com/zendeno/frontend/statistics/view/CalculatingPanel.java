/*
 * Loading panel shown while statistics are calculated. It paints an opaque background, forwards
 * progress events to the inherited spinner, and switches the owner view between WAIT_STATE and the
 * state given at construction, "enabled" by default.
 */
package com.zendeno.frontend.statistics.view;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.core.analysis.progress.ProgressEvent;
import com.zendeno.core.analysis.progress.ProgressListener;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.export.ViewBase;

public class CalculatingPanel
   <F extends Frontend>
   extends LoadingPanel<F>
   implements ProgressListener
{
   public static final String WAIT_STATE = "wait";

   private final String state;

   public CalculatingPanel(ViewBase<F> owner) {
      this(owner, "enabled");
   }

   public CalculatingPanel(ViewBase<F> owner, String state) {
      super(owner, FrontendMessages.getMessage("calculating.data.label"));

      this.state = state;

      setOpaque(true);
      setBackground(GuiUtils.getLazyTextColor());
   }

   public void setWaitState() {
      getOwner().setState(WAIT_STATE);
   }

   public void restoreState() {
      getOwner().setState(state);
   }

   @Override
   public void progressAvailable(ProgressEvent progress) {
      // The value is passed on unchanged; LoadingPanel resets progress to 0 whenever the panel is
      // hidden.
      spinner.getIndicator().setProgress(progress.getProgress());
   }
}
