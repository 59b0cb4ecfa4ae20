package com.welneria.framework.gui;

import javax.swing.JComponent;

/**
 * Hooks with which a panel takes part in the set-up of components that a helper creates, such as
 * the buttons of a {@link SegmentedSelector}.
 */
public final class KeyBindingMap {

    private KeyBindingMap() {
    }

    /**
     * Adjusts a created component, for example binds its enabled state, and returns it.
     */
    @FunctionalInterface
    public interface ComponentDecorator {
        JComponent decorate(JComponent component);
    }
}
