/*
 * Draws removal entries in a list as styled labels: an icon for the entry's scope, the entry's
 * label text, and the mode title in gray brackets.
 */
package com.zendeno.frontend.removal;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.renderer.StyledCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.source.aggregation.ScopeKind;
import com.zendeno.frontend.calltree.node.CallTreeNode;
import com.zendeno.frontend.views.stacktrace.icons.Icons;

import javax.swing.Icon;
import javax.swing.JList;

public class RemovalEntryRenderer extends StyledCellRenderer {

    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The renderer is reused for every cell, so style ranges left over from the previous cell
        // are cleared first.
        clearStyleRanges();
        RemovalEntry entry = (RemovalEntry) value;
        CallTreeNode node = entry.getNode();
        setIcon(iconFor(node, entry));
        String removalMode = entry.getMode().getTitle(node.getView().getMeasureKind());
        // The label is escaped so its characters are not read as style markup, and only the
        // appended mode part carries the gray style.
        String descr = StyledLabelUtil.escape(entry.toString()) + " {[" + removalMode + "]:f:(128,128,128)}";
        StyledLabelBuilder.setStyledText(this, descr);
    }

    private Icon iconFor(CallTreeNode node, RemovalEntry entry) {
        ScopeKind scope = entry.getScope();
        return (scope == null) ? node.getIcon() : iconForScope(node, scope);
    }

    private Icon iconForScope(CallTreeNode node, ScopeKind scope) {
        return switch (scope) {
            case METHOD -> node.getIcon();
            case CLASS -> Icons.CLASS_ICON;
            case PACKAGE -> Icons.PACKAGE_ICON;
        };
    }
}
