package com.welneria.framework.gui.selector.base;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base of the panels in which the user selects values. A selector panel may be nested in a parent
 * selector panel; its components are then prepared the way the parent prepares its own.
 */
public abstract class SelectorPanel extends JPanel {
    private final SelectorPanel parent;

    protected SelectorPanel() {
        this(null);
    }

    public SelectorPanel(SelectorPanel parent) {
        this.parent = parent;
    }

    /**
     * Hook to adjust each component before it is added. By default a nested panel leaves this to
     * its parent, and a top-level panel returns the component unchanged.
     */
    protected <T extends JComponent> T prepareComponent(T component) {
        return parent != null ? parent.prepareComponent(component) : component;
    }

    /**
     * Whether an empty selection is a valid choice.
     */
    public boolean isEmptyAllowed() {
        return true;
    }
}
