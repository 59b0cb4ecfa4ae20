/*
 * Shows a profiled method in the searchable list by its description text, with the method-call
 * icon.
 */
package com.zendeno.frontend.config.intercept.methods;

import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.tree.TreeIcons;

import java.awt.Component;

import javax.swing.JList;

class ProfiledMethodRenderer extends SearchListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        MethodInfo2 entry = (MethodInfo2) value;
        super.getListCellRendererComponent(list, entry.getDescription(), index, isSelected, cellHasFocus);
        // The icon is set after the superclass call, which configures this component from the
        // text.
        setIcon(TreeIcons.callMethodIcon);
        return this;
    }

}
