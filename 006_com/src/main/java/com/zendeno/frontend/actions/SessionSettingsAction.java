/*
 * Toolbar action that opens the shared session settings page for the frontend's current session.
 * Callers may set a settings name and title before triggering it. Both go to the page as its
 * pending key and title and are then cleared, so they apply to one opening only.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.SessionSettingsPage;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class SessionSettingsAction extends ToolbarAction {
  public static final Icon smallIcon = FrontendUtil.loadImage("settings_16.png");
  public static final Icon largeIcon = FrontendUtil.loadImage("settings_24.png");
  private FrontendFrame frontend;
  private String settingsName;
  private String settingsTitle;

  public SessionSettingsAction(FrontendFrame frontend) {
    this.frontend = frontend;
    this.setEnabled(false);
    this.putValue("Name", "Session Settings");
    this.putValue("toolbarText", new String[]{"Session", "Settings"});
    this.putValue("SmallIcon", smallIcon);
    this.putValue("largeIcon", largeIcon);
    this.putValue("ShortDescription", "Settings for the current session");
  }

  public void setSettingsName(String settingsName) {
    this.settingsName = settingsName;
  }

  public void setSettingsTitle(String settingsTitle) {
    this.settingsTitle = settingsTitle;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // The page's owner is the window that findWindow gets from the event; when there is none, the
    // frontend's main window is used instead.
    Window window = this.findWindow(event);
    if (window == null) {
      window = this.frontend.getWindowHandle();
    }

    SessionSettingsPage page = SessionSettingsPage.getInstance(window, this.frontend);
    page.setSession(this.frontend.getSession2());
    page.setPendingKey(this.settingsName);
    // Because the value is cleared right after it is handed over, a later trigger with no new
    // setter call passes null.
    this.settingsName = null;
    page.setPendingTitle(this.settingsTitle);
    this.settingsTitle = null;
    // The page applies the edited settings itself (its Apply button chain).
    page.setVisible(true);

  }
}
