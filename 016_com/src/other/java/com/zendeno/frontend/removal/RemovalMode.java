/*
 * Defines three ways to remove a node from a tree view, each supplying its own label and
 * description text from CallTreeMessages. SELF_VALUE fills its texts with a unit name that depends
 * on whether the values are sizes or times. isTreeScoped puts SUB_TREE and SELF_VALUE in one
 * group, apart from ALL_INVOCATIONS.
 */
package com.zendeno.frontend.removal;

import com.zendeno.core.analysis.nodes.NodeKind;
import com.zendeno.frontend.common.filter.values.ValueType;
import com.zendeno.frontend.view.calltree.CallTreeMessages;

/**
 * Modes for removing nodes from a tree view.
 */
public enum RemovalMode {
    ALL_INVOCATIONS {
        @Override
        public String getLabel(ValueType timeUnit) {
            return CallTreeMessages.getString("removal.mode.all.invocations");
        }

        @Override
        public String getDescription(NodeKind selectedTreeNode, ValueType timeUnit) {
            // The node's toString fills {0}, so selectedTreeNode must not be null; timeUnit is not
            // used.
            return CallTreeMessages.getTextFormat("removal.mode.all.invocations", "All invocations of the {0} in this view together with their entire sub-trees will be removed.").format(selectedTreeNode.toString());
        }
    },
    SUB_TREE {
        @Override
        public String getLabel(ValueType timeUnit) {
            return CallTreeMessages.getString("removal.mode.sub.tree");
        }

        @Override
        public String getDescription(NodeKind selectedTreeNode, ValueType timeUnit) {
            // Both arguments are ignored; the text is the same for every node and unit.
            return CallTreeMessages.getText("removal.mode.sub.tree", "Only the selected sub-tree will be removed, other invocations of the same method will remain untouched.");
        }
    },
    SELF_VALUE {
        @Override
        public String getLabel(ValueType timeUnit) {
            // For example, with ValueType.SIZE the label is formatted with self-allocations, and
            // with any other type it gets self-time.
            return CallTreeMessages.getString("removal.mode.self.value.0", new Object[]{unitName(timeUnit)});
        }

        @Override
        public String getDescription(NodeKind selectedTreeNode, ValueType timeUnit) {
            return CallTreeMessages.getTextFormat("removal.mode.self.value.0", "The {0} of the selected method will be <b>set to zero</b>, the structure of sub-tree will not be changed.<p>This is especially useful if you have a container node with substantial {0} like <tt>Thread.run</tt> due to unprofiled classes, and the percentages in the sub-tree are small with respect to that value.</p>").format(unitName(timeUnit));
        }
    };

    public abstract String getLabel(ValueType timeUnit);

    public abstract String getDescription(NodeKind selectedTreeNode, ValueType timeUnit);

    /**
     * True for SUB_TREE and SELF_VALUE, false for ALL_INVOCATIONS and for null.
     */
    public static boolean isTreeScoped(RemovalMode mode) {
        return mode == SUB_TREE || mode == SELF_VALUE;
    }

    private static String unitName(ValueType timeUnit) {
        // Any type other than SIZE, including null, yields self-time.
        if (timeUnit == ValueType.SIZE) {
            return "self-allocations";
        } else {
            return "self-time";
        }
    }
}
