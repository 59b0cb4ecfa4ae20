/*
 * Context action for the sessions panel, labeled with a name, tooltip and sync icon; when invoked
 * it asks the panel to show its session details.
 */
package com.zendeno.frontend.startcenter.actions;

import com.welneria.framework.gui.actions.context.ContextAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.startcenter.SessionsPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SynchronizeConfigAction extends ContextAction<SessionsPanel> {
  public SynchronizeConfigAction(SessionsPanel sessionsPanel) {
    super(sessionsPanel);
    putValue(Action.NAME, "Synchronize Config");
    putValue(Action.SHORT_DESCRIPTION, "Synchronize the config file to the remote machine");
    putValue(Action.SMALL_ICON, FrontendUtil.loadIcon("sync_16.png"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Acts on whatever SessionsPanel was given to the constructor.
    getContext().showSessionDetails();
  }
}
