/*
 * Toolbar action that sends the RUN_GC agent command through the frame's command executor and then
 * shows a status-bar notification with the recycle icon. It starts disabled, and nothing in this
 * class enables it.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.agent.AgentCommand;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

public class RunGcAction extends ToolbarAction {
  private final static ActionIcon icon = Dialogs.loadIcon("recycle.svg");
  private Frontend frame;

  public RunGcAction(Frontend frame) {
    this.frame = frame;

    setActionName(FrontendMessages.getString("run.gc.action"));
    setToolbarText(FrontendMessages.getString("run.gc.toolbar"));
    icon.applyTo(this);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getString("run.gc.description"));
    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    frame.getCommandExecutor().execute(AgentCommand.RUN_GC);
    // The notice follows the execute call and only reports that collection was triggered.
    frame.getStatusBar().showNotification(FrontendMessages.getString("garbage.collection.triggered.label"), icon.getIcon());
  }
}
