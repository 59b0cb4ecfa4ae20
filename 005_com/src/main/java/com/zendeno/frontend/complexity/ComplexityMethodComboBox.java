/*
 * Combo box of complexity methods that draws each row with a method icon and can also be driven
 * from the command line. selectMethod picks either the first entry or the first entry whose text
 * starts with a prefix, and prints a console error and returns false when nothing can be selected.
 * setMethods swaps in a new list and keeps the current selection when the same object is still
 * present.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.quicksearch.QuickSearchRenderer;
import com.zendeno.cli.CommandLine;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.b.a.signature.ComplexityScriptMethod;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

public class ComplexityMethodComboBox extends GenericComboBox<ComplexityScriptMethod> {

    public static final String NAME = "complexityMethods";

    public ComplexityMethodComboBox() {
        setRenderer(new MethodCellRenderer());
        setName(NAME);
    }

    public ComplexityScriptMethod getSelectedMethod() {
        return (ComplexityScriptMethod) super.getSelectedItem();
    }

    /**
     * Selection is kept by identity (==), so an equal but different object is not reselected. If
     * no match is found, DefaultComboBoxModel selects the first element added, so an old selection
     * that is missing becomes item 0.
     */
    public void setMethods(List<ComplexityScriptMethod> methods) {
        ComplexityScriptMethod selected = getSelectedMethod();
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (ComplexityScriptMethod method : methods) {
            model.addElement(method);
            if (method == selected) {
                model.setSelectedItem(method);
            }
        }
        setModel(model);
    }

    /**
     * A null or empty argument selects item 0 and fails only when the list is empty; any other
     * argument is treated as a prefix.
     */
    public boolean selectMethod(String arg) {
        if (arg == null || arg.isEmpty()) {
            if (getItemCount() == 0) {
                CommandLine.printError(CpuMessages.getString("no.complexity.data.found.console"));
                return false;
            }
            setSelectedIndex(0);
        } else {
            if (!selectByPrefix(arg)) {
                CommandLine.printError(CpuMessages.getString("no.complexity.data.recoded.for.0.console", arg));
                return false;
            }
        }
        return true;
    }

    /**
     * Scans in list order and the first item whose toString starts with the prefix wins, so a
     * short prefix that matches several methods selects the earliest.
     */
    private boolean selectByPrefix(String prefix) {
        for (int i = 0, n = getItemCount(); i < n; i++) {
            ComplexityScriptMethod method = getItemAt(i);
            if (method.toString().startsWith(prefix)) {
                setSelectedItem(method);
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getSelectedItem() {
        return getSelectedMethod();
    }

    /**
     * Keeps the quick-search rendering of the base class and only adds the method icon to every
     * row.
     */
    private static class MethodCellRenderer extends QuickSearchRenderer {
        @Override
        public Component getListCellRendererComponent(final JList list, Object value, final int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            setIcon(NodeIcons.methodIcon);
            return this;
        }
    }

}
