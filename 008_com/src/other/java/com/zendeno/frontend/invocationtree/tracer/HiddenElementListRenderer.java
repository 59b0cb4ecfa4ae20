/*
 * Renders the entries of the hidden-elements dialog. Each entry gets its label and icon from its
 * filter type: thread, package, class or method. Threads and methods are looked up by id in the
 * session view, and a placeholder is shown when the lookup finds nothing.
 */
package com.zendeno.frontend.invocationtree.tracer;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.common.ui.MethodLabelFormatter;
import com.zendeno.frontend.E.A.treeview.CallTreeIcons;
import com.zendeno.frontend.views.cpu.tracer.filter.ClassFilterItem;
import com.zendeno.frontend.views.cpu.tracer.filter.MethodFilterItem;
import com.zendeno.frontend.views.cpu.tracer.filter.PackageFilterItem;
import com.zendeno.frontend.views.cpu.tracer.filter.ThreadFilterItem;
import com.zendeno.frontend.views.cpu.tracer.model.HiddenElement;
import com.zendeno.frontend.SessionViewPanel;
import com.sylanex.ui.widgets.renderers.ListRendererBase;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;

public class HiddenElementListRenderer extends ListRendererBase {
  /**
   * The dialog is the only route to the session view, so the renderer needs it for every lookup.
   */
  private HiddenElementsDialog dialog;

  public HiddenElementListRenderer(HiddenElementsDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public Component getListCellRendererComponent(JList jList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    String text;
    Icon icon;

    if (value instanceof ThreadFilterItem) {
      ThreadFilterItem item = (ThreadFilterItem)value;
      // Thread ids are resolved at render time, so a thread the session no longer knows shows as
      // "<Unknown thread>".
      ThreadRecord threadRecord = sessionView().getThreadsById().get(item.getThreadId());
      if (threadRecord != null) {
        text = threadRecord.getThreadName();
      }
      else {
        text = "<Unknown thread>";
      }
      // Threads use the hidden-element thread icon, while packages, classes and methods use
      // call-tree icons.
      icon = HiddenElement.THREAD_ICON;
    }
    else if (value instanceof PackageFilterItem) {
      PackageFilterItem item = (PackageFilterItem)value;
      text = item.getPackageName();
      icon = CallTreeIcons.CALL_PACKAGE;
    }
    else if (value instanceof ClassFilterItem) {
      ClassFilterItem item = (ClassFilterItem)value;
      text = item.getClassRef().getName();
      icon = CallTreeIcons.CALL_CLASS;
    }
    else if (value instanceof MethodFilterItem) {
      MethodFilterItem item = (MethodFilterItem)value;
      // The method id maps to a ClassInfo, which supplies the class reference and method details
      // passed to the label formatter.
      ClassInfo classInfo = sessionView().getMethodsById().get(item.getMethodId());
      if (classInfo != null) {
        StringBuilder sb = new StringBuilder();
        MethodLabelFormatter.appendLabel(sb, classInfo.getClassRef(), classInfo, 0, AggregationLevel.METHOD, true, true, sessionView());
        text = sb.toString();
      }
      else {
        text = "<Unknown method>";
      }
      icon = CallTreeIcons.CALL_METHOD;
    }
    else {
      text = "<unknown filter>";
      icon = null;
    }

    // The base renderer gets the computed text instead of the raw item, and the icon is set
    // afterwards so it is the last icon set before the component is returned.
    super.getListCellRendererComponent(jList, text, index, isSelected, cellHasFocus);
    setIcon(icon);
    return this;
  }

  /**
   * Resolved through the dialog's view on every call, not cached.
   */
  private SessionViewPanel sessionView() {
    return dialog.getView().getSession().getSessionView();
  }
}
