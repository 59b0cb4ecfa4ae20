/*
 * Toggle action that turns call tracing on or off through the profiler view's recording controller
 * and reports a start or stop recording event for the new state. The first time tracing is
 * switched on, it shows a memory overhead message. The rest of the class supplies its id, icon and
 * localized texts for the start and stop states.
 */
package com.zendeno.frontend.calltrace.table.action;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.shared.prefs.QuickstartTarget;
import com.zendeno.core.model.RecordingEvent;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.ProfilerView;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.views.common.actions.ToggleAction;

public class RecordTracesAction extends ToggleAction {
   private static final ActionIcon ICON = Dialogs.loadActionIcon("record_call_tracer.svg");
   private ProfilerView view;
   /**
    * Kept per action instance and set once the message has been shown, so later selections skip
    * it.
    */
   private boolean warningShown;

   public RecordTracesAction(ProfilerView view) {
      super(view.getFrontend());
      this.view = view;
      this.init();
   }

   @Override
   protected void setRecording(boolean selected) {
      // Only switching on can show the message; switching off goes straight to the controller.
      if (selected && !this.warningShown) {
         Dialogs.showMessage(this.view, FrontendMessages.getString("overhead.warning.alert"), CpuMessages.getText("call.tracer.overhead.warning.message", "Recording call traces can be a very memory-intensive operation.\n\nTo avoid excessive memory consumption, the number of recorded traces is capped.\nThe cap can be configured in the view settings dialog for this view."), 1, QuickstartTarget.CALL_TRACER_WARNING);
         this.warningShown = true;
      }

      // Runs whether or not the message was shown in this call.
      this.view.getRecordingController().setCallTracingEnabled(selected);
   }

   @Override
   protected RecordingEvent getRecordingEvent(boolean selected) {
      return selected ? RecordingEvent.CALL_TRACING_START : RecordingEvent.CALL_TRACING_STOP;
   }

   @Override
   public String getActionId() {
      return "callTracer";
   }

   @Override
   protected ActionIcon getActionIcon() {
      return ICON;
   }

   @Override
   protected String getLabel() {
      return CpuMessages.getString("record.traces.label");
   }

   /**
    * The start and stop texts come in matching pairs from CpuMessages, one set for each state of
    * the toggle.
    */
   @Override
   public String getStartName() {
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
   public String getStopName() {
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
