package com.welneria.framework.gui.actions;

import javax.swing.AbstractAction;

/**
 * An action that works on one component or controller, given when the action is made; subclasses
 * call into it from actionPerformed through getTarget.
 */
public abstract class TargetAction<T> extends AbstractAction {
    private final T target;
    private boolean available = true;

    protected TargetAction(T target) {
        this.target = target;
    }

    public T getTarget() {
        return target;
    }

    /**
     * Whether the action is offered at all where it is shown; an unavailable action stays disabled.
     */
    public void setAvailable(boolean available) {
        this.available = available;
        setEnabled(available);
    }

    public boolean isAvailable() {
        return available;
    }
}
