/*
 * Toolbar action that creates a permanent session configuration and lets the user edit it in
 * SessionSettingsDialog. Unless the dialog is canceled, the session is added to the ConfigManager
 * session list, saved asynchronously and opened. Nothing happens if the IDE integration check
 * refuses. Opening goes through the start center when it is visible, otherwise through the context
 * when it is a FrontendContext.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.filedialog.NameUtils;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SessionSettingsDialog;
import com.zendeno.frontend.startcenter.StartCenter;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;

public class NewSessionAction extends ToolbarAction {
  private static final Icon newSessionIcon = DialogUtil.loadIcon("new_session_16.png");

  private ActiveViewHolder context;

  public NewSessionAction(ActiveViewHolder context) {
    this.context = context;
    setName(FrontendMessages.getMessage("new.session.action"));
    putValue(ToolbarAction.SMALL_ICON, newSessionIcon);
    putValue(ToolbarAction.SHORT_DESCRIPTION, FrontendMessages.getMessage("new.session.description"));
  }

  public void actionPerformed(ActionEvent e) {
    if (!context.checkIdeIntegration(FrontendMessages.getString("ide.integration.launch.message"))) {
      return;
    }

    // Prefers the window the event came from and falls back to the context window when findWindow
    // returns null.
    Window window = findWindow(e);
    if (window == null) {
      window = context.getWindow();
    }

    SessionSettingsDialog d = SessionSettingsDialog.forWindow(window, context);

    ConfigManager configManager = ConfigManager.getInstance();
    List<SessionConfig2> sessionsList = configManager.getSessions();

    SessionConfig2 s = new SessionConfig2();
    // The new config is made unique against the existing sessions before the dialog shows it.
    NameUtils.makeUnique(s, sessionsList);
    s.setTemporary(false);
    d.setSessionConf(s);
    d.setVisible(true);

    if (!d.isCanceled()) {
      // The session is added to the list only after the dialog is confirmed, so a canceled dialog
      // leaves the list and the saved configuration unchanged.
      sessionsList.add(s);
      configManager.saveAsync();
      StartCenter startCenter = context.getStartCenter();
      if (startCenter.isVisible()) {
        startCenter.openWithConf(s);
        startCenter.closeWithSession();
      } else {
        if (context instanceof FrontendContext) {
          ((FrontendContext)context).openSession(s);
        }
      }
    }
  }
}
