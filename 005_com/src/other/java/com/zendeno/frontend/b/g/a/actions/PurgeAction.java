/*
 * Action that calls purge() on its JvmSearchController target when triggered. Its label and
 * tooltip come from the message bundle, and its cleanup icon is loaded once into a static field
 * shared by all instances.
 */
package com.zendeno.frontend.b.g.a.actions;

import com.welneria.framework.gui.actions.TargetAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.config.jvms.JvmSearchController;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class PurgeAction extends TargetAction<JvmSearchController> {
  private static final Icon CLEANUP_ICON = DialogUtil.loadIcon("cleanup_16.png");

  public PurgeAction(JvmSearchController target) {
    super(target);
    setActionName(FrontendMessages.getMessage("purge.action"));
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("purge.description"));
    putValue(SMALL_ICON, CLEANUP_ICON);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    getTarget().purge();
  }
}
