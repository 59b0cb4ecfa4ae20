/*
 * Forwards the queries for the next, previous, first, last and default component to a
 * LayoutFocusTraversalPolicy. getInitialComponent keeps its inherited behavior, and subclasses can
 * override single queries while the rest keep the layout-based order.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

import javax.swing.LayoutFocusTraversalPolicy;

/**
 * Class that implements many of the methods of {@link FocusTraversalPolicy} by
 * referencing a  {@link LayoutFocusTraversalPolicy}.
 */
public abstract class DelegatingFocusTraversalPolicy extends FocusTraversalPolicy {
    /**
     * Each instance owns its own delegate, which orders components by their position on screen
     * within the given container.
     */
    private LayoutFocusTraversalPolicy delegate = new LayoutFocusTraversalPolicy();
    
    @Override
    public Component getComponentAfter(Container aContainer, Component aComponent) {
        return delegate.getComponentAfter(aContainer, aComponent);
    }

    @Override
    public Component getComponentBefore(Container aContainer, Component aComponent) {
        return delegate.getComponentBefore(aContainer, aComponent);
    }

    @Override
    public Component getFirstComponent(Container aContainer) {
        return delegate.getFirstComponent(aContainer);
    }

    @Override
    public Component getLastComponent(Container aContainer) {
        return delegate.getLastComponent(aContainer);
    }

    @Override
    public Component getDefaultComponent(Container aContainer) {
        return delegate.getDefaultComponent(aContainer);
    }
}
