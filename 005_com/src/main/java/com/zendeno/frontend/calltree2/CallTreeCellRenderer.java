/*
 * Renders one row of a vertical call chain as a styled label. Thread records get the thread icon
 * and their text. Call tree nodes get an icon from the shared provider and text built from the
 * session's method descriptor, and any other value is shown through its string form. Each row is
 * indented by its list index, using a width-adjustable spacer placed first in a composite icon
 * that this renderer reuses for every row.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.CompositeIcon;
import com.welneria.framework.gui.SizedIcon;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.HyperlinkContainer;
import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.d.display.NodeTextBuilder;
import com.zendeno.frontend.d.b.thread.ThreadCellRenderer;

import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JList;

public class CallTreeCellRenderer extends StyledListCellRenderer {
    private static final NodeIconProvider iconProvider = new NodeIconProvider();
    private static final int INDENT_STEP = 10;
    /**
     * Caps the indent level, so row 3 is indented 30 pixels and row 15 stops at 10 levels, or 100
     * pixels.
     */
    public static final int MAX_DEPTH = 10;

    private SelectionCellRenderer source;
    private SizedIcon spacer;
    private CompositeIcon nodeIcon;

    public CallTreeCellRenderer(SelectionCellRenderer source) {
        this.source = source;

        setOpaque(false);
        spacer = new SizedIcon(0, 16);
        nodeIcon = new CompositeIcon();
        setIcon(nodeIcon);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Ignores the list's own selection flag and uses the owning renderer's state, so all rows
        // of this chain are drawn selected or unselected together.
        return super.getListCellRendererComponent(list, value, index, source.isSelected(), cellHasFocus);
    }

    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        HyperlinkContainer container = value instanceof HyperlinkContainer ? (HyperlinkContainer) value : null;
        CallTreeContext context = source.getModel();
        int depth = Math.min(index, MAX_DEPTH);

        StringBuilder text = new StringBuilder();
        Icon icon;
        int indent = depth * INDENT_STEP;

        if (value instanceof ThreadRecord) {
            icon = ThreadCellRenderer.threadIcon;
            text.append(value);
        } else if (value instanceof CallTreeNode2) {
            CallTreeNode2 node = (CallTreeNode2) value;
            SessionPanel session = context.getSessionPanel();
            MethodDescriptor2 descriptor = session.findMethodDesc(node.getMethodId());
            if (descriptor != null) {
                ClassInfo classInfo = descriptor.getClassInfo();
                AggregationLevel level = context.getAggregationLevel();
                icon = iconProvider.createIcon(classInfo, descriptor, level, false, false, (short) -1, node, session);
                NodeTextBuilder.appendNodeTextAndCollect(text, classInfo, descriptor, -1, level, true, false, session);
            } else {
                // A method id the session cannot resolve yields this literal text with no icon,
                // leaving only the spacer.
                text.append("<unknown>");
                icon = null;
            }
        } else {
            icon = null;
            text.append(value);
        }

        spacer.setWidth(indent);
        List<Icon> icons = nodeIcon.getIcons();
        // The composite icon is shared across rows, so its contents are cleared before refilling;
        // otherwise icons from earlier rows would pile up.
        icons.clear();
        icons.add(spacer);
        if (icon != null) {
            icons.add(icon);
        }
        StyledLabelUtil.setStyledText(this, text.toString(), container);
    }
}
