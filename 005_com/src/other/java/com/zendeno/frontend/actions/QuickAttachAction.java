/*
 * Toolbar action that, once the IDE integration check passes, builds a temporary LOCAL_ATTACH
 * session named Local attach and hides a visible start center. It then opens that session through
 * the FrontendContext that findAncestor returns. The session is not stored in ConfigManager or
 * saved.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings2.SessionType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.startcenter.StartCenter;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class QuickAttachAction extends ToolbarAction {
  private static final Icon quickAttachIcon = DialogUtil.loadIcon("attached_16.png");

  private FrontendContext mainFrame;

  public QuickAttachAction(FrontendContext mainFrame) {
    this.mainFrame = mainFrame;
    setName(FrontendMessages.getMessage("quick.attach.action"));
    putValue(ToolbarAction.SMALL_ICON, quickAttachIcon);
    putValue(ToolbarAction.SHORT_DESCRIPTION, FrontendMessages.getMessage("quick.attach.description"));
  }

  public void actionPerformed(ActionEvent e) {
    if (!mainFrame.checkIdeIntegration(FrontendMessages.getMessage("ide.integration.attach.message"))) {
      return;
    }

    SessionConfig2 remoteSession = new SessionConfig2();
    // Temporary, and never added to any session list here; only openSession receives it.
    remoteSession.setTemporary(true);
    remoteSession.setName("Local attach");
    remoteSession.setSessionType(SessionType.LOCAL_ATTACH);
    StartCenter startCenter = mainFrame.getStartCenter();
    if (startCenter.isVisible()) {
      startCenter.setVisible(false);
    }
    // When findAncestor returns null, the session is built and the start center hidden, but
    // nothing is opened.
    FrontendContext context = mainFrame.findAncestor(FrontendContext.class, mainFrame);
    if (context != null) {
      context.openSession(remoteSession);
    }
  }
}
