package com.zendeno.frontend.j.b.javascript;

import com.zendeno.frontend.FrontendMessages;

/**
 * Two tree scopes. Each has a display label, returned by toString, and a message for when the tree
 * has nothing to show in that scope. Both strings are looked up once, when the enum class
 * initializes.
 */
public enum ScopeFilter {
    RECORDED(FrontendMessages.getMessage("javascript.tree.scope.recorded"), FrontendMessages.getMessage("javascript.tree.scope.empty.recorded")),
    ALL(FrontendMessages.getMessage("javascript.tree.scope.all"), FrontendMessages.getMessage("javascript.tree.scope.empty.all"));

    /**
     * Holds the display label of each constant, ALL as well as RECORDED.
     */
    private String recordedLabel;
    private String emptyLabel;

    ScopeFilter(String recordedLabel, String emptyLabel) {
        this.recordedLabel = recordedLabel;
        this.emptyLabel = emptyLabel;
    }

    public String getEmptyMessage() {
        return emptyLabel;
    }

    @Override
    public String toString() {
        return recordedLabel;
    }
}
