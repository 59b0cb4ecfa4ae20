package com.zendeno.frontend.threadtree;

/**
 * A tree node which just has a name.
 */
public abstract class NamedNode extends ThreadTreeNode {
    private String text;

    public NamedNode(String text) {
        // Null becomes an empty string so getLabel and compareNodes never see null.
        this.text = text != null ? text : "";
    }

    @Override
    public String getLabel() {
        // A blank name shows as the localized "unnamed" placeholder instead.
        return placeholderIfBlank(text);
    }
}
