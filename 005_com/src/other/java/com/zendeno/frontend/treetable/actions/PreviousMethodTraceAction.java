/*
 * Toolbar action that moves the table's selection back by calling selectPrevious on the
 * CallTraceTable it was created with. It is bound to Alt+Up and has localized name, description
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

public class PreviousMethodTraceAction extends ToolbarAction {
  /**
   * Public so that the same Alt+Up stroke is available outside this action, mirroring NEXT_KEY.
   */
  public static final KeyStroke PREVIOUS_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK);

  private static final Icon UP_ICON_16 = DialogUtil.loadIcon("method_up_16.png");
  private static final Icon UP_ICON_24 = DialogUtil.loadIcon("method_up_24.png");

  private CallTraceTable view;

  public PreviousMethodTraceAction(CallTraceTable view) {
    this.view = view;
    setName4(CpuMessages.getString("skip.to.previous.method.trace.action"));
    putValue(Action.SMALL_ICON, UP_ICON_16);
    // The 24-pixel icon is stored under the plain "largeIcon" key, next to the standard small
    // icon.
    putValue("largeIcon", UP_ICON_24);
    putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("skip.to.previous.method.trace.description"));
    putValue(Action.ACCELERATOR_KEY, PREVIOUS_KEY);
    setToolbarText(CpuMessages.getString("skip.to.previous.method.trace.toolbar"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    view.selectPrevious();
  }

}
