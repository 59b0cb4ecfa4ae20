/*
 * Renders tracer rows as a label with an icon. A MethodEvent is shown as its method name, with the
 * class name and verbose arguments added as the display options ask, and a start or stop icon for
 * entry or exit. Any other value is rendered from its ElementLabel text and icon.
 */
package com.zendeno.frontend.invocationtree.tracer;

import com.sylanex.ui.widgets.renderers.TableRendererBase;
import com.zendeno.ui.options.DisplayOptions;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.views.cpu.tracer.model.ElementLabel;
import com.zendeno.frontend.views.cpu.tracer.model.MethodEvent;
import com.zendeno.frontend.GuiHelper;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

public class TracerTreeCellRenderer extends TableRendererBase {
  /**
   * Icons are loaded once per class and shared by all instances.
   */
  private static Icon startIcon = GuiHelper.loadIcon("method_start_16.png");
  private static Icon stopIcon = GuiHelper.loadIcon("method_stop_16.png");

  private TracerData model;

  public TracerTreeCellRenderer(TracerData model) {
    this.model = model;
  }

  @Override
  public Component getTableCellRendererComponent(final JTable jTable,
                                                 Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus,
                                                 final int row,
                                                 int column) {
    String text;
    Icon icon;

    if (value instanceof MethodEvent) {
      MethodEvent event = (MethodEvent) value;
      CpuThreadPanel view = model.getView();
      // The method id is resolved through the session view into the ClassInfo that supplies the
      // class, method name and signature.
      ClassInfo classInfo = view.getSession().getSessionView().getObjectById(event.getMethodId());
      DisplayOptions displayOptions = view.getDisplayOptions();

      StringBuilder sb = new StringBuilder();
      // Example: class "Foo", method "run" and both options on gives "Foo.run" followed by the
      // verbose arguments parsed from the signature.
      if (displayOptions.isShowClassName()) {
        sb.append(classInfo.getClassRef().getName());
        sb.append('.');
      }
      sb.append(classInfo.getMethodName());
      if (displayOptions.isShowArguments()) {
        sb.append(SignatureParser.getVerboseArguments(classInfo.getMethodSignature()));
      }
      text = sb.toString();

      // Exit events get the stop icon, and all other method events get the start icon.
      icon = event.isExit() ? stopIcon : startIcon;
    }
    else {
      // Any value that is not a MethodEvent must be an ElementLabel, or the cast fails.
      ElementLabel label = (ElementLabel)value;
      text = label.getText();
      icon = label.getIcon();
    }

    // False is always passed as the focus flag, whatever hasFocus is.
    super.getTableCellRendererComponent(jTable, text, isSelected, false, row, column);
    setIcon(icon);
    return this;
  }

  /**
   * The height is measured on sample text with the start icon, so row height allows for both text
   * and icon.
   */
  public int measurePreferredHeight() {
    setText("Test");
    setIcon(startIcon);
    return getPreferredSize().height;
  }
}
