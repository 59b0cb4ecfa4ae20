package com.welneria.framework.gui.tree;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeModel;

/**
 * A checkable tree item with a fixed label and a description shown as its detail text.
 */
public class EditableTreeItem extends BaseTreeItem {
    private final String label;
    private final String description;

    public EditableTreeItem(DefaultTreeModel model, boolean checked, String label, String description) {
        super(model, checked);
        this.label = label;
        this.description = description;
    }

    @Override
    protected String getTitle() {
        return label;
    }

    @Override
    public Object getDisplayValue() {
        // Label and description on one row, the description in gray.
        return description == null ? label : label + " - " + description;
    }

    public Icon getIcon() {
        return null;
    }

    @Override
    public Icon getNormalIcon() {
        return getIcon();
    }

    @Override
    public Icon getOpenIcon() {
        return getIcon();
    }

    @Override
    public Icon getClosedIcon() {
        return getIcon();
    }
}
