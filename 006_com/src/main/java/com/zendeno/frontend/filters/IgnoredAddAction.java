package com.zendeno.frontend.filters;

import com.zendeno.frontend.settings.components.methods.TemplateInfo;

/**
 * Reset clears the session's ignored methods and reloads the panel's list.
 */
class IgnoredAddAction implements TemplateInfo {

  final IgnoredFilterPanel panel;

  IgnoredAddAction(IgnoredFilterPanel panel) {
    this.panel = panel;
  }

  @Override
  public void reset() {
    panel.getSettingsPage().getSession2().clearIgnoredMethods();
    // Reread so the list reflects the now empty session list.
    panel.readSettings();
  }
}
