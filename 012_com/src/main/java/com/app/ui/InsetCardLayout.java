/*
 * Card layout that first stretches every child to the parent's area inside its insets and gaps,
 * then lets CardLayout handle the rest.
 */
package com.app.ui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;

public class InsetCardLayout extends CardLayout
{
    public void layoutContainer(Container parent)
    {
        // Holds the tree lock, as AWT layout code does, so the child list cannot change during the
        // pass.
        synchronized (parent.getTreeLock())
        {
            int hgap = getHgap();
            int vgap = getVgap();
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            for (int i = 0; i < ncomponents; i++)
            {
                Component comp = parent.getComponent(i);
                // For a 300x200 parent with insets of 5 and both gaps 10, each child gets x = 15,
                // y = 15, w = 270, h = 170.
                int x = hgap + insets.left;
                int y = vgap + insets.top;
                int w = parent.getWidth() - (hgap * 2 + insets.left + insets.right);
                int h = parent.getHeight() - (vgap * 2 + insets.top + insets.bottom);
                comp.setBounds(x, y, w, h);
            }
            super.layoutContainer(parent);
        }
    }
}
