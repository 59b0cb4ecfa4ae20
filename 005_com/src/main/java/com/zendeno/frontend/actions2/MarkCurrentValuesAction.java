/*
 * Toolbar action that asks a MarkView to record its current values as a mark. It starts disabled,
 * so the owning view must enable it, and each trigger calls updateMark(false) on the view passed
 * in at construction.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.allocation2.MarkView;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class MarkCurrentValuesAction extends ToolbarAction {

  private static final Icon icon16 = DialogUtil.getIcon("mark_16.png");
  private static final Icon icon24 = DialogUtil.getIcon("mark_24.png");

  private MarkView target;

  public MarkCurrentValuesAction(MarkView target) {
    this.target = target;
    setName4(FrontendMessages.getMessage("mark.current.values.action"));
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("mark.current.values.description"));
    putValue(SMALL_ICON, icon16);
    putValue("largeIcon", icon24);
    setToolbarText(FrontendMessages.getMessage("mark.current.values.toolbar"));
    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The false flag sets this action apart from RemoveMarkAction, which calls the same method
    // with true.
    target.updateMark(false);
  }
}
