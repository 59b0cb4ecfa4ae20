/*
 * Draws a 25 by 12 pixel bar with a dark gray outline; its filled part shows the estimated
 * relative overhead of the owning action's feature.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.dialog.OverheadEstimator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

class UsageBarIcon implements Icon {
    final SessionEntryAction entryAction;

    UsageBarIcon(SessionEntryAction sessionEntryAction) {
        this.entryAction = sessionEntryAction;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // the relative overhead is a percentage of the inner bar width
        int currentOverhead = (int) ((getIconWidth() - 2) * 0.01 * OverheadEstimator.estimate(entryAction.feature).getRelativeOverhead());
        g.setColor(UIManager.getColor("ProgressBar.foreground"));
        // The fill starts one pixel right of the outline's left edge and uses the look and feel's
        // progress bar color.
        g.fillRect(x + 1, y, currentOverhead, getIconHeight());
        g.setColor(Color.DARK_GRAY);
        // Width and height minus one keep the outline inside the 25 by 12 area.
        g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
    }

    @Override
    public int getIconWidth() {
        return 25;
    }

    @Override
    public int getIconHeight() {
        return 12;
    }
}
