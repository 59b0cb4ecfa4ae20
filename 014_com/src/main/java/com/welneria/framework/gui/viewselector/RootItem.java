/*
 * Sentinel item for the hidden tree root; ViewNode treats children of a node holding a RootItem as
 * top-level groups. It has an empty title, no children, icon or component, never reports disabled,
 * counts as a header and ignores every callback.
 */
package com.welneria.framework.gui.viewselector;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

public class RootItem implements ViewItem {

    @Override
    public Collection<? extends ViewItem> getChildren() {
        return null;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public Icon getIcon(boolean isFocused) {
        return null;
    }

    @Override
    public JComponent getComponent() {
        return null;
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onSelect() {
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public boolean isHeader() {
        return true;
    }
}
