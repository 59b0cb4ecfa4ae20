/*
 * Sets up the generic item manager for trigger groups: singular and plural labels, the settings
 * key its state is kept under, the small triggers icon, and the OPEN action relabelled "Add".
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.trigger.TriggerGroup;
import com.sylanex.gui.items.ActionKind;
import com.sylanex.gui.items.ItemManager;
import com.welneria.framework.gui.BaseDialog;

import javax.swing.Icon;

public class TriggerSetManager extends ItemManager<TriggerGroup> {
  private static final String SETS_KEY = "zendeno.sessions.triggers.sets";

  public TriggerSetManager(BaseDialog owner) {
    super(owner);
  }

  protected String getItemsLabel(boolean upperCase) {
    return upperCase ? "trigger sets" : "trigger set";
  }

  protected String getSettingsKey() {
    return SETS_KEY;
  }

  protected Icon getIcon() {
    return SessionSettingsDialog.TRIGGERS_ICON_SMALL;
  }

  protected String getActionLabel(ActionKind action) {
    // Only OPEN is renamed. Every other action keeps the manager's default label.
    if (action == ActionKind.OPEN) return "Add";
    return super.getActionLabel(action);
  }
}
