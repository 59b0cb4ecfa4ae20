/*
 * Icon for radio button menu items, 12 by 12 pixels, that paints an antialiased filled dot only
 * when the button is selected and nothing otherwise.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.plaf.UIResource;

class RadioButtonMenuIcon implements Serializable, Icon, UIResource {

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The component must be an AbstractButton.
        boolean selected = ((AbstractButton) c).isSelected();
        if (selected) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A 6-pixel circle offset 3 pixels from the left and top centers the dot in the
            // 12-pixel box: 3 + 6 + 3 = 12.
            g.fillArc(x + 3, y + 3, 6, 6, 0, 360);
        }
    }

    public int getIconWidth() {
        return 12;
    }

    public int getIconHeight() {
        return 12;
    }
}
