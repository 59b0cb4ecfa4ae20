/*
 * Draws the cells of the method trace table. Entry rows get a label built from the call info found
 * by method id and shaped by the controller's view settings, plus a start or stop icon. Other
 * trace rows supply their own label and icon. measureHeight gives a row height from a sample label
 * with an icon.
 */
package com.zendeno.frontend.hiddenelements;

import com.welneria.framework.gui.renderers.BasicTableCellRenderer;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.heap.CallInfo;
import com.zendeno.core.heap.ClassDescriptor;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.views.cpu.calltracer.tracerows.MethodEntryRow;
import com.zendeno.frontend.views.cpu.calltracer.tracerows.MethodTraceRow;
import com.zendeno.model.settings.ViewSettings;

import java.awt.Component;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JTable;

public class MethodTraceRenderer extends BasicTableCellRenderer {

   private static final Icon START_ICON = Resources.getIcon("method_start_16.png");
   private static final Icon STOP_ICON = Resources.getIcon("method_stop_16.png");

   private CallTreeTable view;

   public MethodTraceRenderer(CallTreeTable view) {
      this.view = view;
   }

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      Icon icon;
      String label;

      if (value instanceof MethodEntryRow entryRow) {
         CallTracerView controller = view.getOwner();
         // A method id with no call info fails here with a NullPointerException rather than
         // rendering a placeholder.
         CallInfo callInfo = Objects.requireNonNull(((MainFrame) controller.getFrame()).getSessionPanel().getCallInfo(entryRow.getMethodId()));
         ViewSettings viewSettings = controller.getViewSettings();

         StringBuilder labelBuilder = new StringBuilder();
         // With class names on, the label reads "Class.method"; a missing class descriptor gives
         // "<unknown>.method".
         if (viewSettings.isShowClassName()) {
            ClassDescriptor classDescriptor = callInfo.getClassDescriptor();
            if (classDescriptor != null) {
               labelBuilder.append(classDescriptor.getName());
            }
            else {
               labelBuilder.append("<unknown>");
            }
            labelBuilder.append('.');
         }
         labelBuilder.append(callInfo.getMethodName());
         // The verbose arguments from SignatureParser are appended directly after the method name,
         // with no separator added here.
         if (viewSettings.isShowArguments()) {
            String verboseSignature = SignatureParser.getVerboseArguments(callInfo.getMethodSignature());
            labelBuilder.append(verboseSignature);
         }
         label = labelBuilder.toString();
         icon = entryRow.isStop() ? STOP_ICON : START_ICON;
      } else if (value instanceof MethodTraceRow) {
         MethodTraceRow traceRow = (MethodTraceRow) value;
         label = traceRow.getLabel();
         icon = traceRow.getIcon();
      }
      else {
         icon = null;
         label = "<unknown>";
      }

      // Focus is passed as false, so no cell in this column draws a focus indication.
      super.getTableCellRendererComponent(table, label, isSelected, false, row, column);
      setIcon(icon);

      return this;
   }

   public int measureHeight() {
      // Sets sample text and the 16-pixel start icon so the preferred height covers both; this
      // overwrites the renderer's current text and icon.
      setText("Test");
      setIcon(START_ICON);
      return getPreferredSize().height;
   }
}
