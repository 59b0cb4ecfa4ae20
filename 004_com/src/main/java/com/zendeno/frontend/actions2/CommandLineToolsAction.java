/*
 * Points the user at the agent jar by passing its file path to Util.showPath when the action
 * fires.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.attach.AgentJar;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.install4j.api.Util;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class CommandLineToolsAction extends ToolbarAction {
  /**
   * Icons are static, so they are loaded once and shared by every instance of this action.
   */
  private static final Icon smallIcon = FrontendUtil.loadImage("terminal_16.png");
  private static final Icon largeIcon = FrontendUtil.loadImage("terminal_24.png");

  public CommandLineToolsAction() {
    putValue(NAME, FrontendMessages.getMessage("reveal.command.line.tools.action"));
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("reveal.command.line.tools.description"));
    putValue(SMALL_ICON, smallIcon);
    // The larger icon is stored under the custom "largeIcon" key rather than a standard Swing key,
    // alongside the toolbar text set below.
    putValue("largeIcon", largeIcon);
    setToolbarText(FrontendMessages.getMessage("reveal.command.line.tools.toolbar"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Fails if getAgentJarFile returns null, since getPath is called on it directly.
    Util.showPath(AgentJar.getAgentJarFile().getPath());
  }
}
