/*
 * Save and load dialog for trigger sets, built on the generic template dialog. It supplies
 * singular and plural labels, the triggers icon and a help key. The OPEN operation is labeled
 * "Add", and all other operations keep the base label.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.templates.TemplateDialogBase;
import com.welneria.framework.templates.TemplateOperation;
import com.welneria.framework.gui.AppDialog;
import com.zendeno.frontend.settings.SessionSettingsPage;

import javax.swing.Icon;

/**
 * Save/Load dialog for trigger sets
 */
public class TriggerSetListPanel extends TemplateDialogBase {

  private static final String SETS_KEY="zendeno.sessions.triggers.sets";

  public TriggerSetListPanel(AppDialog owner) {
    super(owner);
  }

  @Override
  protected String getItemLabel(boolean plural) {
    return plural ? "trigger sets" : "trigger set";
  }

  @Override
  protected Icon getDialogIcon() {
    return SessionSettingsPage.triggersIcon;
  }

  @Override
  protected String getHelpKey() {
    return SETS_KEY;
  }

  @Override
  protected String getActionLabel(TemplateOperation action) {
    // Only OPEN is relabeled; every other operation falls through to the base class label.
    return (action==TemplateOperation.OPEN ? "Add" : super.getActionLabel(action));
  }

}
