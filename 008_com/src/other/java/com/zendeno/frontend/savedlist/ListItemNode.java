package com.zendeno.frontend.savedlist;

import com.common.ui.dialogs.ItemNode;
import com.zendeno.frontend.GuiHelper;

import javax.swing.Icon;

/**
 * Leaf node in an item editor dialog that activates its content only once the dialog holds an
 * item.
 */
public abstract class ListItemNode extends ItemNode {

    protected static final Icon BULLET_ICON = GuiHelper.loadIcon("bullet_16.png");

    public ListItemNode(ItemEditorDialog owner, String name) {
        super(owner, name);
        initialize();
    }

    @Override
    public boolean activate() {
        // activate() always reports success, even when no item is present and nothing was
        // activated.
        if (((ItemEditorDialog) getOwner()).getItem() != null) {
            onActivate();
        }
        return true;
    }

    @Override
    protected void onActivate() {
    }

    @Override
    protected void updateState() {
        super.updateState();
        actionButton.setEnabled(true);
    }

    public String getLabel() {
        return getName();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void onExpand() {
    }

    @Override
    protected boolean isLeaf() {
        return true;
    }

    @Override
    protected void onSelect() {
        // Activation happens before the superclass selection handling.
        if (((ItemEditorDialog) getOwner()).getItem() != null) {
            onActivate();
        }
        super.onSelect();
    }
}
