/*
 * Combo box of complexity methods, each drawn with the method icon. setMethods rebuilds the model
 * and keeps the current selection if the same object is still in the list. selectMethod picks an
 * entry by name prefix; when nothing fits, it prints an error through CliParser and returns false.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.TypedComboBox;
import com.welneria.framework.gui.list.ListRenderer;
import com.zendeno.cli.CliParser;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.ui.stacktrace.icons.Icons;
import com.zendeno.model.methods.ComplexityMethod;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

public class ComplexityMethodComboBox extends TypedComboBox<ComplexityMethod>
{
    public static final String NAME = "complexityMethods";

    public ComplexityMethodComboBox() {
        setRenderer(new ComplexityMethodRenderer());
        setName(NAME);
    }

    public ComplexityMethod getSelectedMethod() {
        return ((ComplexityMethod)super.getSelectedItem());
    }

    public void setMethods(List<ComplexityMethod> methods) {
        ComplexityMethod selected = getSelectedMethod();
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (ComplexityMethod method : methods) {
            model.addElement(method);
            // Identity, not equals, decides whether the old selection survives. If it is not among
            // the new objects, DefaultComboBoxModel keeps its default of selecting the first added
            // element, and an empty list leaves nothing selected.
            if (method == selected)
                model.setSelectedItem(method);
        }
        setModel(model);
    }

    public boolean selectMethod(String methodPrefix)
    {
        // A null or empty prefix selects the first method and fails only when the box is empty.
        if ((methodPrefix == null) || (methodPrefix.isEmpty()))
        {
            if (getItemCount() == 0)
            {
                CliParser.printError(CpuMessages.getString("no.complexity.data.found.console"));
                return false;
            }
            setSelectedIndex(0);
        }
        else if (!selectMatchingPrefix(methodPrefix))
        {
            CliParser.printError(CpuMessages.getString("no.complexity.data.recoded.for.0.console", new Object[] { methodPrefix }));
            return false;
        }
        return true;
    }

    private boolean selectMatchingPrefix(String methodPrefix)
    {
        int count = getItemCount();
        for (int i = 0; i < count; i++)
        {
            ComplexityMethod method = getItemAt(i);
            // Matching uses the method's toString text and stops at the first entry in list order;
            // for example, prefix "com.a" picks the earliest method whose text starts with it.
            if (method.toString().startsWith(methodPrefix))
            {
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

    private static class ComplexityMethodRenderer extends ListRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setIcon(Icons.METHOD);
            return this;
        }
    }
}
