package com.welneria.framework.gui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A label that can draw a line under its text in the text color.
 */
public class UnderlineLabel extends JLabel {

    private boolean underlined;

    public UnderlineLabel() {
    }

    public UnderlineLabel(String text) {
        super(text);
    }

    public void setUnderlined(boolean underlined) {
        if (this.underlined != underlined) {
            this.underlined = underlined;
            repaint();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        String text = getText();
        if (!underlined || text == null || text.isEmpty()) {
            return;
        }
        FontMetrics metrics = g.getFontMetrics(getFont());
        Insets insets = getInsets();
        Rectangle viewR = new Rectangle(insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
        Rectangle iconR = new Rectangle();
        Rectangle textR = new Rectangle();
        String clipped = SwingUtilities.layoutCompoundLabel(this, metrics, text, isEnabled() ? getIcon() : getDisabledIcon(),
                getVerticalAlignment(), getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(),
                viewR, iconR, textR, getIconTextGap());
        int y = textR.y + metrics.getAscent() + 1;
        g.setColor(getForeground());
        g.drawLine(textR.x, y, textR.x + metrics.stringWidth(clipped) - 1, y);
    }
}
