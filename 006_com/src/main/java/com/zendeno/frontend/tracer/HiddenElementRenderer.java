/*
 * Renders each entry of the hidden-elements list as a label and an icon, picked by the kind of
 * filter object. Thread filters are looked up by node id in the session's property map, and
 * method-id filters in its primary map, where CallFormatter writes the full call site. Name and
 * class filters show their stored text directly. The session is reached through the dialog's
 * tracer view, so the dialog must be attached to a view whose session is a FrontendFrame.
 */
package com.zendeno.frontend.tracer;

import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.export.CallFormatter;
import com.zendeno.frontend.tree.TreeIcons;
import com.zendeno.frontend.calltree.filter.ClassFilter;
import com.zendeno.frontend.calltree.filter.MethodIdFilter;
import com.zendeno.frontend.calltree.filter.MethodNameFilter;
import com.zendeno.frontend.calltree.filter.NodeIdFilter;
import com.zendeno.frontend.calltree.node.ThreadNode;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;

public class HiddenElementRenderer extends SearchListCellRenderer {
    private HiddenElementsDialog dialog;

    public HiddenElementRenderer(HiddenElementsDialog dialog) {
        this.dialog = dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        Icon icon;
        String text;
        // The node id is a key into the session property map. When no ThreadInfo2 is found, a
        // placeholder is shown instead of failing.
        if (value instanceof NodeIdFilter) {
            NodeIdFilter f = (NodeIdFilter)value;
            ThreadInfo2 threadInfo = (ThreadInfo2)getSession().getPropertyMap().get(f.getNodeId());
            text = threadInfo != null ? threadInfo.getThreadName() : "<Unknown thread>";
            icon = ThreadNode.ICON;
        } else if (value instanceof MethodNameFilter) {
            MethodNameFilter f = (MethodNameFilter)value;
            text = f.getMethodName();
            icon = TreeIcons.callPackageIcon;
        } else if (value instanceof ClassFilter) {
            ClassFilter f = (ClassFilter)value;
            text = f.getTarget().getClassName();
            icon = TreeIcons.callClassIcon;
        } else if (value instanceof MethodIdFilter) {
            MethodIdFilter f = (MethodIdFilter)value;
            MethodInfo2 methodInfo2 = (MethodInfo2)getSession().getPrimaryMap().get(f.getMethodId());
            if (methodInfo2 != null) {
                StringBuilder result = new StringBuilder();
                CallFormatter.appendCallSite(result, methodInfo2.getDeclaringType(), methodInfo2, 0,
                        GroupingType.METHOD, true, true, getSession());
                text = result.toString();
            } else {
                text = "<Unknown method>";
            }
            icon = TreeIcons.callMethodIcon;
        } else {
            text = "<unknown filter>";
            icon = null;
        }
        // The super call receives the computed text, not the filter object. The icon is set
        // afterwards so it is the one that shows.
        super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        setIcon(icon);
        return this;
    }

    /**
     * Looked up on each call instead of cached, so it follows the dialog's current tracer view and
     * session.
     */
    private SnapshotView getSession() {
        return ((FrontendFrame)dialog.getTracerView().getSession()).getSessionView();
    }

}
