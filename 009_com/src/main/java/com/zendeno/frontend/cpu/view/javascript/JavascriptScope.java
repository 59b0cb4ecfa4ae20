/*
 * Lists the two JavaScript tree scopes, recorded calls only or all calls. Each carries a display
 * label and a text for an empty tree.
 */
package com.zendeno.frontend.cpu.view.javascript;

import com.zendeno.frontend.cpu.view.CpuMessages;

public enum JavascriptScope
{
    RECORDED(CpuMessages.getString("javascript.tree.scope.recorded"), CpuMessages.getString("javascript.tree.scope.empty.recorded")),
    ALL(CpuMessages.getString("javascript.tree.scope.all"), CpuMessages.getString("javascript.tree.scope.empty.all"));

    private final String label;
    private final String emptyLabel;

    private JavascriptScope(String label, String emptyLabel)
    {
        this.label = label;
        this.emptyLabel = emptyLabel;
    }

    public String getEmptyLabel()
    {
        return emptyLabel;
    }

    @Override
    public String toString()
    {
        // Returns the message label rather than the constant name, so any component that prints
        // the value shows the translated text.
        return label;
    }
}
