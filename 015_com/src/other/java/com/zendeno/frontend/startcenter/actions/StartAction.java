/*
 * Context action labeled Start with an icon; invoking it asks the sessions panel to open its
 * selected entry.
 */
package com.zendeno.frontend.startcenter.actions;

import com.welneria.framework.gui.actions.context.ContextAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.startcenter.SessionsPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class StartAction extends ContextAction<SessionsPanel> {
  private static final Icon startIcon = FrontendUtil.loadIcon("start_session_16.png");

  public StartAction(SessionsPanel sessionsPanel) {
    super(sessionsPanel);
    // No tooltip or accelerator is set, unlike the copy action.
    putValue(Action.NAME, "Start");
    putValue(Action.SMALL_ICON, startIcon);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    getContext().openSelected();
  }
}
