/*
 * Record and stop toggle for a ClassTrackerView chart, built on AbstractTraceToggleAction. A click
 * reaches the base toggle only when recording is already on or the chart says it can start. This
 * means a stop always goes through, while a start can be refused. The recording state is applied
 * to the chart, and getRecordCommand returns null in both directions, so this toggle supplies no
 * bookmark type.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.core.heap.BookmarkType;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.sections.memory.charts.ClassTrackerView;
import com.zendeno.frontend.sections.toplevel.common.AbstractTraceToggleAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RecordClassesAction extends AbstractTraceToggleAction {
   private static final Icon recordSmallIcon = Resources.getIcon("record_chart_16.png");
   private static final Icon recordLargeIcon = Resources.getIcon("record_chart_24.png");
   private static final Icon stopSmallIcon = Resources.getIcon("stop_chart_16.png");
   private static final Icon stopLargeIcon = Resources.getIcon("stop_chart_24.png");
   /**
    * The chart provides the frame for the base constructor and receives every recording change.
    */
   private ClassTrackerView chart;

   public RecordClassesAction(ClassTrackerView chart) {
      // The chart's frame is cast to MainFrame for the base class, and the chart field is stored
      // before initAction runs.
      super((MainFrame)chart.getFrame());
      this.chart = chart;
      this.initAction();
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // Example: if it is not recording and canStartRecording() returns false, the click is
      // dropped and nothing changes; while recording, the click always reaches super to stop.
      if (this.isRecording() || this.chart.canStartRecording()) {
         super.actionPerformed(e);
      }

   }

   @Override
   protected void setRecording(boolean recording) {
      this.chart.setRecording(recording);
   }

   @Override
   protected BookmarkType getRecordCommand(boolean start) {
      // Null for both start and stop, so no bookmark command belongs to this toggle.
      return null;
   }

   @Override
   protected Icon getSmallIcon() {
      return recordSmallIcon;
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
   public String getTrackerKey() {
      // Key for this toggle, distinct from the "alloc" key used by RecordMemoryAction.
      return "classTracker";
   }

   @Override
   protected String getLabel() {
      return Messages2.getMessage("record.classes.label");
   }

   @Override
   public String getActionName() {
      return Messages2.getMessage("record.classes.action");
   }

   @Override
   protected String getToolbarName() {
      return Messages2.getMessage("record.classes.toolbar");
   }

   @Override
   protected String getDescription() {
      return Messages2.getMessage("record.classes.description");
   }

   @Override
   public String getStopActionName() {
      return Messages2.getMessage("stop.classes.action");
   }

   @Override
   protected String getStopToolbarName() {
      return Messages2.getMessage("stop.classes.toolbar");
   }

   @Override
   protected String getStopDescription() {
      return Messages2.getMessage("stop.classes.description");
   }
}
