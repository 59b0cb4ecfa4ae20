/*
 * Count column that shows the objects icon and has the owning view write each node's count text.
 */
package com.zendeno.frontend.heapwalker.references;

import javax.swing.Icon;

public class ObjectCountColumn extends AbstractCountColumn {

    public ObjectCountColumn(ReferenceView treeView) {
        super(treeView);
    }

    @Override
    protected Icon getIcon() {
        return objectsIcon;
    }

    @Override
    protected void appendText(ReferenceNode node, StringBuilder sb) {
        getView().appendCount(node, sb);
    }
}
