/*
 * A list entry offering to add the next batch of rows, holding the reference node it applies to,
 * or null.
 */
package com.zendeno.frontend.references.nodes;

import com.sylanex.ui.widgets.list.SelectedElement;

public class AddRangeItem extends SelectedElement {

    private ReferenceNode2 target;

    public static AddRangeItem createRangeItem(int sizeCount, int rangeSize, ReferenceNode2 target) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Add ");
        // Example: sizeCount 30 and rangeSize 100 give "Add all remaining ...". sizeCount 250 and
        // rangeSize 100 with a null target give "Add the next 100 instances".
        if (sizeCount <= rangeSize) {
            buffer.append("all remaining");
        } else {
            buffer.append("the next ");
            buffer.append(rangeSize);
        }
        // A null target means the batch is of instances, otherwise of references.
        if (target == null) {
            buffer.append(" instances");
        } else {
            buffer.append(" references");
        }
        return new AddRangeItem(buffer.toString(), target);
    }

    public AddRangeItem(String label, ReferenceNode2 target) {
        super(label);
        this.target = target;
    }

    public ReferenceNode2 getTarget() {
        return target;
    }
}
