/*
 * Shows MethodTable.Method entries in the method-selection dialog. Each entry is labelled with its
 * method name, then the verbose argument list SignatureParser builds from its signature, plus the
 * method icon.
 */
package com.zendeno.frontend.methodselect;

import com.welneria.framework.gui.quicksearch.QuickSearchCellRenderer;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.snapshot.data.MethodTable;
import com.zendeno.frontend.calltree.legend.NodeIcons;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class SignatureSelectionList extends MethodSelectionDialog<MethodTable.Method>
{
    public SignatureSelectionList(boolean allSelectable)
    {
        super(allSelectable);
    }

    @Override
    protected ListCellRenderer createRenderer()
    {
        return new SignatureCellRenderer();
    }

    private static class SignatureCellRenderer extends QuickSearchCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object obj, int index, boolean isSelected, boolean cellHasFocus)
        {
            MethodTable.Method methodSpec = (MethodTable.Method) obj;
            // The label is rebuilt on every call, and the combined string, not the Method object,
            // is what the superclass renderer receives as its value.
            super.getListCellRendererComponent(list, methodSpec.getName() + SignatureParser.getVerboseArguments(methodSpec.getSignature()), index, isSelected, cellHasFocus);
            setIcon(NodeIcons.methodIcon);
            return this;
        }
    }
}
