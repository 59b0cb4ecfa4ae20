package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.start.StartCenterFrame;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;

/**
 * Creates a new session through the settings dialog, saves it and opens it.
 */
public class NewSessionAction extends ToolbarAction {
  private static final Icon smallIcon = FrontendUtil.loadImage("new_session_16.png");

  private FrameSession frontend;

  public NewSessionAction(FrameSession frontend) {
    this.frontend = frontend;
    putValue(NAME, FrontendMessages.getMessage("new.session.action"));
    putValue(SMALL_ICON, smallIcon);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("new.session.description"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The user must confirm before anything is created; declining leaves all sessions unchanged.
    if (!frontend.confirm(FrontendMessages.getMessage("ide.integration.launch.message")))
      return;

    // Prefers the window the event came from as dialog owner, falling back to the session window.
    Window owner = getEventWindow(e);
    if (owner == null)
      owner = frontend.getWindow();

    SessionSettingsDialog sessionSettingsDialog = SessionSettingsDialog.forWindow(owner, frontend);
    ConfigManager app = ConfigManager.getInstance();
    List<SessionConfig> sessions = app.getSessions();
    SessionConfig template = new SessionConfig();
    // Makes the new template distinct from existing sessions before the dialog edits it.
    com.welneria.framework.util.ListUtil.makeUnique(template, sessions);
    template.setAttachEnabled(false);
    sessionSettingsDialog.setSessionConf(template);
    sessionSettingsDialog.setVisible(true);
    // A cancelled dialog discards the template; it is never added to the session list.
    if (!sessionSettingsDialog.isCancelled()) {
      // Added and saved before opening, so the session persists even if opening fails.
      sessions.add(template);
      app.saveConfig();
      StartCenterFrame startCenter = frontend.getStartCenter();
      if (startCenter.isVisible()) {
        startCenter.openWithConfig(template);
        startCenter.closeForSession();
      } else if (frontend instanceof MainWindow) {
        ((MainWindow)frontend).openWithConfig(template);
      }
    }
  }
}
