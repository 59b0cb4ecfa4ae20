/*
 * Renders each entry of the hidden-elements list as a text label with an icon, and the runtime
 * type of the row picks the branch. Thread rows resolve a thread name and method rows a formatted
 * method label, both through the session panel reached via the dialog's controller and frame.
 * Label and class rows use their own text. The label string, not the row object, is handed to the
 * base renderer, and the icon is then replaced.
 */
package com.zendeno.frontend.hiddenelements;

import com.welneria.framework.gui.renderers.BasicListCellRenderer;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.stacktrace.StackFrameFormatter;
import com.zendeno.frontend.common.format.icons.Icons;
import com.zendeno.frontend.views.cpu.calltracer.rows.ClassRow;
import com.zendeno.frontend.views.cpu.calltracer.rows.LabelRow;
import com.zendeno.frontend.views.cpu.calltracer.rows.MethodRow;
import com.zendeno.frontend.views.cpu.calltracer.rows.ThreadRow;
import com.zendeno.frontend.views.cpu.calltracer.tracerows.ThreadIcons;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;

public class HiddenElementCellRenderer extends BasicListCellRenderer {

   private HiddenElementsDialog dialog;

   public HiddenElementCellRenderer(HiddenElementsDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      String label;
      Icon icon;

      // The null and default case covers a null value and any row type not listed above, which
      // gets a placeholder label and no icon.
      switch (value) {
      case ThreadRow threadRow -> {
         // A thread id with no snapshot in the session gives the placeholder name instead of
         // failing.
         ThreadRecord threadSnapshot = getViewData().getThreadSnapshot(threadRow.getThreadId());
         label = threadSnapshot != null ? threadSnapshot.getThreadName() : "<Unknown thread>";
         icon = ThreadIcons.THREAD_ICON;
      }
      case LabelRow labelRow -> {
         label = labelRow.getLabel();
         icon = Icons.LABEL_ICON;
      }
      case ClassRow classRow -> {
         label = classRow.getClassDescriptor().getName();
         icon = Icons.CLASS_ICON;
      }
      case MethodRow methodRow -> {
         MethodDescriptor2 callInfo = getViewData().getCallInfo(methodRow.getMethodId());
         if (callInfo != null) {
            StringBuilder builder = new StringBuilder();
            // Formats class and method text into the builder at METHOD aggregation, with the
            // session panel as the data source for the formatter.
            StackFrameFormatter.appendNodeLabels(builder, callInfo.getClassDescriptor(), callInfo, 0, AggregationLevel.METHOD, true, true, getViewData());
            label = builder.toString();
         }
         else {
            label = "<Unknown method>";
         }
         icon = Icons.METHOD_ICON;
      }
      case null, default -> {
         label = "<unknown filter>";
         icon = null;
      }
      }

      // The base call sets text and selection colors; setIcon must follow it so the icon chosen
      // above, possibly null, is the one shown.
      super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
      setIcon(icon);
      return this;
   }

   /**
    * Resolves the session data on every call through dialog, controller and frame; the cast
    * requires the controller's frame to be a MainFrame.
    */
   private SessionPanel getViewData() {
      return ((MainFrame) dialog.getController().getFrame()).getSessionPanel();
   }
}
