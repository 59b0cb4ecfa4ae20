/*
 * Root node of the XHR tree, with no request, an empty label and no default icon, so it shows the
 * shared leaf icon only when it has no children.
 */
package com.zendeno.frontend.advancedcpu.javascript;

import javax.swing.Icon;

public class RootTreeNode extends AbstractXhrTreeNode {

    public RootTreeNode(boolean recorded, JavaScriptXhrView treeContext) {
        super(null, recorded, treeContext);
    }

    @Override
    public Icon getDefaultIcon() {
        return null;
    }

    @Override
    protected void appendLabel(StringBuilder out) {
    }

    @Override
    public String getElementName() {
        return "root";
    }
}
