/*
 * Represents one inspection category as a node in a navigation tree, taking its title and icon
 * from the category and its children from the collection given at construction. It holds no
 * editable state: activate, deactivate and commit do nothing, and it never reports itself as
 * modified.
 */
package com.zendeno.frontend.inspection;

import com.welneria.framework.gui.navigation.NavigationNode;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class InspectionNode implements NavigationNode {
    private Collection<? extends NavigationNode> children;
    private InspectionCategory column;
    private JPanel panel;

    public InspectionNode(InspectionCategory column, Collection<? extends NavigationNode> children) {
        this.column = column;
        this.children = children;
    }

    @Override
    public Collection<? extends NavigationNode> getChildNodes() {
        return children;
    }

    @Override
    public String getTitle() {
        return column.toString();
    }

    @Override
    public Icon getIcon(boolean expanded) {
        return column.getIcon();
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public void activate() {
    }

    @Override
    public JComponent getComponent() {
        // Creates the empty panel on the first request and returns that same instance on every
        // later call.
        if (panel == null)
            panel = new JPanel();

        return panel;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void commit() {
    }
}
