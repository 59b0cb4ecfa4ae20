/*
 * Windows tree UI delegate whose two leg-painting overrides do nothing, so a tree using it draws
 * no connecting lines between rows while all other painting stays with WindowsTreeUI.
 */
package com.welneria.framework.wizard;

import com.sun.java.swing.plaf.windows.WindowsTreeUI;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.tree.TreePath;

public class WizardWindowsTreeUi extends WindowsTreeUI {
   @Override
   protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path) {
   }

   @Override
   protected void paintHorizontalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
   }
}
