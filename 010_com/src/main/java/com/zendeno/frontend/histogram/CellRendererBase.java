/*
 * Paints the chart's corner cell over a filled background and reports a preferred width derived
 * from the owner's base and extra heights plus fixed margins. It remembers the last computed
 * heights so that refreshHeight and paint can revalidate the owner's viewport when that size
 * changes.
 */
package com.zendeno.frontend.histogram;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.zoom.CornerSpec;
import com.welneria.framework.gui.zoom.GraphicsScaling;
import com.welneria.framework.gui.zoom.ZoomCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

public abstract class CellRendererBase implements CornerSpec
{
    private CellContainer owner;
    /**
     * Last result of computeHeight, as stored by refreshHeight.
     */
    private int cachedHeight;
    /**
     * Extra height read by the last computeHeight call; 0 until one has run, which keeps paint
     * from revalidating early.
     */
    private int renderedHeight;

    public CellRendererBase(CellContainer owner)
    {
        this.owner = owner;
    }

    public CellContainer getOwner()
    {
        return owner;
    }

    public int getStartMargin()
    {
        return 4;
    }

    public int getEndMargin()
    {
        return 16;
    }

    @Override
    public void paint(ZoomCanvas zoomCanvas, Graphics2D g2)
    {
        GraphicsScaling.scale(g2);

        // The clip is filled with GuiUtils' lazy text color before the subclass paints its
        // content.
        Rectangle clipRect = g2.getClipBounds();
        Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Color oldColor = g2.getColor();
        g2.setColor(GuiUtils.getLazyTextColor());
        g2.fill(clipRect);
        g2.setColor(oldColor);

        paintContent(zoomCanvas, g2);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);

        if (renderedHeight != 0 && renderedHeight != owner.getExtraHeight()) {
            // The extra height changed since the height was last computed
            revalidateOwner();
        }
    }

    public void refreshHeight()
    {
        int newHeight = computeHeight();
        if (newHeight != cachedHeight) {
            revalidateOwner();
        }
        cachedHeight = newHeight;
    }

    private int computeHeight()
    {
        // Also records the extra height as a side effect; base 20 and extra 35 give 35.
        return Math.max(owner.getBaseHeight(), renderedHeight = owner.getExtraHeight());
    }

    private void revalidateOwner()
    {
        owner.getViewport().getInnerPanel().invalidate();
        owner.getViewport().validate();
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Width is the computed height plus the 4 and 16 margins, then scaled: 35 gives 55 before
        // scaling. The height is fixed at 100.
        return new Dimension(GuiUtils.scaleInt(computeHeight() + getStartMargin() + getEndMargin()), 100);
    }

    protected abstract void paintContent(ZoomCanvas zoomCanvas, Graphics2D g2);

    public void refresh()
    {
        revalidateOwner();
    }
}
