// Stand-in for the IntelliJ platform's Darcula text field UI (com.intellij.ide.ui.laf.darcula.ui), which only an IDE host supplies.
package com.intellij.ide.ui.laf.darcula.ui;

import com.intellij.ide.ui.laf.darcula.DarculaUIUtil;
import com.intellij.util.ui.JBInsets;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Paints the field background inside the paddings, leaving room for the border.
 */
public class DarculaTextFieldUI extends BasicTextFieldUI {

    @Override
    protected void paintBackground(Graphics g) {
        JTextComponent c = getComponent();
        if (c != null && c.isOpaque()) {
            paintDarculaBackground(g, c);
        }
    }

    protected void paintDarculaBackground(Graphics g, JTextComponent c) {
        Rectangle r = new Rectangle(c.getSize());
        JBInsets.removeFrom(r, DarculaUIUtil.paddings());
        g.setColor(c.getBackground());
        g.fillRect(r.x, r.y, r.width, r.height);
    }

    /** The border width. */
    protected float bw() {
        return 1f;
    }
}
