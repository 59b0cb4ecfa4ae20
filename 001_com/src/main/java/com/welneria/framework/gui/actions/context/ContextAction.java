package com.welneria.framework.gui.actions.context;

import com.welneria.framework.gui.actions.TargetAction;

/**
 * An action that works on the panel or view it belongs to, given when the action is made.
 */
public abstract class ContextAction<T> extends TargetAction<T> {

  protected ContextAction(T context) {
    super(context);
  }

  public T getContext() {
    return getTarget();
  }
}
