package com.zendeno.frontend.filters;

import com.zendeno.frontend.settings.components.methods.TemplateInfo;

/**
 * Reset clears the session's exceptional methods and reloads the panel.
 */
class ExceptionalAddAction implements TemplateInfo {

  final ExceptionalFilterPanel panel;

  ExceptionalAddAction(ExceptionalFilterPanel panel) {
    this.panel = panel;
  }

  @Override
  public void reset() {
    panel.getSettingsPage().getSession2().clearExceptionalMethods();
    // Rereads so the visible list matches the cleared session list.
    panel.readSettings();
  }
}
