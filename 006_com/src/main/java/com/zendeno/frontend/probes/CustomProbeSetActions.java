package com.zendeno.frontend.probes;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.templates.TemplateDialogBase;
import com.zendeno.frontend.probe.CategoryIcons;
import com.zendeno.settings.ConfigCategory;

import javax.swing.Icon;

/**
 * Save/Load dialog for custom probe sets.
 */
public class CustomProbeSetActions extends TemplateDialogBase {

  private static final String SETS_KEY = "zendeno.sessions.probes.custom";

  public CustomProbeSetActions(AppDialog owner) {
    super(owner);
  }

  @Override
  protected String getItemLabel(boolean plural) {
    return plural ? "custom probe sets" : "custom probe set";
  }

  @Override
  protected Icon getDialogIcon() {
    return CategoryIcons.smallIcon(ConfigCategory.PROBES);
  }

  @Override
  protected String getHelpKey() {
    return SETS_KEY;
  }
}
