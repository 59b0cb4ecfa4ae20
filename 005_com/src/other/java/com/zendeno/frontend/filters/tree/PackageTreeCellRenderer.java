/*
 * Cell renderer that lets the quick-search superclass configure each cell, then replaces the icon
 * for FilterTreeNode values. Nodes with a rule type get that type's large filter-mode icon, and
 * nodes without one get a shared package icon loaded once. Other values keep the icon the
 * superclass set, and the same component is returned for every cell.
 */
package com.zendeno.frontend.filters.tree;

import com.welneria.framework.gui.quicksearch.SearchTreeCellRenderer;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.panels.FilterModeIcons;
import com.zendeno.filter.FilterRuleType;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class PackageTreeCellRenderer extends SearchTreeCellRenderer {

    private static final Icon packageIcon = DialogUtil.loadIcon("package_normal_16.png");

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
              boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof FilterTreeNode) {
            FilterRuleType ruleType = ((FilterTreeNode)value).getRuleType();
            Icon icon;
            if (ruleType != null) {
                icon = FilterModeIcons.getLargeIcon(ruleType);
            } else {
                icon = packageIcon;
            }
            setIcon(icon);
        }
        return this;
    }
}
