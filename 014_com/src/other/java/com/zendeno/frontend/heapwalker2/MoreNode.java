/*
 * Status row that shows how many instances or references are not loaded yet, followed by an
 * AddMoreItem link built from that count and the configured batch size. A null parent means
 * root-level instances.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.label.LabelItem;

import java.util.ArrayList;
import java.util.List;

public class MoreNode extends StatusNode {

    private int count;
    private ObjectNode parent;
    private ReferenceTreeModel treeModel;
    private AbstractReferenceView owner;
    private List<LabelItem> labelActions = new ArrayList<>();

    public MoreNode(int count, ObjectNode parent, ReferenceTreeModel treeModel, AbstractReferenceView owner) {
        this.count = count;
        this.parent = parent;
        this.treeModel = treeModel;
        this.owner = owner;

        updateLabel();
    }

    @Override
    public List<LabelItem> getLabelItems() {
        return labelActions;
    }

    public ObjectNode getObjectNode() {
        return parent;
    }

    /**
     * Rebuilds the label and then notifies the model so the row is redrawn with the current text.
     */
    @Override
    public void refresh() {
        updateLabel();
        treeModel.nodeChanged(this);
    }

    /**
     * Example: 150 remaining references give the text "{150:b} more references. " followed by the
     * link. The previous item list is passed along with the fresh one, and the user object holds
     * the result.
     */
    private void updateLabel() {
        List<LabelItem> old = labelActions;
        labelActions = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(count);
        sb.append(":b} more ");
        if (parent == null) {
            sb.append("instances");
        } else {
            sb.append("references");
        }
        sb.append(". ");

        StyledLabelUtil.appendLabelItem(sb, AddMoreItem.createLabelItem(count, owner.getSessionConf6().getInstanceLimitTree(), parent), labelActions, old);

        setUserObject(sb.toString());
    }
}
