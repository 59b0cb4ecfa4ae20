/*
 * Drop-down action listing one start action per recording profile from global settings, followed
 * by a separator and the frame's recording profile and save-profile actions. Per-profile actions
 * are cached by profile, so repeated menu builds reuse them. Enabling or disabling this action is
 * passed on to every cached action.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.DropDownAction;
import com.welneria.framework.gui.ActionIcon;
import com.zendeno.config.GlobalSettings;
import com.zendeno.config.general.RecordingProfile;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JMenu;

public class StartRecordingsAction extends DropDownAction {

  private final static ActionIcon icon = Dialogs.loadIcon("start_recordings.svg");
  /**
   * Keyed by RecordingProfile, so reuse depends on its equals and hashCode; resetMenu empties it.
   */
  private Map<RecordingProfile, StartRecordingProfileAction> recordingMenus = new HashMap<>();
  private Frontend frame;

  public StartRecordingsAction(Frontend frame) {
    super(false);
    this.frame = frame;
    initDropDown();
    setActionName(FrontendMessages.getString("start.recordings.action"));
    putValue(SHORT_DESCRIPTION, FrontendMessages.getString("start.recordings.description"));
    icon.applyTo(this);
    setToolbarText(FrontendMessages.getString("start.recordings.toolbar"));
    setEnabled(false);
  }

  @Override
  public String getMenuText() {
    return FrontendMessages.getString("start.recordings.menu");
  }

  @Override
  protected Icon getMenuIcon() {
    return icon.getIcon();
  }

  @Override
  protected void populateMenu(JMenu menu) {
    for (RecordingProfile type : GlobalSettings.getInstance().getGeneralSettings().getRecordingProfiles()) {
      StartRecordingProfileAction menu1 = recordingMenus.computeIfAbsent(type, k -> new StartRecordingProfileAction(k, frame));
      addToMenu(menu1, menu);
    }
    // Checks the cache rather than the loop, so the disabled placeholder appears when no profile
    // action is cached.
    if (recordingMenus.isEmpty()) {
      menu.add(FrontendMessages.getString("start.recordings.empty.menu")).setEnabled(false);
    }
    menu.addSeparator();
    addToMenu(frame.getRecordingProfilesAction(), menu);
    addToMenu(frame.getSaveRecordingProfileAction(), menu);
  }

  @Override
  public void setEnabled(boolean b) {
    super.setEnabled(b);
    for (StartRecordingProfileAction cm : recordingMenus.values()) {
      cm.setEnabled(b);
    }
  }

  @Override
  public void resetMenu() {
    // Drops cached profile actions before the superclass reset, so later menu builds create new
    // ones from the current settings.
    recordingMenus.clear();
    super.resetMenu();
  }
}
