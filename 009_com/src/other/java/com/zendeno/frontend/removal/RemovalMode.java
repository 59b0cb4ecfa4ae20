/*
 * Defines the three node removal modes, each with a localized title and an HTML description. The
 * self-value title and description depend on the measure kind. The all-invocations description
 * names the chosen scope.
 */
package com.zendeno.frontend.removal;

import com.zendeno.core.source.aggregation.ScopeKind;
import com.zendeno.frontend.statistics.MeasureKind;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

public enum RemovalMode {

    ALL_INVOCATIONS {
        @Override
        public String getTitle(MeasureKind mk) {
            return CommonViewsMessages.getString("removal.mode.all.invocations");
        }
        @Override
        public String getDescription(ScopeKind scope, MeasureKind mk) {
            // The scope's text fills {0}, so the sentence names whichever scope is selected.
            return CommonViewsMessages.buildHtml("removal.mode.all.invocations",
                    "All invocations of the {0} in this view together with their entire subtrees will be removed."
            ).format(scope.toString());
        }
    },
    SUB_TREE {
        @Override
        public String getTitle(MeasureKind mk) {
            return CommonViewsMessages.getString("removal.mode.sub.tree");
        }
        @Override
        public String getDescription(ScopeKind scope, MeasureKind mk) {
            return CommonViewsMessages.getHtml("removal.mode.sub.tree",
                    "Only the selected subtree will be removed, other invocations of the same method will remain untouched.");
        }
    },
    SELF_VALUE {
        @Override
        public String getTitle(MeasureKind mk) {
            return CommonViewsMessages.getString("removal.mode.self.value", metricIndex(mk));
        }
        @Override
        public String getDescription(ScopeKind scope, MeasureKind mk) {
            // The choice pattern takes its wording from metricIndex: MeasureKind.SIZE gives 1 and
            // shows self-allocations, and any other kind gives 0 and shows self-time.
            return CommonViewsMessages.buildHtml("removal.mode.self.value",
                    "The {0,choice,0#self-time|1#self-allocations} of the selected method will be <b>set to zero</b>, the structure of subtree will not be changed." +
                    "<p>This is especially useful if you have a container node with substantial {0} like <tt>Thread.run</tt> due to unprofiled classes, " +
                    "and the percentages in the subtree are small with respect to that value.</p>"
            ).format(metricIndex(mk));
        }
    };

    public abstract String getTitle(MeasureKind mk);
    public abstract String getDescription(ScopeKind scope, MeasureKind mk);

    /**
     * True for SUB_TREE and SELF_VALUE, which affect only the selected node; false for
     * ALL_INVOCATIONS and for null.
     */
    public static boolean isPartial(RemovalMode rm) {
        return (rm == SUB_TREE) || (rm == SELF_VALUE);
    }

    // Choice index for the messages: 0 for times, 1 for allocations
    private static int metricIndex(MeasureKind mk) {
        return mk == MeasureKind.SIZE ? 1 : 0;
    }
}
