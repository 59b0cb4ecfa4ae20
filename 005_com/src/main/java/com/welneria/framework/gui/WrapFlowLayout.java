package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * FlowLayout subclass that fully supports wrapping of components.
 */
public class WrapFlowLayout extends FlowLayout {

    public WrapFlowLayout(int align) {
        super(align);
    }

    public WrapFlowLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return computeLayoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension minimum = computeLayoutSize(target, false);
        // The minimum width is reduced by one gap plus a pixel so that the container can shrink
        // and force the components to rewrap.
        minimum.width -= (getHgap() + 1);
        return minimum;
    }

    private Dimension computeLayoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            int targetWidth = target.getSize().width;
            // A width of 0 means the container is not yet sized, so everything is measured as one
            // unbounded row.
            if (targetWidth == 0) {
                targetWidth = Integer.MAX_VALUE;
            }
            int hgap = getHgap();
            int vgap = getVgap();
            Insets insets = target.getInsets();
            // The hgap is counted on both outer edges as well as between components, matching
            // FlowLayout.
            int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
            int maxWidth = targetWidth - horizontalInsetsAndGap;

            Dimension dim = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;

            int nmembers = target.getComponentCount();
            
            for (int i = 0; i < nmembers; i++) {
                Component m = target.getComponent(i);
                
                if (m.isVisible()) {
                    Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
                    // Wraps before a component that would overflow. A component wider than
                    // maxWidth still starts a row on its own.
                    if (rowWidth + d.width > maxWidth) {
                        addRow(dim, rowWidth, rowHeight);
                        rowWidth = 0;
                        rowHeight = 0;
                    }

                    // The gap goes only between components, never before the first one in a row.
                    if (rowWidth != 0) {
                        rowWidth += hgap;
                    }

                    rowWidth += d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                }
            }

            // Also adds the last row, which may be empty. An empty row adds height 0 and no gap.
            addRow(dim, rowWidth, rowHeight);

            dim.width += horizontalInsetsAndGap;
            dim.height += insets.top + insets.bottom + vgap * 2;

            //  Inside a valid container within a scroll pane, report a width
            //  slightly below the full width by removing the horizontal gap.

            Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
            
            // Shrinking the reported width inside a valid scroll pane lets the viewport shrink the
            // container, so the components rewrap instead of scrolling.
            if ((scrollPane != null) && target.isValid()) {
                dim.width -= (hgap + 1);
            }

            return dim;
        }
    }

    /*
     *  A new row has been completed. Use the dimensions of this row
     *  to update the preferred size for the container.
     *
     *  @param dim update the width and height when appropriate
     *  @param rowWidth the width of the row to add
     *  @param rowHeight the height of the row to add
     */
    private void addRow(Dimension dim, int rowWidth, int rowHeight) {
        dim.width = Math.max(dim.width, rowWidth);

        // vgap goes only between rows, so the first row adds no gap.
        if (dim.height > 0) {
            dim.height += getVgap();
        }

        dim.height += rowHeight;
    }
}
