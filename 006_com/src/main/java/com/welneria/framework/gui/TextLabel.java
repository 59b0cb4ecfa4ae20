package com.welneria.framework.gui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A label for text that can be marked as the current item, for example the entry under the mouse
 * in a navigation tree: the current item's text is drawn underlined.
 */
public class TextLabel extends JLabel {
    private boolean current = false;

    public TextLabel() {
    }

    public TextLabel(String text) {
        super(text);
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        if (this.current != current) {
            this.current = current;
            repaint();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        String text = getText();
        if (current && text != null && text.length() > 0) {
            // The underline runs below the text only, right of the icon and its gap.
            FontMetrics fm = g.getFontMetrics(getFont());
            Insets insets = getInsets();
            Icon icon = getIcon();
            int x = insets.left + (icon != null ? icon.getIconWidth() + getIconTextGap() : 0);
            int textHeight = fm.getHeight();
            int y = insets.top + (getHeight() - insets.top - insets.bottom - textHeight) / 2 + fm.getAscent() + 1;
            g.setColor(getForeground());
            g.drawLine(x, y, x + fm.stringWidth(text), y);
        }
    }
}
