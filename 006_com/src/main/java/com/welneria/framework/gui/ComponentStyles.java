package com.welneria.framework.gui;

import javax.swing.JComponent;

/**
 * Styles shared by the panels of settings pages.
 */
public class ComponentStyles {

    private ComponentStyles() {
    }

    /**
     * Gives a titled group panel the look of the surrounding page: it is not opaque, so the page
     * background shows through.
     */
    public static <T extends JComponent> T applyTo(T component) {
        component.setOpaque(false);
        return component;
    }
}
