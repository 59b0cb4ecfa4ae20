/*
 * Wraps an InspectionType and a collection of child elements as a node for the GUI framework's
 * element tree. Its label and icon come from the type, and its component is an empty panel. It has
 * no editable state, so activation, saving and error checks do nothing, and isModified and
 * hasErrors always return false.
 */
package com.zendeno.frontend.inspection.type;

import com.welneria.framework.gui.element.GuiElement;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class InspectionGroupNode implements GuiElement {
    private InspectionType type;
    /**
     * Stored as passed in and returned as is by getChildren, so later changes the caller makes to
     * this collection show up in the tree.
     */
    private Collection<? extends GuiElement> children;
    private JPanel panel;

    public InspectionGroupNode(InspectionType type,
                               Collection<? extends GuiElement> children) {
        this.type = type;
        this.children = children;
    }

    @Override
    public Collection<? extends GuiElement> getChildren() {
        return children;
    }

    @Override
    public String getDisplayName() {
        return type.toString();
    }

    @Override
    public Icon getIcon(boolean expanded) {
        return type.getIcon();
    }

    @Override
    public JComponent getComponent() {
        // Lazily created empty placeholder panel
        if (panel == null) {
            panel = new JPanel();
        }

        return panel;
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void saveChanges() {
    }

    @Override
    public boolean hasErrors() {
        return false;
    }
}
