/*
 * Button UI for CommandLinkButton that draws a rounded border chosen on each paint, adds a light
 * blue fill under rollover or focus, and shifts the content one pixel while the button is pressed.
 * installUI casts to CommandLinkButton, so this UI only fits that class.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.RoundedBorder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

public class CommandLinkButtonUI extends BasicButtonUI {

	private static final int BORDER_WIDTH = 2;

    private static final Color BLUE_BORDER_COLOR = new Color(153, 209, 255);

    private static final Color FOCUS_BORDER_COLOR = BLUE_BORDER_COLOR;

    /**
     * White border, which blends into the panel's white background.
     */
    private static final Border NORMAL_BORDER = new RoundedBorder(Color.WHITE, BORDER_WIDTH);

    private static final Border RECOMMENDED_BORDER = new RoundedBorder(FOCUS_BORDER_COLOR, BORDER_WIDTH);

    private static final Border FOCUS_BORDER = new RoundedBorder(BLUE_BORDER_COLOR, BORDER_WIDTH);

    private static final Color ROLLOVER_FILL = new Color(229, 243, 255);

    private static final Color FOCUS_FILL = new Color(204, 232, 255);

    private static RoundRectangle2D clipShape = new RoundRectangle2D.Double();

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        CommandLinkButton jb = (CommandLinkButton) c;
        jb.setRolloverEnabled(true);
        jb.setOpaque(false);
        jb.setBorder(NORMAL_BORDER);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = (Graphics2D) g;
        CommandLinkButton b = (CommandLinkButton) c;
        boolean rolloverOrFocused = b.getModel().isRollover();
        boolean focused = b.hasFocus();
        Border border;
        // Focus takes priority over recommended: a focused recommended button gets FOCUS_BORDER
        // and FOCUS_FILL.
        if (focused) {
            border = FOCUS_BORDER;
        } else if (b.isRecommended()) {
            border = RECOMMENDED_BORDER;
        } else {
            border = NORMAL_BORDER;
        }
        b.setBorder(border);
        if (rolloverOrFocused || focused) {
            g2.setColor(Color.BLUE);
            clipShape.setRoundRect(0, 0, b.getWidth(), b.getHeight(), 2, 2);
            // The fill is clipped to the button's rounded rectangle with an arc of 2, and is
            // darker for focus than for rollover alone.
            g2.setClip(clipShape);
            Color c1 = focused ? FOCUS_FILL : ROLLOVER_FILL;
            g2.setPaint(c1);
            g2.fillRect(0,0, b.getWidth(), b.getHeight());
        }
        super.paint(g2, c);
    }

    @Override
    protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect) {
        boolean armed = ((CommandLinkButton)c).getModel().isArmed();
        // While armed, meaning pressed with the pointer still over it, the content is drawn one
        // pixel right and down; translating back leaves the rest of the paint unaffected.
        if (armed) {
            g.translate(1, 1);
        }
        super.paintIcon(g, c, iconRect);
        if (armed) {
            g.translate(-1, -1);
        }
    }
}
