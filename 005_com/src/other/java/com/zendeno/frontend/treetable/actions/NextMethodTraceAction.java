/*
 * Toolbar action that moves the table's selection forward by calling selectNext on the
 * CallTraceTable it was created with. It is bound to Alt+Down and has localized name, description
 * and toolbar text.
 */
package com.zendeno.frontend.treetable.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.k.b.calltrace.CallTraceTable;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class NextMethodTraceAction extends ToolbarAction {
  /**
   * Public so that the same Alt+Down stroke is available outside this action.
   */
  public static final KeyStroke NEXT_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK);

  private static final Icon DOWN_ICON_16 = DialogUtil.loadIcon("method_down_16.png");
  private static final Icon DOWN_ICON_24 = DialogUtil.loadIcon("method_down_24.png");

  private CallTraceTable view;

  public NextMethodTraceAction(CallTraceTable view) {
    this.view = view;
    setName4(CpuMessages.getString("skip.to.next.method.trace.action"));
    putValue(Action.SMALL_ICON, DOWN_ICON_16);
    // The 24-pixel icon is stored under the plain "largeIcon" key, next to the standard small
    // icon.
    putValue("largeIcon", DOWN_ICON_24);
    putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("skip.to.next.method.trace.description"));
    putValue(Action.ACCELERATOR_KEY, NEXT_KEY);
    setToolbarText(CpuMessages.getString("skip.to.next.method.trace.toolbar"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    view.selectNext();
  }

}
