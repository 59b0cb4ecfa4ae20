/*
 * Callback supplied as the ignored list's action: it asks the session to reset its ignored
 * methods, then reloads the panel to show the result.
 */
package com.zendeno.frontend.filters;

import com.zendeno.frontend.config.intercept.methods.ActionCallback;

class IgnoredAddAction implements ActionCallback {

  final IgnoredFilterPanel panel;

  IgnoredAddAction(IgnoredFilterPanel panel) {
    this.panel = panel;
  }

  @Override
  public void execute() {
    panel.getSettingsPage().getSession2().resetIgnoredMethods();
    panel.onReset();
  }
}
