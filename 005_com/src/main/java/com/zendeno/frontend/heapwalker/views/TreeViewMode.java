/*
 * Lists the two ways a tree can be shown, each carrying a localized title, an icon loaded once
 * when the enum is initialized, and a key. getLabel returns the key, which fromKey looks up;
 * toString returns the title for display.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.listener.Labeled;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.Icon;

public enum TreeViewMode implements Labeled {

    TREE(HeapWalkerMessages.getString("tree.view.mode.tree"), "tree_13.png", "tree"),
    FLAME_GRAPH(HeapWalkerMessages.getString("tree.view.mode.sunburst.diagram"), "sunburst_13.png", "sunburst");

    /**
     * A null key falls back to TREE, while a non-null key that matches neither "tree" nor
     * "sunburst" yields null, which callers must check.
     */
    public static TreeViewMode fromKey(String key) {
        if (key == null) {
            return TREE;
        }

        for (TreeViewMode mode : values()) {
            if (mode.getLabel().equals(key)) {
                return mode;
            }
        }

        return null;
    }

    private final String  title;
    private final String  key;

    private final Icon    icon;

    private TreeViewMode(String title, String iconFile, String key) {
        this.title = title;
        this.key = key;

        // Loaded in the constructor, so each constant's icon is read once and shared by every
        // caller of getIcon.
        icon = DialogUtil.loadIcon(iconFile);
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public String getLabel() {
        return key;
    }
}
