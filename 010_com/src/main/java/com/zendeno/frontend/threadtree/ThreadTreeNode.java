/*
 * Abstract base for every node of the thread tree, built on Swing's DefaultMutableTreeNode. Nodes
 * sort first by kind, in NodeKind declaration order, and then by label ignoring case. The default
 * display text is the escaped label. Helpers supply the localized unnamed placeholder and append a
 * numeric id to a name.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.threaddump.Messages2;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class ThreadTreeNode extends DefaultMutableTreeNode implements Comparable {

    public abstract String getLabel();

    protected abstract NodeKind getKind();

    public String getDisplayText(boolean styledText) {
        return StyledLabelUtil.escape(getLabel());
    }

    protected String placeholderIfBlank(String string) {
        if (string.isBlank()) {
            // isBlank also treats whitespace-only names such as "  " as unnamed.
            return "<" + Messages2.getString("unnamed") + ">";
        }

        return string;
    }

    protected String formatWithId(String string, long id, boolean styledText) {
        StringBuilder elementText = new StringBuilder();
        elementText.append(StyledLabelUtil.format(placeholderIfBlank(string), styledText));
        elementText.append(" ");
        // In styled mode a "{" opens before the id and closeStyle closes it afterwards. In plain
        // mode, name "worker" with id 42 yields the formatted name followed by " (42)".
        if (styledText) {
            elementText.append("{");
        }
        elementText.append("(").append(id).append(")");
        if (styledText) {
            StyledLabelUtil.closeStyle(elementText);
        }
        return elementText.toString();
    }

    public int compareNodes(ThreadTreeNode o) {
        // Kind is compared first, so a CONTAINER sorts before any THREAD. Equal kinds fall back to
        // case-insensitive labels, which puts "alpha" before "Beta".
        final int type1 = getKind().compareTo(o.getKind());
        if (type1 != 0) {
            return type1;
        }
        return getLabel().compareToIgnoreCase(o.getLabel());
    }
    
    @Override
    public int compareTo(Object o) {
        // Comparable is raw here, so any argument that is not a ThreadTreeNode throws
        // ClassCastException.
        return compareNodes((ThreadTreeNode)o);
    }

    /**
     * One of the various kinds of nodes we have in our tree. The order of constants
     * determines how different kinds sort in the tree.
     */
    protected enum NodeKind {
        CONTAINER,
        THREAD_GROUP,
        VIRTUAL_THREAD,
        GROUPED_VIRTUAL_THREAD,
        GROUPED_THREAD,
        THREAD,
    }
}
