/*
 * Lists jclasslib MethodInfo entries in the method-selection dialog. Each entry is labelled with
 * its method name, then a readable argument list derived from its descriptor, plus the method
 * icon.
 */
package com.zendeno.frontend.methodselect;

import com.welneria.framework.gui.quicksearch.QuickSearchCellRenderer;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree.legend.NodeIcons;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public class MethodInfoSelectionList extends MethodSelectionDialog<MethodInfo>
{
    public MethodInfoSelectionList(boolean allSelectable)
    {
        super(allSelectable);
    }

    @Override
    protected ListCellRenderer createRenderer()
    {
        return new MethodInfoCellRenderer();
    }

    private static class MethodInfoCellRenderer extends QuickSearchCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object obj, int index, boolean isSelected, boolean cellHasFocus)
        {
            MethodInfo methodInfo = (MethodInfo) obj;
            // This fallback label stays when reading the name or descriptor throws
            // InvalidByteCodeException. The stack trace is printed and rendering carries on.
            String text = "<" + FrontendMessages.getMessage("error.label") + ">";

            try {
                // Text is assigned only after both reads and the parsing succeed, so a failure
                // leaves the full fallback label and never a partial one.
                text = methodInfo.getName() + SignatureParser.getVerboseArguments(methodInfo.getDescriptor());
            } catch (InvalidByteCodeException e) {
                e.printStackTrace();
            }

            super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            setIcon(NodeIcons.methodIcon);
            return this;
        }
    }
}
