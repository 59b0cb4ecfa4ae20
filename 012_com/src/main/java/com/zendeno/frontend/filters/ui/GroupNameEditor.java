/*
 * Cell editor for group names that puts a bold "Group name:" label with the group icon before the
 * text field and adds nothing after it.
 */
package com.zendeno.frontend.filters.ui;

import com.welneria.framework.gui.cell.CellEditorBase;
import com.jidesoft.grid.EditorContext;

import java.awt.Font;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class GroupNameEditor extends CellEditorBase {
    /**
     * GroupRow returns this context for the name column of group rows.
     */
    public static final EditorContext GROUP_NAME = new EditorContext("groupName");

    protected void addLeadingComponents(List<JComponent> components) {
        JLabel label = new JLabel("Group name: ");
        label.setIcon(GroupCellRenderer.GROUP_ICON);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        components.add(label);
    }

    protected void addTrailingComponents(List<JComponent> components) {
        // nothing
    }
}
