/*
 * Message row that stands for references or instances not yet loaded, showing their count and the
 * links MoreReferencesLink builds from the count, the configured chunk size and the parent. A null
 * parent marks the root-level instance list; otherwise the row belongs to that object node.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.Hyperlink;

import java.util.ArrayList;
import java.util.List;

public class MoreReferencesNode extends ReferenceMessageNode
{
    private int count;
    private ObjectNode parent;
    private ReferenceTreeModel model;
    private ReferenceTreeView view;
    private List<Hyperlink> labels;
    
    public MoreReferencesNode(final int count, final ObjectNode parent, final ReferenceTreeModel model, final ReferenceTreeView view) {
        this.labels = new ArrayList<Hyperlink>();
        this.count = count;
        this.parent = parent;
        this.model = model;
        this.view = view;
        this.rebuildMessage();
    }
    
    @Override
    public List<Hyperlink> getHyperlinks() {
        return this.labels;
    }
    
    public ObjectNode getParentNode() {
        return this.parent;
    }
    
    /**
     * Rebuilds the text, then notifies the model's listeners that this node changed so the row is
     * redrawn with the new message.
     */
    @Override
    public void refresh() {
        this.rebuildMessage();
        this.model.nodeChanged(this);
    }
    
    /**
     * For count 150 with a parent the text begins "{150:b} more references. " in styled-label
     * markup, followed by the links; the previous link list is handed to appendLinks along with
     * the new one.
     */
    private void rebuildMessage() {
        final List oldLabels = this.labels;
        this.labels = new ArrayList<Hyperlink>();
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(this.count);
        sb.append(":b} more ");
        if (this.parent == null) {
            sb.append("instances");
        }
        else {
            sb.append("references");
        }
        sb.append(". ");
        StyledLabelUtil.appendLinks(sb, MoreReferencesLink.createLinks(this.count, this.view.getSettings().getReferenceChunkSize(), this.parent), this.labels, oldLabels);
        this.setUserObject(sb.toString());
    }
}
