/*
 * Lets a tree supply the text and Format2 display format for a node path; ShowNodeDetailsAction
 * asks the tree for these when it implements this interface.
 */
package com.zendeno.frontend.tree.action;

import javax.swing.tree.TreePath;

public interface TreeTextSource {
    String getText(TreePath path);

    Format2 getFormat(TreePath path);

    public static enum Format2 {
        PLAIN,
        PLAIN_NO_WRAP,
        JAVA_SCRIPT_STACKTRACE
    }
}
