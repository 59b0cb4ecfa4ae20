/*
 * Named tree node of the CONTAINER kind, which sorts ahead of every other kind. Its display text
 * is the label, using the unnamed placeholder for a blank name, passed through
 * StyledLabelUtil.format.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.StyledLabelUtil;

/**
 * A container node.
 */
public class ThreadContainerNode extends NamedNode {
    public ThreadContainerNode(String name) {
        super(name);
    }

    @Override
    public String getDisplayText(boolean styledText) {
        String label = getLabel();
        label = placeholderIfBlank(label);
        return StyledLabelUtil.format(label, styledText);
    }

    @Override
    protected NodeKind getKind() {
        return NodeKind.CONTAINER;
    }
}
