package com.welneria.framework.gui;

import java.awt.LayoutManager;

import net.miginfocom.swing.MigLayout;

/**
 * Various layout orientations supported.
 */
public enum LayoutOrientation {
    /** Items are laid out in a row */
    HORIZONTAL {
        public LayoutManager createLayout() {
            // With no wrap constraint, all items stay on one row with no outer insets.
            return new MigLayout("insets 0");
        }
    },
    /** Items are laid out in a single column */
    VERTICAL {
        public LayoutManager createLayout() {
            // wrap with a single column spec puts each item on its own row.
            return new MigLayout("insets 0, wrap", "[]");
        }
    };
    
    /**
     * Creates the appropriate LayoutManager for this orientation.
     *
     * @return The desired LayoutManager.
     */
    public abstract LayoutManager createLayout();
}
