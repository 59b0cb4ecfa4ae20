package com.welneria.framework.gui;

/**
 * The base of the views' plain actions: a {@link ToolbarAction} that makes its own buttons and menu
 * items.
 */
public abstract class BaseAction extends ToolbarAction {

  protected BaseAction() {
  }

  protected BaseAction(String name) {
    setActionName(name);
  }

  /** Whether the action gets a tool bar button; a subclass that lives only in menus says no. */
  protected boolean isShownInToolbar() {
    return true;
  }
}
