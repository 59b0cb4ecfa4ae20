/*
 * Gives the bar's list row bounds narrowed by ViewSelectorBar.gap, and paints selected and
 * rollover rows as a rounded box over those bounds, differing only in the flag passed to
 * SwingLafUtils.paintRoundedBox.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.navigation.NavigationList;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

class ViewSelectorHelper extends NavigationList.NavigationListHelper {

    final NavigationList owner;

    ViewSelectorHelper(NavigationList owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    public Rectangle getRowBounds(int row) {
        // For a 100-pixel row the painted box spans 96 pixels, leaving the gap at the right edge.
        Rectangle bounds = super.getRowBounds(row);
        // leave a gap between adjacent cells
        bounds.width -= ViewSelectorBar.gap;
        return bounds;
    }

    protected void paintSelectedRow(Graphics g, JComponent c, int row) {
        SwingLafUtils.paintRoundedBox(g, false, getRowBounds(row));
    }

    protected void paintRolloverRow(Graphics g, JComponent c, int row) {
        SwingLafUtils.paintRoundedBox(g, true, getRowBounds(row));
    }
}
