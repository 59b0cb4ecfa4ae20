/*
 * Defines the two scopes of the XHR tree, each with a selector label and a message for an empty
 * tree. toString returns the selector label so the constant can be shown directly in a list.
 */
package com.zendeno.frontend.advancedcpu.javascript;

import com.zendeno.frontend.cpu.view.CpuMessages;

public enum JavaScriptTreeScope {

    /**
     * Both strings are looked up once, when the enum is first initialised, not on each display.
     */
    RECORDED(CpuMessages.getString("javascript.tree.scope.recorded"),
        CpuMessages.getString("javascript.tree.scope.empty.recorded")),

    ALL(CpuMessages.getString("javascript.tree.scope.all"),
        CpuMessages.getString("javascript.tree.scope.empty.all"));

    private final String label;
    private final String emptyLabel;

    JavaScriptTreeScope(String label, String emptyLabel) {
        this.label = label;
        this.emptyLabel = emptyLabel;
    }

    public String getEmptyLabel() {
        return emptyLabel;
    }

    @Override
    public String toString() {
        return label;
    }
}
