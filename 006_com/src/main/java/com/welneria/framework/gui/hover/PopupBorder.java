/*
 * Draws one-pixel outline segments only on the popup sides that have padding, that is, the sides
 * where content extends past the anchor's visible area. It reads padding, content size, offset and
 * the bordered flag from its owning panel while painting, so its insets follow the panel's current
 * configuration.
 */
package com.welneria.framework.gui.hover;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

class PopupBorder extends AbstractBorder {
    private final Color color;
    final PopupPanel owner;

    PopupBorder(PopupPanel owner) {
        this.owner = owner;
        Color c = owner.getShadowColor();
        // Falls back to dark gray when the look and feel defines no shadow colour.
        if (c == null) {
            c = Color.DARK_GRAY;
        }
        this.color = c;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Shifted by the owner's horizontal offset so the lines line up with content moved inside
        // a window panel; the closing translate restores the original origin.
        g.translate(x + owner.offsetX, y);
        g.setColor(color);

        // A left padding draws a bracket: short top and bottom stubs as wide as the padding,
        // joined by a full-height vertical line. The other three sides follow the same pattern.
        if (owner.left > 0) {
            g.fillRect(0, 0, owner.left, 1);
            g.fillRect(0, 0, 1, owner.contentSize.height);
            g.fillRect(0, owner.contentSize.height - 1, owner.left, 1);
        }

        if (owner.right > 0) {
            g.fillRect(owner.contentSize.width - owner.right, 0, owner.right, 1);
            g.fillRect(owner.contentSize.width - 1, 0, 1, owner.contentSize.height);
            g.fillRect(owner.contentSize.width - owner.right, owner.contentSize.height - 1, owner.right, 1);
        }

        if (owner.top > 0) {
            g.fillRect(0, 0, 1, owner.top);
            g.fillRect(0, 0, owner.contentSize.width, 1);
            g.fillRect(owner.contentSize.width - 1, 0, 1, owner.top);
        }

        if (owner.bottom > 0) {
            g.fillRect(0, owner.contentSize.height - owner.bottom, 1, owner.bottom);
            g.fillRect(0, owner.contentSize.height - 1, owner.contentSize.width, 1);
            g.fillRect(owner.contentSize.width - 1, owner.contentSize.height - owner.bottom, 1, owner.bottom);
        }

        g.translate(-x - owner.offsetX, -y);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return getBorderInsets(c, null);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        if (insets == null) {
            insets = new Insets(0, 0, 0, 0);
        }

        // Insets are one pixel on each padded side only when the owner is bordered; bordered is
        // false by default, which gives zero insets.
        if (owner.bordered) {
            insets.top = owner.top > 0 ? 1 : 0;
            insets.left = owner.left > 0 ? 1 : 0;
            insets.bottom = owner.bottom > 0 ? 1 : 0;
            insets.right = owner.right > 0 ? 1 : 0;
        } else {
            insets.top = 0;
            insets.left = 0;
            insets.bottom = 0;
            insets.right = 0;
        }

        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }
}
