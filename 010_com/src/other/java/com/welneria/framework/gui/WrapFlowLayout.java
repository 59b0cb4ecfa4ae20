/*
 * Reports FlowLayout sizes as if the visible components wrap into rows that fit the container's
 * current width, so a container can ask for the height its wrapped children need. Preferred and
 * minimum sizes share one calculation and differ only in which child size is read. Placing the
 * components is left to FlowLayout.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Flow layout whose reported sizes account for components wrapping into
 * several rows within the container width.
 */
@SuppressWarnings("serial")
public class WrapFlowLayout extends FlowLayout {

    public WrapFlowLayout(int align) {
        super(align);
    }

    public WrapFlowLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return this.calculateLayoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension result = this.calculateLayoutSize(target, false);
        // The minimum width is reported hgap + 1 below the computed width: with hgap 5, a width of
        // 300 becomes 294.
        result.width -= this.getHgap() + 1;
        return result;
    }

    private Dimension calculateLayoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            int targetWidth = target.getSize().width;
            // A container not yet sized has width 0; treating it as unlimited puts every component
            // in one row.
            if (targetWidth == 0) {
                targetWidth = Integer.MAX_VALUE;
            }
            int hgap = this.getHgap();
            int vgap = this.getVgap();
            Insets insets = target.getInsets();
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
                    // A component that would overflow the current row starts a new one. A
                    // component wider than maxWidth still gets a row, alone when it comes after a
                    // wrap.
                    if (rowWidth + d.width > maxWidth) {
                        this.addRowSize(dim, rowWidth, rowHeight);
                        rowWidth = 0;
                        rowHeight = 0;
                    }
                    if (rowWidth != 0) {
                        rowWidth += hgap;
                    }
                    rowWidth += d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                }
            }
            this.addRowSize(dim, rowWidth, rowHeight);
            // Add insets and outer gaps
            dim.width += horizontalInsetsAndGap;
            dim.height += insets.top + insets.bottom + vgap * 2;
            // Account for scroll bars
            if (SwingUtilities.getAncestorOfClass(JScrollPane.class, target) != null && target.isValid()) {
                dim.width -= (hgap + 1);
            }
            return dim;
        }
    }

    /**
     * The width is the widest row, and rows stack with vgap between them: rows 20 and 30 high with
     * vgap 5 give a height of 55.
     */
    private void addRowSize(Dimension size, int rowWidth, int rowHeight) {
        size.width = Math.max(size.width, rowWidth);
        if (size.height > 0) {
            size.height += this.getVgap();
        }
        size.height += rowHeight;
    }
}
