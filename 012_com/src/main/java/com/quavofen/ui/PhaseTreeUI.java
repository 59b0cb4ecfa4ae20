package com.quavofen.ui;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

/**
 * Tree UI for the phase tree where the platform look paints connecting lines and expand controls:
 * the phases are shown as a plain indented list.
 */
public class PhaseTreeUI extends BasicTreeUI
{
    protected void paintHorizontalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds,
                                            TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded,
                                            boolean isLeaf)
    {
    }

    protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path)
    {
    }

    protected void paintExpandControl(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds,
                                      TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded,
                                      boolean isLeaf)
    {
    }
}
