/*
 * Draws each entry of the hidden-elements list as a text and an icon, both chosen by the filter's
 * type. Thread filters show a thread name and method filters show method text built by
 * NodeTextBuilder, with both looked up by id in the session panel. The session panel is reached
 * through the owning dialog, its view and that view's owner. String and class filters carry their
 * text themselves, and any other value shows a placeholder with no icon.
 */
package com.zendeno.frontend.k.b.calltrace;

import com.welneria.framework.gui.quicksearch.ListItemRenderer;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.d.display.NodeTextBuilder;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.cpu.view.calltrace.filters.ClassFilter;
import com.zendeno.frontend.cpu.view.calltrace.filters.MethodFilter;
import com.zendeno.frontend.cpu.view.calltrace.filters.StringFilter;
import com.zendeno.frontend.cpu.view.calltrace.filters.ThreadFilter;
import com.zendeno.frontend.cpu.view.calltrace.rows.TraceGroupRow;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;

public class FilterListCellRenderer extends ListItemRenderer {
  /**
   * Dialog whose view leads to the session panel that thread and method ids are resolved against.
   */
  private HiddenElementsDialog owner;

  public FilterListCellRenderer(HiddenElementsDialog hiddenElementsDialog) {
    owner = hiddenElementsDialog;
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    String text;
    Icon icon;
    if (value instanceof ThreadFilter) {
      ThreadRecord threadRecord = getSessionPanel().getTypeById(((ThreadFilter)value).getThreadId());
      // A thread id with no matching record shows "<Unknown thread>" but keeps the group icon.
      text = threadRecord != null ? threadRecord.getThreadName() : "<Unknown thread>";
      icon = TraceGroupRow.groupIcon;
    }
    else if (value instanceof StringFilter) {
      text = ((StringFilter)value).getValue();
      icon = NodeIcons.packageIcon;
    }
    else if (value instanceof ClassFilter) {
      text = ((ClassFilter)value).getClassInfo().getClassName();
      icon = NodeIcons.classIcon;
    }
    else if (value instanceof MethodFilter) {
      MethodDescriptor2 methodDescriptor = getSessionPanel().findMethodDesc(((MethodFilter)value).getMethodId());
      if (methodDescriptor != null) {
        StringBuilder builder = new StringBuilder();
        // Builds the method's node text at METHOD aggregation level into the builder. It uses the
        // descriptor's own class info and the same session panel.
        NodeTextBuilder.appendNodeTextAndCollect(builder, methodDescriptor.getClassInfo(), methodDescriptor, 0, AggregationLevel.METHOD, true, true, getSessionPanel());
        text = builder.toString();
      }
      else {
        // An id the session panel cannot resolve still gets the method icon.
        text = "<Unknown method>";
      }
      icon = NodeIcons.methodIcon;
    }
    else {
      text = "<unknown filter>";
      icon = null;
    }

    // The super call gets the computed text rather than the filter object. The icon is set after
    // it, so this renderer's icon is the one shown.
    super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    setIcon(icon);
    return this;
  }

  private SessionPanel getSessionPanel() {
    // The view's owner must be a FrontendContext, or the cast throws ClassCastException.
    return ((FrontendContext)owner.getView().getOwner()).getSessionPanel();
  }

}
