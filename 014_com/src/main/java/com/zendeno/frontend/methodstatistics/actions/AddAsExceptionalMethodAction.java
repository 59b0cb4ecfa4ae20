/*
 * Registers the method selected in a method statistics panel as an exceptional method. The action
 * resolves the selected row's method id to a MethodInfo2 through the session frame's main panel,
 * then adds it under the panel's current filter scope. It starts disabled, and the panel's
 * onSelectionChanged enables it only while a row is selected.
 */
package com.zendeno.frontend.methodstatistics.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.ThreadSampleData;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views2.common.exceptional.actions.ExceptionalMethodAction;
import com.zendeno.frontend.methodstatistics.MethodStatisticsPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddAsExceptionalMethodAction extends ToolbarAction
{
  /**
   * Reuses the shared exceptional-method action's icon so both entries look the same.
   */
  private static final Icon ICON = ExceptionalMethodAction.ICON;

  private MethodStatisticsPanel panel;

  public AddAsExceptionalMethodAction(MethodStatisticsPanel panel)
  {
    this.panel = panel;

    putValue("Name", "Add As Exceptional Method");
    putValue("ShortDescription", "Add the selected method as an exceptional method");
    putValue("SmallIcon", ICON);

    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    ThreadSampleData method = this.panel.getSelectedMethod();
    // A null selection is a plain no-op, so a stale enabled state cannot throw here.
    if (method == null) return;

    SessionFrame frame = (SessionFrame)this.panel.getSessionFrame();
    // The id lookup may find nothing, and in that case no exceptional method is added.
    MethodInfo2 mi = frame.getMainPanel().findMethod(method.getMethodId());
    if (mi != null)
      frame.addExceptionalMethod(mi, this.panel.getFilterScope());
  }
}
