/*
 * Sizes a card container by its first visible child, the card being shown, rather than by its
 * largest child. Both size queries take that child's preferred or minimum size and add the
 * container insets plus each gap on both sides.
 */
package com.welneria.framework.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * A CardLayout that reports its size as that of the first visible component
 * plus insets and gaps, instead of the size of the largest component.
 */
public class SizedCardLayout extends CardLayout {

    @Override
    public void show(Container parent, String name) {
        super.show(parent, name);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            // With no visible child, such as an empty container, the size starts from zero before
            // insets are added.
            Component c = firstVisibleComponent(parent);
            Dimension dim = (c != null) ? c.getPreferredSize() : new Dimension(0, 0);
            return addInsets(parent, dim);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Component c = firstVisibleComponent(parent);
            Dimension dim = (c != null) ? c.getMinimumSize() : new Dimension(0, 0);
            return addInsets(parent, dim);
        }
    }

    private Dimension addInsets(Container parent, Dimension dim) {
        Insets insets = parent.getInsets();
        // Gaps count twice per axis: insets 2 and 2, card width 100 and hgap 5 give 2+2+100+10 =
        // 114.
        return new Dimension(insets.left + insets.right + dim.width + getHgap() * 2,
                             insets.top + insets.bottom + dim.height + getVgap() * 2);
    }

    private Component firstVisibleComponent(Container parent) {
        int n = parent.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component c = parent.getComponent(i);
            if (c.isVisible()) {
                return c;
            }
        }
        return null;
    }
}
