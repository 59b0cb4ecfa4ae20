/*
 * Wraps an icon and draws it scaled by a fixed factor, restoring the Graphics transform afterwards
 * so later painting is not scaled.
 */
package app.swing.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

class ScaledIcon implements Icon {
    Icon icon;

    private double scale;

    ScaledIcon(Icon icon, double scale) {
        this.icon = icon;
        this.scale = scale;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2d = (Graphics2D) g;
        AffineTransform oldtx = g2d.getTransform();

        g2d.scale(scale, scale); // .. scale icon size
        icon.paintIcon(c, g, x, y);
        g2d.setTransform(oldtx);
    }

    public int getIconWidth() {
        // Truncates toward zero, so a 25-pixel icon at scale 0.5 reports 12.
        return (int) ((double) icon.getIconWidth() * scale);
    }

    public int getIconHeight() {
        return (int) ((double) icon.getIconHeight() * scale);
    }
}
