package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.border.TitledBorder;

/**
 * A titled border whose title row can contain an optional button.
 */
public class TitledPanelBorder extends TitledBorder
{
    /**
     * Sets the spacing around the title row; the bottom padding of 8 is larger than the other
     * sides.
     */
    public static final int GAP = 3;
    private static final int TITLE_PADDING = 5;
    private static final Insets PADDING = new Insets(GAP, GAP, 8, GAP);

    /**
     * A component we created ourselves is used so that we can have
     * a button and have it respond to events.
     */
    private final TitlePanel header;

    /**
     * The component passed in here should directly contain this border
     * so that mouse events can be forwarded to the header panel.
     */
    public TitledPanelBorder(String title, String buttonLabel, JComponent root) {
        super(title);
        header = new TitlePanel(title, buttonLabel);
        // Double buffering is turned off because the header is painted directly into the border's
        // graphics and is never added to the component tree.
        header.setDoubleBuffered(false);

        if (root != null && header.hasActionButton()) {
            header.getActionButton().installMouseForwarding(root, point ->
                    header.isOverActionButton(point.x - PADDING.left, point.y - PADDING.top));
        }
    }

    public void setTitle(String title)
    {
        super.setTitle(title);
        header.setTitle(title);
    }

    @Override
    public void paintBorder(Component container, Graphics g, int x, int y, int width, int height)
    {
        // The header never gets a real layout pass, so it is sized to the border's inner width and
        // laid out by hand before each paint.
        Dimension d = header.getPreferredSize();
        d.width = width - PADDING.left - PADDING.right;
        header.setSize(d);

        header.doLayout();

        int tx = x + PADDING.left;
        int ty = y + PADDING.top;
        // The translation is undone after painting so later painting code gets the graphics
        // context back unchanged.
        g.translate(tx, ty);
        header.paint(g);
        g.translate(-tx, -ty);
    }

    @Override
    public Dimension getMinimumSize(Component container)
    {
        Insets insets = getBorderInsets(container);
        Dimension d = new Dimension(insets.right + insets.left,
                                    insets.top + insets.bottom);
        Dimension hd = header.getPreferredSize();
        d.width = Math.max(d.width, hd.width + PADDING.left + PADDING.right);
        return d;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // The top inset covers the header height plus 5 for title padding plus the top padding.
        // Values are added to the insets passed in, not assigned.
        insets.top += header.getPreferredSize().getHeight();
        insets.top += TITLE_PADDING;

        insets.top += PADDING.top;
        insets.left += PADDING.left;
        insets.bottom += PADDING.bottom;
        insets.right += PADDING.right;

        return insets;
    }
}
