/*
 * Start and stop toggle for recording call traces in the CPU view. It gives the shared toggle base
 * the icons, texts, id and bookmark type for each direction. A toggle passes the new state on to
 * the call tracer view's recording flag, and the first start on an instance shows an overhead
 * warning before that. The constructor calls updateState only after the view field is set.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.zendeno.core.heap.BookmarkType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.views.common.actions.AbstractTraceToggleAction;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.model.alerts.AlertKind;

import javax.swing.Icon;

public class CallTracerToggleAction extends AbstractTraceToggleAction {

   private static final Icon START_ICON = Resources.getIcon("call_tracer_start_16.png");
   private static final Icon START_ICON_LARGE = Resources.getIcon("call_tracer_start_24.png");
   private static final Icon STOP_ICON = Resources.getIcon("call_tracer_stop_16.png");
   private static final Icon STOP_ICON_LARGE = Resources.getIcon("call_tracer_stop_24.png");

   private CpuView view;

   /**
    * Set to true after the first started toggle and never reset, so later starts on the same
    * action skip the alert.
    */
   private boolean warningShown;

   public CallTracerToggleAction(CpuView view) {
      super(view.getFrame());
      this.view = view;
      updateState();
   }

   @Override
   protected void performToggle(boolean start) {
      // The memory warning is shown only once per action
      if (start && !warningShown) {
         // The warning is raised before setRecording is called, so the user sees it ahead of the
         // recording change.
         Resources.showAlert(view, FrontendMessages.getMessage("overhead.warning.alert"),
                 CpuMessages.getText("call.tracer.overhead.warning.message",
                         "Recording call traces can be a very memory-intensive operation.\n\nTo avoid excessive memory consumption, the number of recorded traces is capped.\nThe cap can be configured in the view settings dialog for this view."),
                 1, AlertKind.CALL_TRACER_WARNING);
         warningShown = true;
      }
      // Start and stop both end here; a stop never triggers the warning.
      view.getCallTracerView().setRecording(start);
   }

   @Override
   protected BookmarkType getBookmarkType(boolean start) {
      // Picks the bookmark type that marks where tracing began or ended.
      return start ? BookmarkType.CALL_TRACING_START : BookmarkType.CALL_TRACING_STOP;
   }

   @Override
   protected Icon getStartIcon() {
      return START_ICON;
   }

   @Override
   protected Icon getStartLargeIcon() {
      return START_ICON_LARGE;
   }

   @Override
   protected Icon getStopIcon() {
      return STOP_ICON;
   }

   @Override
   protected Icon getStopLargeIcon() {
      return STOP_ICON_LARGE;
   }

   @Override
   public String getId() {
      return "callTracer";
   }

   @Override
   protected String getLabelText() {
      return CpuMessages.getString("record.traces.label");
   }

   @Override
   public String getStartActionName() {
      return CpuMessages.getString("record.traces.action");
   }

   @Override
   protected String getStartToolbarText() {
      return CpuMessages.getString("record.traces.toolbar");
   }

   @Override
   protected String getStartDescription() {
      return CpuMessages.getString("record.traces.description");
   }

   @Override
   public String getStopActionName() {
      return CpuMessages.getString("stop.traces.action");
   }

   @Override
   protected String getStopToolbarText() {
      return CpuMessages.getString("stop.traces.toolbar");
   }

   @Override
   protected String getStopDescription() {
      return CpuMessages.getString("stop.traces.description");
   }
}
