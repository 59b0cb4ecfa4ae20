package com.welneria.framework.gui.action.base;

import com.welneria.framework.gui.actions.TargetAction;

/**
 * An action that works on the object that owns it, given when the action is made.
 */
public abstract class OwnerAction<T> extends TargetAction<T> {

  protected OwnerAction(T owner) {
    super(owner);
  }

  public T getOwner() {
    return getTarget();
  }
}
