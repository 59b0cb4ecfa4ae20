/*
 * Text leaf shown in place of references or instances that are not loaded yet. Its label states
 * the remaining count and carries a link built by AddInstancesLink. The label and link list are
 * rebuilt at construction, on the refresh callback registered with ComponentHelper, and on
 * resetState, which also tells the tree model that the node changed so the row is redrawn.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.util.ArrayList;
import java.util.List;

public class MoreReferencesNode extends TextLeafNode
{
    private List<StyledLabelHyperlink> children = new ArrayList();
    private int remainingCount;
    private TreeNodeBase referrerNode;
    private NodeTreeModel treeModel;
    private AbstractReferenceView view;

    public MoreReferencesNode(int remainingCount, TreeNodeBase referrerNode, NodeTreeModel treeModel, AbstractReferenceView view)
    {
        this.remainingCount = remainingCount;
        this.referrerNode = referrerNode;
        this.treeModel = treeModel;
        this.view = view;

        rebuildLabel();

        ComponentHelper.addRefreshCallback(this, MoreReferencesNode::rebuildLabel);
    }

    public List<StyledLabelHyperlink> getHyperlinks()
    {
        return children;
    }

    public TreeNodeBase getReferrerNode()
    {
        return referrerNode;
    }

    @Override
    public void resetState()
    {
        rebuildLabel();
        treeModel.nodeChanged(this);
    }

    private void rebuildLabel()
    {
        // The previous link list is handed to appendLink alongside the fresh list that replaces
        // it, and getHyperlinks returns the fresh list from then on.
        List oldLinks = children;
        children = new ArrayList();
        StringBuilder sb = new StringBuilder();
        // A null referrer means the node stands for more instances, otherwise for more references
        // of that referrer; with 25 remaining, the count 25 is filled into the chosen label.
        if (referrerNode == null)
            sb.append(HeapWalkerMessages.getBoldArgumentsFormat("0.more.instances.label", remainingCount));
        else
            sb.append(HeapWalkerMessages.getBoldArgumentsFormat("0.more.references.label", remainingCount));
        sb.append(" ");
        StyledLabelUtil.appendLink(sb, AddInstancesLink.create(remainingCount, view.getViewSettings().getLinkMode(), referrerNode), children, oldLinks);
        // The built text becomes the node's user object, which is what the tree displays.
        setUserObject(sb.toString());
    }
}
