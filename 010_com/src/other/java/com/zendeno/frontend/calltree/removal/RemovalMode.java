/*
 * Lists the ways a call tree node can be removed. Each mode gives a localized label and a longer
 * description built from message patterns with default text. The statistics unit decides whether
 * the self-value wording refers to time or to allocations.
 */
package com.zendeno.frontend.calltree.removal;

import com.zendeno.core.analysis.grouping.ScopeKind;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.bookmarks.CommonMessages;

public enum RemovalMode {
    ALL_INVOCATIONS {
        public String getLabel(StatisticsUnit unit) {
            return CommonMessages.getString("removal.mode.all.invocations");
        }

        @Override
        public String getDescription(ScopeKind scope, StatisticsUnit unit) {
            // The scope's string form fills the {0} placeholder, so the text names the chosen
            // scope.
            return CommonMessages.buildText("removal.mode.all.invocations", "All invocations of the {0} in this view together with their entire subtrees will be removed.").format(scope.toString());
        }
    },
    SUB_TREE {
        public String getLabel(StatisticsUnit unit) {
            return CommonMessages.getString("removal.mode.sub.tree");
        }

        public String getDescription(ScopeKind scope, StatisticsUnit unit) {
            return CommonMessages.getText("removal.mode.sub.tree", "Only the selected subtree will be removed, other invocations of the same method will remain untouched.");
        }
    },
    SELF_VALUE {
        @Override
        public String getLabel(StatisticsUnit unit) {
            // The metric index is passed as the message argument, so the label pattern can pick
            // time or allocation wording.
            return CommonMessages.getString("removal.mode.self.value", selfMetric(unit));
        }

        @Override
        public String getDescription(ScopeKind scope, StatisticsUnit unit) {
            // The choice pattern turns index 0 into self-time and 1 into self-allocations; for
            // example, StatisticsUnit.SIZE gives 1.
            return CommonMessages.buildHtml("removal.mode.self.value", "The {0,choice,0#self-time|1#self-allocations} of the selected method will be <b>set to zero</b>, the structure of subtree will not be changed." +
              "<p>This is especially useful if you have a container node with substantial {0} like <tt>Thread.run</tt> due to unprofiled classes, and the percentages in the subtree are small with respect to that value.</p>").format(selfMetric(unit));
        }
    };

    public abstract String getLabel(StatisticsUnit unit);

    public abstract String getDescription(ScopeKind scope, StatisticsUnit unit);

    /**
     * True for SUB_TREE and SELF_VALUE; ALL_INVOCATIONS is the only mode for which it returns
     * false.
     */
    public static boolean affectsSubtree(RemovalMode mode) {
        return mode == SUB_TREE || mode == SELF_VALUE;
    }

    // choice index for the message patterns: 1 for allocations, 0 for time
    private static int selfMetric(StatisticsUnit unit) {
        return unit == StatisticsUnit.SIZE ? 1 : 0;
    }
}
