/*
 * A method selector whose list holds bytecode MethodInfo entries. Each entry is rendered as the
 * method name followed by its arguments in readable form, with the method icon.
 */
package com.zendeno.frontend.triggers.methods;

import com.app.ui.BaseDialog;
import com.app.ui.cells.QuickSearchListRenderer;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.frontend.detail.tree.CallTreeNode;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public class MethodSelector extends MethodSelectorBase<MethodInfo> {

    public MethodSelector(BaseDialog owner) {
        super(owner);
    }


    protected ListCellRenderer createCellRenderer() {
        return new MethodCellRenderer();
    }

    private static class MethodCellRenderer extends QuickSearchListRenderer {

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            MethodInfo methodInfo = (MethodInfo) value;
            // If reading the name or descriptor throws InvalidByteCodeException, the stack trace
            // is printed and the cell shows "<error>" instead.
            String methodText = "<error>";
            try {
                methodText = methodInfo.getName() +
                        SignatureParser.getVerboseArguments(methodInfo.getDescriptor());
            } catch (InvalidByteCodeException e) {
                e.printStackTrace();
            }
            // The base renderer receives the formatted string rather than the MethodInfo, so that
            // string is what the cell displays. The same renderer component is returned for every
            // cell once its icon is set.
            super.getListCellRendererComponent(list, methodText, index, isSelected, cellHasFocus);
            setIcon(CallTreeNode.methodIcon);
            return this;
        }

    }

}
