package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * A label that can paint its text as a hyperlink (underlined) and a focus rectangle around it.
 */
public class LinkLabel extends JLabel {
    private boolean hyperlinkStyle;
    private boolean focusShown;

    public LinkLabel() {
    }

    /**
     * With the hyperlink style the text is underlined in the foreground color.
     */
    public void setHyperlinkStyle(boolean hyperlinkStyle) {
        this.hyperlinkStyle = hyperlinkStyle;
        repaint();
    }

    /**
     * Whether a focus rectangle is painted around the text.
     */
    public void setFocusShown(boolean focusShown) {
        this.focusShown = focusShown;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        String text = getText();
        if ((!hyperlinkStyle && !focusShown) || text == null || text.isEmpty()) {
            return;
        }
        Insets insets = getInsets();
        Rectangle viewRect = new Rectangle(insets.left, insets.top,
                getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
        Rectangle iconRect = new Rectangle();
        Rectangle textRect = new Rectangle();
        FontMetrics fm = getFontMetrics(getFont());
        SwingUtilities.layoutCompoundLabel(this, fm, text, getIcon(), getVerticalAlignment(),
                getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(),
                viewRect, iconRect, textRect, getIconTextGap());
        if (hyperlinkStyle) {
            g.setColor(getForeground());
            int y = textRect.y + fm.getAscent() + 1;
            g.drawLine(textRect.x, y, textRect.x + textRect.width - 1, y);
        }
        if (focusShown) {
            Color focusColor = UIManager.getColor("Component.focusColor");
            g.setColor(focusColor != null ? focusColor : getForeground());
            BasicGraphicsUtils.drawDashedRect(g, textRect.x - 1, textRect.y, textRect.width + 2, textRect.height);
        }
    }
}
