/*
 * Toolbar action that reveals the profiler's bin directory by passing its path to the install4j
 * Util.showPath call, with its own small and large terminal icons and a separate shorter toolbar
 * label.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.install4j.api.Util;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RevealCommandLineToolsAction extends ToolbarAction {
  private static final Icon terminalSmallIcon = DialogUtil.loadIcon("terminal_16.png");
  private static final Icon terminalLargeIcon = DialogUtil.loadIcon("terminal_24.png");

  public RevealCommandLineToolsAction() {
    setName(FrontendMessages.getMessage("reveal.command.line.tools.action"));
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("reveal.command.line.tools.description"));
    putValue(SMALL_ICON, terminalSmallIcon);
    // Stored under the literal key largeIcon, the same key the other actions here use for their
    // larger icon file.
    putValue("largeIcon", terminalLargeIcon);

    setToolbarText(FrontendMessages.getMessage("reveal.command.line.tools.toolbar"));
  }

  public void actionPerformed(ActionEvent e) {
    // The bin directory is handed over as a path string.
    Util.showPath(ProfilerPaths.getBinDir().getPath());
  }
}
