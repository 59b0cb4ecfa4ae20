/*
 * A method picker over class-file method records, built on the shared selection dialog. Each row
 * shows the method name followed by its argument list, decoded from the descriptor, together with
 * a fixed method icon.
 */
package com.zendeno.frontend.split;

import com.welneria.framework.gui.quicksearch.QuickSearchRenderer;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.frontend.calltree.NodeIcons;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public class MethodInfoSelectDialog extends SelectionListDialog<MethodInfo> {
    public MethodInfoSelectDialog(MethodSource owner, boolean multiSelect) {
        super(owner, multiSelect);
    }

    protected ListCellRenderer createCellRenderer() {
        return new MethodInfoRenderer();
    }

    private static class MethodInfoRenderer extends QuickSearchRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            MethodInfo info=(MethodInfo) value;
            // Shown instead when the descriptor cannot be read, so the row still renders.
            String text = "<error>";
            try {
                // The name and the decoded descriptor arguments are joined with no separator.
                text = info.getName() + SignatureParser.getVerboseArguments(info.getDescriptor());
            } catch(InvalidByteCodeException e) {
                e.printStackTrace();
            }
            // The superclass renders the text first; the icon is set afterwards so it replaces
            // whatever the superclass chose.
            super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            setIcon(NodeIcons.methodIcon);
            return this;
        }
    }
}
