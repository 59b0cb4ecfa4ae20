/*
 * A combo box offering every TreeViewMode, named "treeViewMode" and drawn by a renderer that adds
 * each mode's icon next to the text the default renderer produces from the mode's toString title.
 * selectByKey maps a key through TreeViewMode.fromKey, so a null key selects TREE.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.FixedHeightComboBox;
import com.zendeno.cli.CommandLine;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class RefreshButton extends FixedHeightComboBox<TreeViewMode> {

    public static final String TREE_VIEW_MODE_NAME = "treeViewMode";

    public boolean selectByKey(String key) {
        TreeViewMode mode = TreeViewMode.fromKey(key);

        // An unknown key prints a localized error to the command line, returns false, and leaves
        // the current selection unchanged.
        if (mode == null) {
            CommandLine.printError(HeapWalkerMessages.getString("tree.view.mode.0.invalid.console", new Object[] {key}));

            return false;
        }

        setSelectedMode(mode);

        return true;
    }

    public RefreshButton() {
        super(TreeViewMode.values(), DisplayMode.TEXT);

        setName(TREE_VIEW_MODE_NAME);

        setRenderer(new ModeCellRenderer());
    }

    public TreeViewMode getSelectedMode() {
        return (TreeViewMode) getSelectedItem();
    }

    public void setSelectedMode(TreeViewMode mode) {
        setSelectedItem(mode);
    }

    private static class ModeCellRenderer extends DefaultListCellRenderer {

        private ModeCellRenderer() {
            setIconTextGap(8);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // With a null list the default renderer is skipped, so the text and colors from the
            // previous call are kept and only the icon is updated.
            if (list != null) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }

            TreeViewMode mode = (TreeViewMode) value;

            setIcon(mode.getIcon());

            return this;
        }
    }
}
