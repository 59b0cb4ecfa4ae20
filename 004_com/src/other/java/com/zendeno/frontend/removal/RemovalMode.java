package com.zendeno.frontend.removal;

import com.zendeno.core.calltree.request.ThreadRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

/**
 * Modes for removing the selected node or sub-tree.
 *
 * @see ThreadRef
 */
public enum RemovalMode {

    /**
     * All invocations of the selected element are removed together with
     * their sub-trees.
     */
    ALL_INVOCATIONS {
        @Override
        public String getLabel(StatisticsUnit valueKind) {
            return FrontendMessages.getMessage("removal.mode.all.invocations");
        }

        @Override
        public String getDescription(ThreadRef scope, StatisticsUnit valueKind) {
            // Only this mode uses the scope, and it calls toString on it, so scope must not be
            // null here; the other modes accept null.
            return FrontendMessages.getBoldArgumentsHtml("removal.mode.all.invocations",
                    "All invocations of the {0} in this view together with their entire sub-trees will be removed.").format(
                    scope.toString());
        }
    },

    /**
     * Only the sub-trees of the selected node(s) are removed.
     */
    SUB_TREE {
        @Override
        public String getLabel(StatisticsUnit valueKind) {
            return FrontendMessages.getMessage("removal.mode.sub.tree");
        }

        @Override
        public String getDescription(ThreadRef scope, StatisticsUnit valueKind) {
            return FrontendMessages.getHtml("removal.mode.sub.tree",
                    "Only the selected sub-tree will be removed, other invocations of the same method will remain untouched.");
        }
    },

    /**
     * Only the self values of the selected node are set to zero.
     */
    SELF_VALUE {
        @Override
        public String getLabel(StatisticsUnit valueKind) {
            return FrontendMessages.getMessage("removal.mode.self.value.0", new Object[]{selfMetricName(valueKind)});
        }

        @Override
        public String getDescription(ThreadRef scope, StatisticsUnit valueKind) {
            return FrontendMessages.getBoldArgumentsHtml("removal.mode.self.value.0",
                    "The {0} of the selected method will be <b>set to zero</b>, the structure of sub-tree will not be changed."
                    + "<p>This is especially useful if you have a container node with substantial {0} like <tt>Thread.run</tt> due to unprofiled "
                    + "classes, and the percentages in the sub-tree are small with respect to that value.</p>").format(
                    selfMetricName(valueKind));
        }
    };

    /**
     * valueKind only matters for SELF_VALUE, where it picks the metric name; the other constants
     * ignore it.
     */
    public abstract String getLabel(StatisticsUnit valueKind);

    public abstract String getDescription(ThreadRef scope, StatisticsUnit valueKind);

    /**
     * Sub-tree based modes are tied to the selected node's position, so the clipboard copy uses
     * the full node path for them; ALL_INVOCATIONS and null give false.
     */
    public static boolean isSubTreeBased(RemovalMode mode) {
        return mode == RemovalMode.SUB_TREE || mode == RemovalMode.SELF_VALUE;
    }

    private static String selfMetricName(StatisticsUnit valueKind) {
        // SIZE gives the allocation wording; every other kind, including null, falls back to
        // self-time.
        return valueKind == StatisticsUnit.SIZE ? "self-allocations" : "self-time";
    }

}
