/*
 * Tree node whose label is fetched from a LabelProvider by the node's index and cached until
 * invalidated. Invalidating clears the cache and tells the owning DefaultTreeModel that the node
 * changed, so the tree asks for toString again; refresh does this for the whole subtree. When the
 * probe link is enabled, the label gets an appended link carrying the same index, and the link's
 * styled ranges are exposed through getStyledRanges. Nodes are ordered by index.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.styled.StyledLink;
import com.welneria.framework.gui.styled.StyledLinkProvider;
import com.zendeno.frontend.calltree.payload.LabelProvider;
import com.zendeno.frontend.calltree.payload.Refreshable;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class CallTreeNode extends DefaultMutableTreeNode implements StyledLinkProvider, Refreshable, Comparable<Object> {
    private int index;
    private LabelProvider provider;
    private DefaultTreeModel model;
    private boolean probeLinkEnabled;
    private List<StyledLink> styledRanges;
    private String labelText;

    public CallTreeNode(int index, LabelProvider provider, DefaultTreeModel model) {
        this.index = index;
        this.provider = provider;
        this.model = model;
    }

    public void setProbeLinkEnabled(boolean probeLinkEnabled) {
        this.probeLinkEnabled = probeLinkEnabled;
        // Toggling the link changes the label, so the cached text is dropped at once.
        invalidate();
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void refresh() {
        invalidate();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            TreeNode child = getChildAt(i);
            if (child instanceof Refreshable) {
                ((Refreshable)child).refresh();
            }
        }
    }

    @Override
    public List<StyledLink> getStyledRanges() {
        // Filled only while a label is built with the probe link enabled; before the first such
        // toString it is null.
        return styledRanges;
    }

    @Override
    public void invalidate() {
        labelText = null;
        model.nodeChanged(this);
    }

    @Override
    public String toString() {
        // The label text is cached until the node is invalidated
        if (labelText == null) {
            labelText = buildText();
        }
        return labelText;
    }

    private String buildText() {
        StringBuilder sb = new StringBuilder();
        sb.append(getLabelText());
        if (probeLinkEnabled) {
            styledRanges = StyledLabelUtil.appendLink(sb, styledRanges, new ProbeCallTreeLink(index));
        }
        return sb.toString();
    }

    public String getLabelText() {
        return provider.getLabel(index);
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof CallTreeNode) {
            // Ascending by index: index 3 against 7 gives -4, and this node sorts before any
            // object that is not a CallTreeNode.
            return index - ((CallTreeNode) o).index;
        }
        return -1;
    }

}
