/*
 * Overlay panel that shows a status line and a progress bar under a horizontal separator. Its
 * height is fixed once in the constructor, and it is placed so its bottom edge sits on the top
 * edge of a given rectangle.
 */
package com.zendeno.frontend.comparison2;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A panel with a separator and a progress display that is placed directly above given bounds.
 */
public class ProgressPanel extends JPanel
{
    private com.app.ui.ProgressPanel body = new com.app.ui.ProgressPanel(false);
    private int panelHeight;

    public ProgressPanel()
    {
        setLayout(new BorderLayout());
        JSeparator jsep = new JSeparator(JSeparator.HORIZONTAL);
        jsep.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        add(jsep, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);

        Insets panelInsets = getInsets();
        // The height is computed only here, from preferred heights plus insets, so later status
        // text changes never change the height that positionAbove uses.
        panelHeight = verticalExtent(jsep) + verticalExtent(body) +
                panelInsets.top + panelInsets.bottom;
    }

    private int verticalExtent(JComponent jc)
    {
        Insets insets = jc.getInsets();
        return jc.getPreferredSize().height + insets.top + insets.bottom;
    }

    public void setStatus(String text)
    {
        body.setTitle(text);
    }

    public void setProgress(int pct)
    {
        body.setProgress(pct);
    }

    public void setIndeterminate(boolean b)
    {
        body.setIndeterminate(b);
    }

    public void positionAbove(Rectangle bounds)
    {
        Rectangle rec = new Rectangle();
        rec.width = bounds.width;
        rec.height = panelHeight;
        rec.x = bounds.x;
        // For example, bounds at y=300 with panelHeight 40 give y=260, while width and x are
        // copied unchanged from the bounds.
        rec.y = bounds.y - panelHeight;
        setBounds(rec);
    }
}
