/*
 * Base Swing tree node for the JavaScript XHR call tree, holding an optional request descriptor, a
 * recorded flag and the view it belongs to. Subclasses supply the default icon and the label text.
 * getLabel builds the label once and caches it, adding a jump link when a request is attached.
 * resetState drops the cache and calls fireNodeChanged on the view, so the next render rebuilds
 * the label.
 */
package com.zendeno.frontend.advancedcpu.javascript;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.HyperlinkContainer;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.calltree.legend.AttributeProvider;
import com.zendeno.frontend.common.view.tree.ExpandableNode;
import com.zendeno.frontend.calltree.legend.NodeIcons;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractXhrTreeNode extends DefaultMutableTreeNode implements HyperlinkContainer, AttributeProvider, ExpandableNode {

    /**
     * Null for nodes without a request, such as the root; a null request means no jump link and no
     * "request" attribute.
     */
    private MethodDescriptor2 request;

    private JavaScriptXhrView treeContext;
    /**
     * Stays null until getLabel has run on a node with a request, so getHyperlinks returns null
     * before that.
     */
    private List<StyledLabelHyperlink> labelSpans;
    private String label;
    private boolean expanded;
    private boolean recorded;

    public AbstractXhrTreeNode(MethodDescriptor2 request, boolean recorded, JavaScriptXhrView treeContext) {
        this.request = request;
        this.recorded = recorded;
        this.treeContext = treeContext;
    }

    protected abstract Icon getDefaultIcon();

    /**
     * Every leaf shows the same icon, whatever its subclass; only inner nodes use the subclass
     * default.
     */
    public Icon getIcon() {
        if (isLeaf()) {
            return NodeIcons.annotationClassIcon;
        } else {
            return getDefaultIcon();
        }
    }

    protected abstract void appendLabel(StringBuilder out);

    public MethodDescriptor2 getRequest() {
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
    public List<StyledLabelHyperlink> getHyperlinks() {
        return labelSpans;
    }

    @Override
    public void resetState() {
        label = null;
        treeContext.fireNodeChanged(this);
    }

    public String getLabel() {
        // The cache is cleared only by resetState, so changes to what appendLabel reads show up
        // only after that call.
        if (label == null) {
            StringBuilder sb = new StringBuilder();
            appendLabel(sb);
            if (request != null) {
                // The previous span list is handed back in and replaced by the returned one, which
                // getHyperlinks then exposes.
                labelSpans = StyledLabelUtil.appendSnapshot(sb, labelSpans, new JumpToSiteLink(request));
            }
            label = sb.toString();
        }
        return label;
    }

    @Override
    public void addAttributes(Map<String, String> attributes) {
        // Always written, as "true" or "false"; "request" is added only when a request exists.
        attributes.put("recorded", String.valueOf(recorded));
        if (request != null) {
            attributes.put("request", "true");
        }
    }

    @Override
    public boolean hasLeafAttribute() {
        return true;
    }

    public boolean isRecorded() {
        return recorded;
    }
}
