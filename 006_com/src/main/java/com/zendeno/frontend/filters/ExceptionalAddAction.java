/*
 * Callback supplied as the exceptional list's action: it clears the session's exceptional methods,
 * then reloads the panel so the list shows the emptied set.
 */
package com.zendeno.frontend.filters;

import com.zendeno.frontend.config.intercept.methods.ActionCallback;

class ExceptionalAddAction implements ActionCallback {

  final ExceptionalFilterPanel panel;

  ExceptionalAddAction(ExceptionalFilterPanel panel) {
    this.panel = panel;
  }

  @Override
  public void execute() {
    panel.getSettingsPage().getSession2().clearExceptionalMethods();
    panel.onReset();
  }
}
