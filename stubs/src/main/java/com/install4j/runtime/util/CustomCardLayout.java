// Stand-in for the installer runtime's com.install4j.runtime.util.CustomCardLayout (not the real product): only the members this project calls.
package com.install4j.runtime.util;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * A card layout whose preferred and minimum sizes are those of the visible card, not of the
 * largest one.
 */
public class CustomCardLayout extends CardLayout {
    private static final long serialVersionUID = 1L;

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Component visible = visibleCard(parent);
        return visible == null ? super.preferredLayoutSize(parent) : withInsets(parent, visible.getPreferredSize());
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        Component visible = visibleCard(parent);
        return visible == null ? super.minimumLayoutSize(parent) : withInsets(parent, visible.getMinimumSize());
    }

    private static Component visibleCard(Container parent) {
        synchronized (parent.getTreeLock()) {
            for (Component component : parent.getComponents()) {
                if (component.isVisible()) {
                    return component;
                }
            }
        }
        return null;
    }

    private Dimension withInsets(Container parent, Dimension size) {
        Insets insets = parent.getInsets();
        return new Dimension(size.width + insets.left + insets.right + 2 * getHgap(),
                size.height + insets.top + insets.bottom + 2 * getVgap());
    }
}
