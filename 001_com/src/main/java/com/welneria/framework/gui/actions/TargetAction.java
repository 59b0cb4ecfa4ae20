package com.welneria.framework.gui.actions;

import javax.swing.AbstractAction;

/**
 * An action that works on one component or controller, given when the action is made; subclasses
 * call into it from actionPerformed through getTarget.
 */
public abstract class TargetAction<T> extends AbstractAction {
    private final T target;

    protected TargetAction(T target) {
        this.target = target;
    }

    public T getTarget() {
        return target;
    }
}
