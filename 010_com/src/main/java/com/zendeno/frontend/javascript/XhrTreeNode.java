/*
 * Base tree node for the XHR call tree. Each node carries an optional request target, a recorded
 * flag and an owner to notify. Subclasses supply the inner-node icon and the label text.
 * getStyledText builds the label lazily through appendLabel and caches it until invalidate clears
 * it and reports the change to the owner. When a request is present, the styled segments are
 * rebuilt from the same text.
 */
package com.zendeno.frontend.javascript;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.styled.StyledLabelSegment;
import com.welneria.framework.gui.styled.StyledText;
import com.zendeno.core.model.TreeTarget;
import com.zendeno.frontend.calltree.payload.NodeIcons;
import com.zendeno.frontend.calltree.payload.RecordableNode;
import com.zendeno.frontend.calltree.payload.SelectableNode;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class XhrTreeNode extends DefaultMutableTreeNode implements StyledText, RecordableNode, SelectableNode {
    /**
     * May be null. In that case no styled segments are built and no request attribute is written.
     */
    private TreeTarget request;
    private XhrNodeOwner owner;
    private List<StyledLabelSegment> styledSegments;
    private String label;
    private boolean expanded;
    private boolean recorded;

    public XhrTreeNode(TreeTarget request, boolean recorded, XhrNodeOwner owner) {
        this.request = request;
        this.recorded = recorded;
        this.owner = owner;
    }

    protected abstract Icon createIcon();

    protected abstract void appendLabel(StringBuilder builder);

    public Icon getIcon() {
        // Leaves always show the XHR call icon whatever the subclass. For inner nodes, createIcon
        // is called on every call, because nothing caches its result.
        return isLeaf() ? NodeIcons.urlSplittingCallIcon : createIcon();
    }

    public TreeTarget getRequest() {
        return request;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public List<StyledLabelSegment> getStyledSegments() {
        return styledSegments;
    }

    @Override
    public void invalidate() {
        // The label is cleared before the owner is notified, so any getStyledText call made during
        // nodeChanged rebuilds the text.
        label = null;
        owner.nodeChanged(this);
    }

    public String getStyledText() {
        if (label == null) {
            StringBuilder buf = new StringBuilder();
            appendLabel(buf);
            // request never changes after construction, so with a null request styledSegments
            // stays null and getStyledSegments returns null.
            if (request != null) {
                styledSegments = StyledLabelUtil.buildSegments(buf, styledSegments, new NodeLabelSource(request));
            }
            label = buf.toString();
        }
        return label;
    }

    @Override
    public void putAttributes(Map<String, String> attributes) {
        // recorded is always written as "true" or "false". request is written only as "true", and
        // only when a request exists.
        attributes.put("recorded", String.valueOf(recorded));
        if (request != null) {
            attributes.put("request", "true");
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    public boolean isRecorded() {
        return recorded;
    }
}
