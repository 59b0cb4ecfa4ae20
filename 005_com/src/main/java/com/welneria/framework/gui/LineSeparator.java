/*
 * Separator that always paints through its own UI, which sets pure stroke control on the graphics
 * while the basic separator painting runs. In thin mode the preferred size is cut to one pixel
 * across the line (width when vertical, height when horizontal), and the other dimension comes
 * from the superclass.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class LineSeparator extends JSeparator
{
    /**
     * Set only by the constructor and read by getPreferredSize.
     */
    private boolean thin = false;

    public LineSeparator(int orientation)
    {
        this(orientation, false);
    }

    public LineSeparator(int orientation, boolean thin)
    {
        super(orientation);
        this.thin = thin;
    }

    @Override
    public void updateUI()
    {
        // Installs LineSeparatorUI in place of the look-and-feel's UI, also when the look and feel
        // changes later.
        setUI(new LineSeparatorUI());
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension result = super.getPreferredSize();
        if (this.thin)
        {
            // 1-pixel width
            if (getOrientation() == VERTICAL)
            {
                result.width = 1;
            }
            else // 1-pixel height
            {
                result.height = 1;
            }
        }
        return result;
    }

    private static class LineSeparatorUI extends BasicSeparatorUI
    {
        @Override
        public void paint(Graphics graphics, JComponent component)
        {
            Graphics2D g2 = (Graphics2D)graphics;
            // Keeps the previous stroke-control hint so painting leaves the Graphics as it found
            // it.
            Object originalHint = calcSnapGeometryOpt(g2);
            try
            {
                super.paint(graphics, component);
            }
            finally
            {
                // Restoring in finally puts the hint back even when painting throws.
                restoreHints(g2, originalHint);
            }
        }

        private Object calcSnapGeometryOpt(Graphics2D g2d)
        {
            Object originalHint = g2d.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
            g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            return originalHint;
        }

        private void restoreHints(Graphics2D g2d, Object hint)
        {
            g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, hint);
        }
    }
}
