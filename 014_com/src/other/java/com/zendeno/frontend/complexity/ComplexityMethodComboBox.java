/*
 * A combo box of complexity methods, each drawn with the method icon. setMethods replaces the
 * content while keeping the current choice where possible. selectByName picks an entry by name
 * prefix and reports failures on standard error.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.ComboBoxBase;
import com.welneria.framework.gui.quicksearch.ItemRenderer;
import com.zendeno.viewfilter.method.ComplexityMethod;
import com.zendeno.frontend.calltree.NodeIcons;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

public class ComplexityMethodComboBox extends ComboBoxBase<ComplexityMethod>
{
    public static final String COMPLEXITY_METHODS_NAME = "complexityMethods";

    public ComplexityMethodComboBox() {
        setRenderer(new MethodRenderer());
        setName(COMPLEXITY_METHODS_NAME);
    }

    public ComplexityMethod getSelectedMethod() {
        return (ComplexityMethod) super.getSelectedItem();
    }

    public void setMethods(List<ComplexityMethod> methods) {
        // The old selection is kept only if the same instance is in the new list, because the
        // check uses ==; an equal but new object does not count. If nothing matches,
        // DefaultComboBoxModel has already selected the first element when it was added, so
        // replacing A and B with a new list of C and D leaves C selected.
        ComplexityMethod selected = getSelectedMethod();
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (ComplexityMethod method : methods) {
            model.addElement(method);
            if (method == selected) {
                model.setSelectedItem(method);
            }
        }
        
        setModel(model);
    }
    
    /**
     * A null or empty name selects the first entry; otherwise the first entry whose text starts
     * with the name is chosen. Returns false and leaves the selection unchanged when the box is
     * empty or no entry matches.
     */
    public boolean selectByName(String name) {
        if (name == null || name.isEmpty()) {
            if (getItemCount() == 0) {
                System.err.println("No complexity data has been found");
                return false;
            }
            setSelectedIndex(0);
        }
        else {
            if (!selectMatching(name)) {
                System.err.println("No complexity data has been recoded for \"" + name + "\"");
                return false;
            }
        }
        return true;
    }

    private boolean selectMatching(String name) {
        for (int i = 0, c= getItemCount(); i < c; i++) {
            ComplexityMethod item = getItemAt(i);
            // This is a prefix match on the display text, so "foo.Bar" also matches
            // "foo.Bar.baz(int)"; list order decides between several matches.
            if (item.toString().startsWith(name)) {
                setSelectedItem(item);
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getSelectedItem() {
        return getSelectedMethod();
    }

    private static class MethodRenderer extends ItemRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The base renderer sets up the cell, and only the icon is replaced, with the same
            // icon on every row.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setIcon(NodeIcons.methodIcon);
            return this;
        }
    }
}
