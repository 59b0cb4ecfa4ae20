/*
 * Builds the link text shown in a MoreNode and remembers the node whose references it loads; a
 * null node stands for root-level instances.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.label.LabelItem;

public class AddMoreItem  extends LabelItem {

    private ObjectNode parent;

    /**
     * Example: total 250 with batch 100 gives "Add the next 100 references"; total 80 gives "Add
     * all remaining references".
     */
    public static AddMoreItem createLabelItem(int total, int batchSize, ObjectNode node) {
        StringBuilder sb = new StringBuilder();
        sb.append("Add ");
        if (total <= batchSize) {
            sb.append("all remaining");
        } else {
            sb.append("the next ");
            sb.append(batchSize);
        }

        if (node == null) {
            sb.append(" instances");
        } else {
            sb.append(" references");
        }
        return new AddMoreItem(sb.toString(), node);
    }

    public AddMoreItem(String label, ObjectNode parent) {
        super(label);
        this.parent = parent;
    }

    public ObjectNode getParentNode() {
        return parent;
    }
}
