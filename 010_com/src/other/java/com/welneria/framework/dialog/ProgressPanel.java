/*
 * Builds a narrow status band, a plain separator over a ProgressView, and positions it directly on
 * top of a given rectangle. The constructor measures the band's height once, and placeAbove reuses
 * that height to set the band's bounds. Each of the four update methods passes its change to
 * GuiUtils.runOnEdt instead of touching the ProgressView directly, so callers never update the
 * view themselves.
 */
package com.welneria.framework.dialog;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ProgressView;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class ProgressPanel extends JPanel
{
    private ProgressView progress = new ProgressView(true);
    private int headerHeight;

    public ProgressPanel()
    {
        setLayout(new BorderLayout());

        JSeparator separator = GuiUtils.newPlainSeparator();
        separator.setBorder(GuiUtils.createEmptyBorder(5, 0, 5, 0));

        add(separator, BorderLayout.NORTH);
        add(progress, BorderLayout.CENTER);

        Insets insets = getInsets();
        // Measured once, here, from the children's preferred heights plus this panel's insets;
        // placeAbove reuses this value and never measures again.
        headerHeight = preferredHeight(separator) +
            preferredHeight(progress) + insets.top + insets.bottom;
    }

    /**
     * Adds the component's own insets to its preferred height, so a bordered child counts its
     * border.
     */
    private int preferredHeight(JComponent c)
    {
        Insets insets = c.getInsets();
        return c.getPreferredSize().height + insets.top + insets.bottom;
    }

    public void setStatus(String status)
    {
        GuiUtils.runOnEdt(() -> progress.setStatus(status));
    }

    public void addDetail(String detail)
    {
        GuiUtils.runOnEdt(() -> progress.addDetail(detail));
    }

    public void setProgress(int progressValue)
    {
        GuiUtils.runOnEdt(() -> progress.setProgress(progressValue));
    }

    public void setAnimated(boolean animated)
    {
        GuiUtils.runOnEdt(() -> progress.setAnimated(animated));
    }

    public void placeAbove(Rectangle bounds)
    {
        // Example: bounds (10, 100, 400, 300) with headerHeight 40 gives (10, 60, 400, 40), a band
        // as wide as bounds whose bottom edge touches its top.
        Rectangle newBounds = new Rectangle();
        newBounds.width = bounds.width;
        newBounds.height = headerHeight;
        newBounds.x = bounds.x;
        newBounds.y = bounds.y - headerHeight;
        setBounds(newBounds);
    }
}
