/*
 * Paints a text-field border as a one-pixel ring, inset by one pixel from the component bounds.
 * Its colour comes from the UIManager according to the component's focus and enabled state, with a
 * fixed light grey as the fallback. Disabled fields are drawn semi-transparent.
 */
package com.welneria.framework.gui.laf;

import com.intellij.ide.ui.laf.intellij.WinIntelliJTextBorder;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.UIManager;

public class TextFieldBorder extends WinIntelliJTextBorder {

    private static final Color defaultBorderColor = new Color(0xd8d8d8);

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Drawing happens on a copy of the context, released in the finally block, so the colour,
        // composite and hints set here do not leak to the caller's graphics.
        Graphics2D graphics = (Graphics2D) g.create();
        try {
            Rectangle rect = new Rectangle(x, y, width, height);
            graphics.setColor(getBorderColor(c));
            // Disabled fields are drawn at 47% opacity over what is already there.
            if (!c.isEnabled()) graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.47f));

            // The one-pixel inset on every side shrinks a 100×30 area to a 98×28 rectangle at
            // (x+1, y+1).
            JBInsets.removeFrom(rect, JBUI.insets(1));

            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

            // The even-odd rule fills only the area between the two rectangles. With the outer
            // 98×28 and the inner 96×26, that leaves a ring one pixel wide.
            Path2D path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
            path.append(rect, false);
            Rectangle interior = new Rectangle(rect);
            JBInsets.removeFrom(interior, JBUI.insets(1));
            path.append(interior, false);

            graphics.fill(path);
        } finally {
            graphics.dispose();
        }
    }

    private Color getBorderColor(Component component) {
        Color stateColor = getStateColor(component);
        // If the UIManager has no colour for the current state key, the constant light grey is
        // used instead.
        return stateColor == null ? defaultBorderColor : stateColor;
    }

    /**
     * An enabled field takes the focused or normal text-field border colour, chosen by whether it
     * has focus. A disabled field uses the native button border colour.
     */
    private Color getStateColor(Component c) {
        if (c.isEnabled()) {
            if (c.hasFocus()) return UIManager.getColor("TextField.focusedBorderColor");
            else return UIManager.getColor("TextField.borderColor");
        } else return UIManager.getColor("Button.intellij.native.borderColor");
    }

}
