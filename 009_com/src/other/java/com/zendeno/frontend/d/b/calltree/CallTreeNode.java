/*
 * Swing tree node for a call tree entry identified by an integer index. Its display text comes
 * from a shared label provider looked up by that index and is cached by toString. While the node
 * is highlighted, the text also carries a show-in-probe-call-tree link. Changing the highlight or
 * refreshing clears the cache and notifies the owning tree model so the row is redrawn.
 * refreshChildren applies the same step depth first through the subtree, and nodes order by index.
 */
package com.zendeno.frontend.d.b.calltree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.welneria.framework.gui.link.StyledLinkHolder;
import com.zendeno.frontend.ui.graph.tree.LabelProvider;
import com.zendeno.frontend.ui.graph.tree.TreeRefreshable;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class CallTreeNode extends DefaultMutableTreeNode implements StyledLinkHolder, TreeRefreshable, Comparable<Object> {
    private int index;
    private LabelProvider labelProvider;
    private DefaultTreeModel treeModel;
    private boolean highlighted;
    private List<StyledLabelHyperlink> styledParts;
    /**
     * Null means stale; the text is rebuilt lazily on the next toString call.
     */
    private String cachedText;

    public CallTreeNode(int index, LabelProvider labelProvider, DefaultTreeModel treeModel) {
        this.index = index;
        this.labelProvider = labelProvider;
        this.treeModel = treeModel;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        invalidate();
    }

    public int getIndex() {
        return this.index;
    }

    @Override
    public void refreshChildren() {
        this.invalidate();
        int childCount = this.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            TreeNode childAt = this.getChildAt(i);
            if (childAt instanceof TreeRefreshable) {
                ((TreeRefreshable)childAt).refreshChildren();
            }
        }

    }

    @Override
    public List<StyledLabelHyperlink> getStyledParts() {
        return this.styledParts;
    }

    @Override
    public void invalidate() {
        this.cachedText = null;
        // Notifying the model tells any tree view on it that this node changed, so the view
        // re-reads the freshly built text.
        this.treeModel.nodeChanged(this);
    }

    @Override
    public String toString() {
        if (this.cachedText == null) {
            this.cachedText = this.buildText();
        }

        return this.cachedText;
    }

    private String buildText() {
        StringBuilder b = new StringBuilder();
        b.append(this.getLabel());
        if (this.highlighted) {
            // appends the "show in probe call tree" link to the label
            this.styledParts = StyledLabelUtil.addLink(b, this.styledParts, new ShowInProbeCallTreeLinkAction(this.index));
        }

        return b.toString();
    }

    public String getLabel() {
        return this.labelProvider.getLabel(this.index);
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof CallTreeNode) {
            CallTreeNode callTreeNode = (CallTreeNode)o;
            // Orders by the difference of indices; for example, index 3 against 7 gives -4, so
            // index 3 sorts first.
            return this.index - callTreeNode.index;
        } else {
            // Any object that is not a CallTreeNode, including null, makes this node compare as
            // smaller.
            return -1;
        }
    }
}
