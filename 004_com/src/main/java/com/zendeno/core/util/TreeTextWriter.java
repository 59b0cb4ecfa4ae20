package com.zendeno.core.util;

/**
 * Visitor that renders a visited tree as text: one line per node value, indented by two spaces per
 * level, in the order the nodes are visited.
 */
public class TreeTextWriter extends DefaultVisitor {
    private final StringBuilder text = new StringBuilder();
    private int depth;

    @Override
    public boolean preVisit(Object object) {
        for (int i = 0; i < depth; i++) {
            text.append("  ");
        }
        text.append(object).append('\n');
        depth++;
        return true;
    }

    @Override
    public void postVisit(Object object) {
        depth--;
    }

    public String getText() {
        return text.toString();
    }
}
