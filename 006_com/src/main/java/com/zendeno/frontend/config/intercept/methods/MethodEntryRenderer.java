package com.zendeno.frontend.config.intercept.methods;

import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;
import com.zendeno.frontend.tree.TreeIcons;

import java.awt.Component;

import javax.swing.JList;

/**
 * Renders the intercepted method entries (MethodRef) of a method list as class name, method name
 * and readable argument list, with the method icon.
 */
class MethodEntryRenderer extends SearchListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // MethodRef.toString gives "class.method(args)", or "class.*" for all methods of a class.
        super.getListCellRendererComponent(list, String.valueOf(value), index, isSelected, cellHasFocus);
        setIcon(TreeIcons.callMethodIcon);
        return this;
    }

}
