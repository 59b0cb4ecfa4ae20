/*
 * Draws a radio-button marker inside a fixed 12×12 pixel icon: a filled, anti-aliased dot when the
 * button is selected, and nothing otherwise.
 */
package com.welneria.framework.gui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.plaf.UIResource;

public class RadioButtonIcon implements Serializable, Icon, UIResource {

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The component must be an AbstractButton; any other component makes this cast throw.
        AbstractButton b = (AbstractButton) c;
        if (b.isSelected()) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A 6-pixel circle at offset 3 leaves 3 pixels on each side, so the dot is centred in
            // the 12-pixel box (3 + 6 + 3 = 12).
            g.fillArc(x+3, y+3, 6, 6, 0, 360);
        }
    }

    public int getIconWidth() {
        return 12;
    }

    public int getIconHeight() {
        return 12;
    }

}
