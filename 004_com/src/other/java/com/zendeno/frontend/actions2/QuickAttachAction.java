package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.start.StartCenterFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Starts a local attach session without a settings dialog.
 */
public class QuickAttachAction extends ToolbarAction {
  private static final Icon smallIcon = FrontendUtil.loadImage("attached_16.png");

  private MainWindow frontend;

  public QuickAttachAction(MainWindow frontend) {
    this.frontend = frontend;
    putValue(NAME, FrontendMessages.getMessage("quick.attach.action"));
    putValue(SMALL_ICON, smallIcon);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("quick.attach.description"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Declining the confirmation aborts before any session is created.
    if (!frontend.confirm(FrontendMessages.getMessage("ide.integration.attach.message")))
      return;

    // Throwaway config, never added to the saved sessions, unlike NewSessionAction.
    SessionConfig sc = new SessionConfig();
    sc.setAttachEnabled(true);
    sc.setName("Local attach");
    sc.setSessionType(SessionType.LOCAL_ATTACH);
    StartCenterFrame startCenter = frontend.getStartCenter();
    if (startCenter.isVisible())
      startCenter.setVisible(false);
    // If no MainWindow is found the start center stays hidden and nothing opens.
    MainWindow newFrontend = frontend.findView(MainWindow.class, frontend);
    if (newFrontend != null) {
      newFrontend.openWithConfig(sc);
    }
  }
}
