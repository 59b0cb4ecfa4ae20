/*
 * Shows a jclasslib method in a searchable list as its name followed by the argument list decoded
 * from its descriptor, with the method-call icon.
 */
package com.zendeno.frontend.config.intercept.methods;

import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.frontend.tree.TreeIcons;

import java.awt.Component;

import javax.swing.JList;

import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

class ClassFileMethodRenderer extends SearchListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        MethodInfo m = (MethodInfo) value;
        // This text is shown if reading the name or descriptor from the constant pool throws, so a
        // broken entry still renders instead of failing the whole list.
        String s = "<error>";
        try {
            s = m.getName() + SignatureParser.getVerboseArguments(m.getDescriptor());
        } catch (InvalidByteCodeException ibce) {
            ibce.printStackTrace();
        }
        super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
        // The icon is set after the superclass call, which configures this component from the
        // text.
        setIcon(TreeIcons.callMethodIcon);
        return this;
    }

}
