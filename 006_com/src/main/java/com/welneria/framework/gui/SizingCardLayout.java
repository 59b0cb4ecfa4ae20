package com.welneria.framework.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * A CardLayout whose preferred and minimum sizes are those of the visible card rather than the
 * largest card, so a container of differently sized cards takes the size of the card shown.
 */
public class SizingCardLayout extends CardLayout {

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Component card = getVisibleCard(parent);
        return card == null ? super.preferredLayoutSize(parent) : withInsets(parent, card.getPreferredSize());
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        Component card = getVisibleCard(parent);
        return card == null ? super.minimumLayoutSize(parent) : withInsets(parent, card.getMinimumSize());
    }

    private Dimension withInsets(Container parent, Dimension size) {
        Insets insets = parent.getInsets();
        return new Dimension(size.width + insets.left + insets.right + getHgap() * 2,
                size.height + insets.top + insets.bottom + getVgap() * 2);
    }

    private static Component getVisibleCard(Container parent) {
        synchronized (parent.getTreeLock()) {
            for (Component component : parent.getComponents()) {
                if (component.isVisible()) {
                    return component;
                }
            }
        }
        return null;
    }
}
