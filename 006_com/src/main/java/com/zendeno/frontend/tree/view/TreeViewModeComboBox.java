/*
 * Combo box that offers every TreeViewMode, draws each one with its icon through a custom
 * renderer, and lets callers select a mode by its key.
 */
package com.zendeno.frontend.tree.view;

import com.welneria.framework.gui.DisplayMode;
import com.welneria.framework.gui.IconTextComboBox;

public class TreeViewModeComboBox extends IconTextComboBox
{
    public boolean selectModeByName(String modeName)
    {
        // A null name selects TREE through fromKey's fallback. An unknown name prints to standard
        // error, leaves the selection unchanged and returns false.
        TreeViewMode mode = TreeViewMode.fromKey(modeName);
        if (mode == null)
        {
            System.err.println("Could not find tree view mode with name \"" + modeName + "\"");
            return false;
        }
        setSelectedMode(mode);
        return true;
    }

    public TreeViewModeComboBox()
    {
        super(TreeViewMode.values(), DisplayMode.TEXT);
        setName("treeViewMode");
        setRenderer(new TreeViewModeRenderer(this));
    }

    public TreeViewMode getSelectedMode()
    {
        return (TreeViewMode) getSelectedItem();
    }

    public void setSelectedMode(TreeViewMode mode)
    {
        setSelectedItem(mode);
    }
}
