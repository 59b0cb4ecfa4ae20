/*
 * Toggles allocation recording from the frontend frame by overriding the hooks of
 * AbstractTraceToggleAction: it supplies the "alloc" tracker key, the memory bookmark types, icons
 * and localized texts. Starting this recording while the "cpu" tracker is active shows a one-time
 * warning in the notification area. The warned flag keeps the warning to once, and reset clears
 * the flag. handleSnapshot forwards status events to updateState only when they concern the
 * allocation view's recording key.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.EdtRunner;
import com.zendeno.core.heap.BookmarkType;
import com.zendeno.core.source.status.StatusEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionController2;
import com.zendeno.frontend.sections.AllocationView;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.sections.toplevel.common.AbstractTraceToggleAction;

import javax.swing.Icon;

public class RecordMemoryAction extends AbstractTraceToggleAction {
   private static final Icon memorySmallIcon = Resources.getIcon("memory_16.png");
   public static final Icon recordIcon = Resources.getIcon("record_memory_16.png");
   private static final Icon recordLargeIcon = Resources.getIcon("record_memory_24.png");
   private static final Icon stopSmallIcon = Resources.getIcon("stop_memory_16.png");
   private static final Icon stopLargeIcon = Resources.getIcon("stop_memory_24.png");
   /**
    * Set once the CPU-plus-allocation warning has been shown, so later starts stay silent; after
    * reset() the next qualifying start warns again.
    */
   private boolean warned = false;

   public RecordMemoryAction(FrontendFrame frame) {
      super(frame);
      this.putValue("commonIcon", memorySmallIcon);
      this.initAction();
   }

   @Override
   public String getTrackerKey() {
      // Recording-state key for this toggle; setRecording queries the CPU tracker through the same
      // state object by the key "cpu".
      return "alloc";
   }

   @Override
   protected void setRecording(boolean recording) {
      // The allocation view is updated first and in both directions, so the warning below only
      // adds to a start and never replaces it.
      this.getMainFrame().getSections().get(AllocationView.class).setRecording(recording);
      // Warns only when recording is switched on, only while warned is false, and only if CPU
      // recording is already active; a stop never warns.
      if (recording && !this.warned && this.getMainFrame().getRecordingState().isActive("cpu")) {
         String htmlMessage = Messages2.getHtmlMessage("cpu.and.allocation.recording.warning", "<b>Discouraged combination of CPU and allocation recording</b><br/><br/>CPU recording is distorted significantly when allocation recording is active. Only use this combination for debugging purposes and not to investigate performance problems.");
         // The message goes into a label 400 wide and is shown at WARNING level, with 10000 passed
         // to the notification area as its timeout value.
         this.getMainFrame().getNotificationArea().show(EdtRunner.createLabel(400, htmlMessage), SessionController2.WARNING, 10000);
         this.warned = true;
      }

   }

   @Override
   protected BookmarkType getRecordCommand(boolean start) {
      // Maps the toggle direction to its bookmark: true gives RECORD_MEMORY_START and false gives
      // RECORD_MEMORY_STOP.
      return start ? BookmarkType.RECORD_MEMORY_START : BookmarkType.RECORD_MEMORY_STOP;
   }

   @Override
   public void reset() {
      // The base state is reset before the flag is cleared, so the next start after a reset can
      // warn again.
      super.reset();
      this.warned = false;
   }

   @Override
   protected Icon getSmallIcon() {
      return recordIcon;
   }

   @Override
   protected Icon getLargeIcon() {
      return recordLargeIcon;
   }

   @Override
   protected Icon getStopSmallIcon() {
      return stopSmallIcon;
   }

   @Override
   protected Icon getStopLargeIcon() {
      return stopLargeIcon;
   }

   @Override
   protected String getLabel() {
      return Messages2.getMessage("record.memory.label");
   }

   @Override
   public String getActionName() {
      return Messages2.getMessage("record.memory.action");
   }

   @Override
   protected String getToolbarName() {
      return Messages2.getMessage("record.memory.toolbar");
   }

   @Override
   protected String getDescription() {
      return Messages2.getMessage("record.memory.description");
   }

   @Override
   public String getStopActionName() {
      return Messages2.getMessage("stop.memory.action");
   }

   @Override
   protected String getStopToolbarName() {
      return Messages2.getMessage("stop.memory.toolbar");
   }

   @Override
   protected String getStopDescription() {
      return Messages2.getMessage("stop.memory.description");
   }

   public void handleSnapshot(StatusEvent event) {
      AllocationView allocationView = this.getMainFrame().getSections().get(AllocationView.class);
      // Events for other recordings are ignored; only a matching key passes its state and details
      // to updateState.
      if (event.appliesTo(allocationView.getRecordingKey())) {
         this.updateState(event.getState(), event.getDetails());
      }

   }
}
