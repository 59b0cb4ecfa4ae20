/*
 * Paints command link buttons. installUI turns on rollover tracking and makes the button
 * transparent. paint picks a rounded border by a fixed priority: rollover with focus, rollover,
 * focus, default choice, then plain. When the mouse is over the button or it has focus, paint also
 * fills a vertical gradient clipped to the rounded outline before the base painting draws the
 * icon. The icon of an armed button is drawn one pixel down and right.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.RoundedLineBorder;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

public class CommandLinkButtonUI extends BasicButtonUI {
    private static final int CORNER_RADIUS = 4;

    private static final Color BORDER_CYAN = new Color(0x6cE1FF);
    private static final Color BORDER_LIGHT_BLUE = new Color(0xB9D7FC);
    private static final Color BORDER_GRAY = new Color(0xDADADA);
    private static final Color BORDER_BLUE = new Color(0x7DA2CE);
    private static final Border NORMAL_BORDER = new RoundedLineBorder(Color.WHITE, CORNER_RADIUS);
    private static final Border ARMED_BORDER = new RoundedLineBorder(BORDER_CYAN, CORNER_RADIUS);
    private static final Border ROLLOVER_BORDER = new RoundedLineBorder(BORDER_LIGHT_BLUE, CORNER_RADIUS);
    private static final Border FOCUS_BORDER = new RoundedLineBorder(BORDER_GRAY, CORNER_RADIUS);
    private static final Border ROLLOVER_FOCUS_BORDER = new RoundedLineBorder(BORDER_BLUE, CORNER_RADIUS);

    private static final Color ROLLOVER_TOP = new Color(253, 254, 255);
    private static final Color ROLLOVER_BOTTOM = new Color(243, 248, 255);
    private static final Color ROLLOVER_FOCUS_TOP = new Color(221, 236, 253);
    private static final Color ROLLOVER_FOCUS_BOTTOM = new Color(194, 220, 253);
    private static final Color FOCUS_TOP = new Color(251, 251, 251);
    private static final Color FOCUS_BOTTOM = new Color(230, 230, 230);
    /**
     * One shape is shared by every button, and each paint call resets it to that button's size
     * before using it as the clip.
     */
    private static RoundRectangle2D clipShape = new RoundRectangle2D.Double();

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // The cast means this UI can only be installed on a CommandLinkButton; any other component
        // throws ClassCastException.
        CommandLinkButton b = (CommandLinkButton)c;
        b.setRolloverEnabled(true);
        // Not opaque, so the parent's background shows through the rounded corners that the
        // gradient leaves unpainted.
        b.setOpaque(false);
        b.setBorder(NORMAL_BORDER);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = (Graphics2D)g;
        CommandLinkButton b = (CommandLinkButton)c;
        boolean rollover = b.getModel().isRollover();
        boolean focus = b.hasFocus();
        Border border;
        if (rollover && focus) {
            border = ROLLOVER_FOCUS_BORDER;
        } else if (rollover) {
            border = ROLLOVER_BORDER;
        } else if (focus) {
            border = FOCUS_BORDER;
        } else if (b.isDefaultChoice()) {
            border = ARMED_BORDER;
        } else {
            border = NORMAL_BORDER;
        }

        // The border is chosen again on every paint, so it follows rollover, focus and
        // default-choice changes at each repaint.
        b.setBorder(border);
        if (rollover || focus) {
            g2.setColor(Color.BLUE);
            // Clips to the rounded outline so the fill stays out of the corners; the clip stays in
            // effect on this Graphics for the base painting below.
            clipShape.setRoundRect(0, 0, b.getWidth(), b.getHeight(), CORNER_RADIUS, CORNER_RADIUS);
            g2.setClip(clipShape);
            Color topColor, bottomColor;
            if (rollover && focus) {
                topColor = ROLLOVER_FOCUS_TOP;
                bottomColor = ROLLOVER_FOCUS_BOTTOM;
            } else if (rollover) {
                topColor = ROLLOVER_TOP;
                bottomColor = ROLLOVER_BOTTOM;
            } else {
                topColor = FOCUS_TOP;
                bottomColor = FOCUS_BOTTOM;
            }
            // The gradient runs top to bottom; for a 40-pixel button it goes from topColor at y 0
            // to bottomColor at y 39.
            g2.setPaint(new GradientPaint(0, 0, topColor, 0, b.getHeight() - 1, bottomColor));
            g2.fillRect(0, 0, b.getWidth(), b.getHeight());
        }

        super.paint(g2, c);
    }

    /**
     * While armed, the icon is shifted one pixel right and down; translating back afterwards
     * restores the origin for any later painting on this Graphics.
     */
    @Override protected void paintIcon(Graphics g, JComponent b, Rectangle rect) {
        boolean armed = ((CommandLinkButton)b).getModel().isArmed();
        if (armed) {
            g.translate(1, 1);
        }
        super.paintIcon(g, b, rect);
        if (armed) {
            g.translate(-1, -1);
        }
    }
}
