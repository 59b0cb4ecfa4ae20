/*
 * Lists the three ways a selected node can be removed, each with a display label and an HTML
 * description whose placeholder tokens are filled in for the current tree.
 */
package com.zendeno.frontend.removal;

import com.zendeno.core.request.NodeKind;
import com.zendeno.frontend.ui.common.metrics.TreeScope;

public enum RemoveMode {
    ALL_INVOCATIONS("Remove all invocations",
            "All invocations of the @SCOPE@ in this view together with their entire sub-trees will be removed."),
    SUB_TREE("Remove sub-tree only",
             "Only the selected sub-tree will be removed, other invocations of the same method will remain untouched."),
    SELF_VALUE("Set @SELF_NAME@ to zero",
             "The @SELF_NAME@ of the selected method will be <b>set to zero</b>, the structure of sub-tree will not be changed." +
             "<p>This is especially useful if you have a container node with substantial @SELF_NAME@ like <tt>Thread.run</tt> due to unprofiled classes, and the percentages in the sub-tree are small with respect to that value.</p>");
    
    private String label, description;

    private RemoveMode(String label, String description) {
        this.label = label;
        this.description = description;
    }

    /**
     * Replaces the scope token with the node kind's string form and the self-name token with the
     * term for the tree scope; e.g. ALL_INVOCATIONS reads "All invocations of the" followed by the
     * kind's text and "in this view".
     */
    public String describe(NodeKind nodeKind, TreeScope treeScope) {
        return description
                .replaceAll(Placeholders.SCOPE_TOKEN, nodeKind.toString())
                .replaceAll(Placeholders.SELF_NAME_TOKEN, selfName(treeScope));
    }

    /**
     * Only ALL_INVOCATIONS is not partial; the copy action in the removed nodes dialog uses this
     * to choose between copying the full path and copying the single node.
     */
    public static boolean isPartial(RemoveMode mode) {
        return mode == SUB_TREE || mode == SELF_VALUE;
    }

    @Override
    public String toString() {
        return label;
    }
    public String labelFor(TreeScope scope) {
        return label
                .replaceAll(Placeholders.SELF_NAME_TOKEN, selfName(scope));
    }

    /**
     * SIZE reads "self-allocations"; any other scope, including null, reads "self-time".
     */
    private String selfName(TreeScope scope) {
        return scope == TreeScope.SIZE ? "self-allocations" : "self-time";
    }

    private static class Placeholders {
        private static final String SCOPE_TOKEN = "@SCOPE@";
        private static final String SELF_NAME_TOKEN = "@SELF_NAME@";
    }
}
