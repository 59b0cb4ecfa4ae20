/*
 * Card layout whose preferred and minimum sizes come from the first visible child alone rather
 * than from every card, plus the parent's insets and the gaps on both sides; with no visible child
 * only the insets and gaps remain.
 */
package com.sylanex.widgets;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

public class MaxSizeCardLayout extends CardLayout {

    @Override
    public void show(Container parent, String name) {
        super.show(parent, name);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        // The tree lock keeps the child list and visibility from changing while they are read.
        synchronized(parent.getTreeLock()) {
            // Size to the first visible component only.
            Component c = firstVisibleComponent(parent);
            Dimension pref = c != null ?
                    c.getPreferredSize() : new Dimension(0, 0);
            return addInsets(parent, pref);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        synchronized(parent.getTreeLock()) {
            Component c = firstVisibleComponent(parent);
            Dimension min = c != null ?
                    c.getMinimumSize() :
                    new Dimension(0, 0);

            return addInsets(parent, min);
        }
    }

    /**
     * For insets of 5 on every side, a 100x50 child, hgap 2 and vgap 3, this gives 5+5+100+4 = 114
     * by 5+5+50+6 = 66.
     */
    private Dimension addInsets(Container parent, Dimension len) {
        Insets in = parent.getInsets();

        // Add padding.
        return new Dimension(
                // Insets on left and right.
                in.left + in.right + len.width + getHgap() * 2,

                // Insets on top and bottom.
                in.top + in.bottom + len.height + getVgap() * 2);
    }

    /**
     * CardLayout.show hides the old card and shows the chosen one, so this normally finds the
     * current card; it returns null when no child is visible.
     */
    private Component firstVisibleComponent(Container parent) {
        int max = parent.getComponentCount();
        for ( int n = 0; n < max; ++n ) {
            Component c = parent.getComponent(n);
            if ( c.isVisible() ) {
                return c;
            }
        }
        return null;
    }
}
