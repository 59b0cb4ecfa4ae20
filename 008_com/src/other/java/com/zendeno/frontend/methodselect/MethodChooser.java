/*
 * Specializes the method selection dialog for jclasslib MethodInfo entries. It supplies a renderer
 * that shows each method's name followed by its argument list, decoded from the descriptor, with a
 * method icon. The wildcard flag is passed straight to the base dialog.
 */
package com.zendeno.frontend.methodselect;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.frontend.E.A.treeview.CallTreeIcons;
import com.sylanex.gui.widgets.renderer.StyledListCellRenderer;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public class MethodChooser extends MethodSelectDialog<MethodInfo> {
    public MethodChooser(MethodListOwner owner, boolean wildCardAllowed) {
        super(owner, wildCardAllowed);
    }

    @Override
    protected ListCellRenderer createCellRenderer() {
        return new MethodInfoCellRenderer();
    }

    private static class MethodInfoCellRenderer extends StyledListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            MethodInfo methodInfo = (MethodInfo) value;
            // If the descriptor can't be read, the stack trace is printed and the cell shows this
            // placeholder instead of failing.
            String displayValue = "<error>";
            try {
                displayValue = methodInfo.getName() + SignatureParser.getVerboseArguments(methodInfo.getDescriptor());
            } catch (InvalidByteCodeException e) {
                e.printStackTrace();
            }
            // The base renderer gets the prepared string rather than the MethodInfo, so it
            // displays readable text.
            super.getListCellRendererComponent(list, displayValue, index, isSelected, cellHasFocus);
            setIcon(CallTreeIcons.CALL_METHOD);
            return this;
        }
    }

}
