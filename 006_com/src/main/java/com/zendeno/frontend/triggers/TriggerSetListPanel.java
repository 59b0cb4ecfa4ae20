package com.zendeno.frontend.triggers;

import com.welneria.framework.files.FileAction;
import com.welneria.framework.files.FileHandler;
import com.welneria.framework.gui.AppDialog;
import com.zendeno.frontend.settings.SessionSettingsPage;

import javax.swing.Icon;

/**
 * Save/Load dialog for trigger sets
 */
public class TriggerSetListPanel extends FileHandler {

  private static final String SETS_KEY="zendeno.sessions.triggers.sets";

  public TriggerSetListPanel(AppDialog owner) {
    super(owner);
  }

  @Override
  protected String getItemLabel(boolean plural) {
    return plural ? "trigger sets" : "trigger set";
  }

  @Override
  protected Icon getIcon() {
    return SessionSettingsPage.triggersIcon;
  }

  @Override
  protected String getHelpKey() {
    return SETS_KEY;
  }

  /**
   * Opening a set adds its triggers to the list rather than replacing them, so the open action is
   * labelled "Add".
   */
  @Override
  protected String getActionLabel(FileAction action) {
    return (action==FileAction.OPEN ? "Add" : super.getActionLabel(action));
  }

}
