/*
 * Draws the method column of the call-trace table. A TraceMethodRow is shown as an optional class
 * name, the method name and an optional verbose argument list, controlled by the current
 * CallTracerSettings. Its icon shows whether the trace is stopped or started. A TraceLabelRow
 * shows its own label and icon, and any other value shows "<unknown>". getPreferredHeight measures
 * one sample row so the table can size its rows.
 */
package com.zendeno.frontend.k.b.calltrace;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer2;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.cpu.view.calltrace.rows.TraceLabelRow;
import com.zendeno.frontend.cpu.view.calltrace.rows.TraceMethodRow;
import com.zendeno.view.settings.CallTracerSettings;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

public class MethodTableCellRenderer extends SearchCellRenderer2 {
  private static final Icon START_ICON = DialogUtil.loadIcon("method_start_16.png");
  private static final Icon STOP_ICON = DialogUtil.loadIcon("method_stop_16.png");

  private CallTraceTable view;

  public MethodTableCellRenderer(CallTraceTable view2) {
    this.view = view2;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    String text;
    Icon icon;
    if (value instanceof TraceMethodRow) {
      TraceMethodRow traceMethodRow = (TraceMethodRow)value;

      // The CallTracerView returned by the table supplies the owner that leads to the session
      // panel, and it also supplies the current settings.
      CallTracerView traceView = view.clearSearchHighlights();

      MethodDescriptor2 md = ((FrontendContext)traceView.getOwner()).getSessionPanel().findMethodDesc(traceMethodRow.getMethodId());

      CallTracerSettings callTracerSessionSettings = traceView.getCurrentSession();
      StringBuilder builder = new StringBuilder();
      // With both settings on, the text is the class name, '.', the method name and then the
      // verbose argument text. With both settings off, only the method name is shown.
      if (callTracerSessionSettings.isShowClassNamesForMethods()) {
        ClassInfo classInfo = md.getClassInfo();
        if (classInfo != null) {
          builder.append(classInfo.getClassName());
        }
        else {
          // A descriptor without class info still gets a prefix when class names are on, shown as
          // "<unknown>.".
          builder.append("<unknown>");
        }
        builder.append('.');
      }
      builder.append(md.getMethodName());
      if (callTracerSessionSettings.isShowSignature()) {
        builder.append(SignatureParser.getVerboseArguments(md.getMethodSignature()));
      }
      text = builder.toString();
      // Stopped rows get the stop icon and every other method row gets the start icon.
      icon = traceMethodRow.isStopped() ? STOP_ICON : START_ICON;
    }
    else if (value instanceof TraceLabelRow) {
      TraceLabelRow traceLabelRow = (TraceLabelRow)value;
      text = traceLabelRow.getLabel();
      icon = traceLabelRow.getIcon();
    }
    else {
      text = "<unknown>";
      icon = null;
    }

    // Passes the built string instead of the row, and always passes false for hasFocus.
    super.getTableCellRendererComponent(table, text, isSelected, false, row, column);
    setIcon(icon);

    return this;
  }

  public int getPreferredHeight() {
    // Measures using a short sample text together with the start icon. The text and icon stay on
    // the component until the next render replaces them.
    setText("Test");
    setIcon(START_ICON);
    return getPreferredSize().height;
  }

}
