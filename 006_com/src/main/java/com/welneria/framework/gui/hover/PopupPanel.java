/*
 * Paints the popup's content through a renderer pane, over a background taken from the anchor and
 * an optional backdrop. Popup calls configure with the content size and the padding per side
 * before each show, and the panel's PopupBorder reads those fields back while painting. A
 * horizontal offset lets a window copy draw only the part of the content it is meant to show.
 */
package com.welneria.framework.gui.hover;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Panel that is rendered above a component.
 *
 */
class PopupPanel extends JPanel {
    protected boolean bordered = false;
    protected CellRendererPane rendererPane = new PopupRendererPane(this);
    protected PopupSource source;
    protected int left;
    protected int right;
    protected int top;
    protected int bottom;
    protected int offsetX;
    protected int offsetY;
    protected Dimension contentSize;

    public PopupPanel(PopupSource source) {
        // Adding the renderer pane makes it the panel's child; the pane itself never adopts the
        // components it paints.
        add(rendererPane);
        this.source = source;
    }

    public void configure(Dimension contentSize, int left, int right, int top, int bottom) {
        this.contentSize = contentSize;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;

        // A new border is installed on every configure, so getInsets below reflects this call's
        // padding.
        setBorder(new PopupBorder(this));

        Insets ins = getInsets();
        // Each nonzero padding grows by the border inset on that side; for example, left 20 with a
        // one-pixel inset becomes 21.
        if (left > 0) {
            this.left += ins.left;
        }
        if (right > 0) {
            this.right += ins.right;
        }
        if (top > 0) {
            this.top += ins.top;
        }
        if (bottom > 0) {
            this.bottom += ins.bottom;
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // Preferred size follows the source content, so it changes whenever the content changes.
        return source.getContent().getPreferredSize();
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Component comp = source.getContent();
        if (comp != null) {
            paintBackground(g);

            g.translate(offsetX, offsetY);
            Insets ins = getInsets();
            // Content is sized to the configured size minus the border insets, then laid out
            // before painting.
            comp.setBounds(0, 0, contentSize.width - ins.left - ins.right, contentSize.height - ins.top - ins.bottom);
            comp.validate();
            rendererPane.paintComponent(g, comp, this, ins.left, ins.top, comp.getWidth(), comp.getHeight(), true);
            g.translate(-offsetX, -offsetY);
        }
    }

    protected void paintBackground(Graphics g) {
        // The anchor's background fills the whole panel first; a backdrop, if the source supplies
        // one, is then painted across the panel's bounds.
        g.setColor(source.getAnchor().getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());

        JComponent backdrop = source.getBackdrop();
        if (backdrop != null) {
            backdrop.setBounds(getBounds());
            backdrop.paint(g);
        }
    }

    protected Color getShadowColor() {
        return UIManager.getColor("Button.darkShadow");
    }
}
