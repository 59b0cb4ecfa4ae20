/*
 * Lists the two ways a tree can be shown. Each mode has a label that toString returns, a key used
 * for lookup, and an icon loaded once when the enum is initialized.
 */
package com.zendeno.frontend.tree.view;

import com.zendeno.core.comm.command.Labeled;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;

public enum TreeViewMode implements Labeled
{
    TREE("Tree", "tree_13.png", "tree"),
    TREE_MAP("Tree Map", "treemap_13.png", "treemap");

    private String label;
    private String key;
    private Icon icon;

    public static TreeViewMode fromKey(String key)
    {
        // A null key falls back to TREE. A non-null key that matches no mode returns null, which
        // callers must check for.
        if (key == null) return TREE;
        for (TreeViewMode mode : values())
        {
            if (mode.getKey().equals(key)) return mode;
        }
        return null;
    }

    TreeViewMode(String label, String iconId, String key)
    {
        this.label = label;
        this.key = key;
        icon = FrontendUtil.loadImage(iconId);
    }

    public Icon getIcon()
    {
        return icon;
    }

    @Override
    public String toString()
    {
        return label;
    }

    @Override
    public String getKey()
    {
        return key;
    }

}
