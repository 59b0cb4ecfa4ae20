/*
 * Shows MethodDescriptor2 items in the method-selection dialog. Each row is labelled with the
 * descriptor's description text and the method icon. The dialog obtains this renderer through
 * createRenderer.
 */
package com.zendeno.frontend.methodselect;

import com.welneria.framework.gui.quicksearch.QuickSearchCellRenderer;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.calltree.legend.NodeIcons;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class DescriptionSelectionList extends MethodSelectionDialog<MethodDescriptor2>
{
    public DescriptionSelectionList(boolean allSelectable)
    {
        super(allSelectable);
    }

    @Override
    protected ListCellRenderer createRenderer()
    {
        return new DescriptionCellRenderer();
    }

    private static class DescriptionCellRenderer extends QuickSearchCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object obj, int index, boolean isSelected, boolean cellHasFocus)
        {
            MethodDescriptor2 methodDescriptor = (MethodDescriptor2) obj;
            // The description string, not the descriptor, goes to the quick-search renderer, so
            // that string is the label text. The icon is set afterwards, so it overrides anything
            // the superclass call left.
            super.getListCellRendererComponent(list, methodDescriptor.getDescription(), index, isSelected, cellHasFocus);
            setIcon(NodeIcons.methodIcon);
            return this;
        }
    }
}
