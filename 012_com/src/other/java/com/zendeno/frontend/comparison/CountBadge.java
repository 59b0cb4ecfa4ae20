/*
 * Square badge that shows a bold number centred in it and, while a number is shown, a rounded
 * outline in the foreground colour. Its side is fixed at twice the height of a one-line label.
 */
package com.zendeno.frontend.comparison;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class CountBadge extends JPanel {
    /**
     * For a label whose preferred height is 16 pixels, the badge is 32 by 32.
     */
    private static final int BADGE_SIZE = new JLabel(" ").getPreferredSize().height * 2;
    public static final Dimension BADGE_DIMENSION = new Dimension(BADGE_SIZE, BADGE_SIZE);

    private JLabel countLabel;

    public CountBadge() {
        setSize(BADGE_DIMENSION);
        setMinimumSize(BADGE_DIMENSION);
        setPreferredSize(BADGE_DIMENSION);
        setOpaque(false);
        countLabel = new JLabel();
        Font labelFont = countLabel.getFont();
        countLabel.setFont(labelFont.deriveFont(Font.BOLD, labelFont.getSize() + 1));
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        add(countLabel, c);
    }

    /**
     * Counts of zero or below clear the text, and paintComponent then skips the outline.
     */
    public void setCount(int referenceCount) {
        if (referenceCount > 0)
            countLabel.setText(String.valueOf(referenceCount));
        else {
            setBorder(null);
            countLabel.setText("");
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g.create();

        if (countLabel.getText().length() > 0) {
            Color color = getForeground();
            if (color.equals(Color.BLACK))
                color = Color.DARK_GRAY;
            g2.setColor(color);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Offsets of 1 and a size 3 pixels short keep the stroked outline inside the panel's
            // bounds.
            g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 11, 11);
        }
    }

    public void setForeground(Color foreground) {
        super.setForeground(foreground);
        // Guards against calls made while the superclass constructor runs, before countLabel is
        // assigned.
        if (countLabel == null)
            return;
        countLabel.setForeground(foreground);
    }
}
