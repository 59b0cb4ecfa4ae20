/*
 * Toolbar action with no target of its own. Triggering it only fires a property change named by
 * RESET_GC_PROPERTY, so whatever listens on the action does the actual reset. It starts disabled.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ResetGcHistoryAction extends ToolbarAction {
  /**
   * Listeners must register for this exact property name to hear a click.
   */
  public static final String RESET_GC_PROPERTY = "resetGC";
  private static final Icon icon16 = DialogUtil.getIcon("reset_gc_16.png");
  private static final Icon icon24 = DialogUtil.getIcon("reset_gc_24.png");

  public ResetGcHistoryAction() {
    setName4(FrontendMessages.getMessage("reset.gc.history.action"));
    putValue(SMALL_ICON, icon16);
    putValue("largeIcon", icon24);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("reset.gc.history.description"));
    setToolbarText(FrontendMessages.getMessage("reset.gc.history.toolbar"));
    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Both values are null, so the event carries no payload and listeners react to the property
    // name alone.
    firePropertyChange(RESET_GC_PROPERTY, null, null);
  }
}
