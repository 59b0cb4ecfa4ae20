/*
 * Base tree node for the JavaScript call tree. Subclasses supply an icon and write the label text,
 * and this class caches that text and styles it by the node's request when there is one. It also
 * reports properties for the legend. invalidateLabel clears the cache and tells the scope tree
 * that the node changed, so the next getLabel call rebuilds the text.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.styled.LabelFragment;
import com.welneria.framework.gui.styled.StyledLabelNode;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.display.base.tree.LegendNode;
import com.zendeno.frontend.tree.legend.PropertyHolder;
import com.zendeno.frontend.display.base.tree.TreeIcons;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractStackNode extends DefaultMutableTreeNode implements StyledLabelNode, PropertyHolder, LegendNode {

    /**
     * May be null; the label then gets no request styling and fillProperties adds no request
     * entry.
     */
    private FrameRef requestInfo;
    private ScopeTree scope;
    private List<LabelFragment> labelFragments;
    private String labelText;
    private boolean selected;
    private boolean recorded;

    public AbstractStackNode(FrameRef requestInfo, boolean recorded, ScopeTree scope) {
        this.requestInfo = requestInfo;
        this.recorded = recorded;
        this.scope = scope;
    }

    protected abstract Icon getIcon();

    protected abstract void appendLabel(StringBuilder sb);

    // leaves are the XHR calls themselves
    public Icon getNodeIcon() {
        // isLeaf is checked on every call, so a node that gains children switches from the call
        // icon to its own icon.
        if (isLeaf()) {
            return TreeIcons.xhrCallIcon;
        } else {
            return getIcon();
        }
    }

    public FrameRef getRequest() {
        return requestInfo;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public List<LabelFragment> getLabelFragments() {
        return labelFragments;
    }

    @Override
    public void invalidateLabel() {
        // Clearing labelText is enough to force a rebuild, because getLabel tests only that field.
        // labelFragments keep their old value and are handed to parseFragments as the previous
        // list.
        labelText = null;
        scope.nodeChanged(this);
    }

    public String getLabel() {
        if (labelText == null) {
            StringBuilder sb = new StringBuilder();
            appendLabel(sb);
            // Without a request, no fragments are parsed, so getLabelFragments returns whatever an
            // earlier call set, or null for a node that was never labeled with a request.
            if (requestInfo != null) {
                labelFragments = StyledLabelUtil.parseFragments(sb, labelFragments, new RequestStyler(requestInfo));
            }
            // The text is cached only after the fragments are parsed, so a later call returns it
            // without touching the fragments again.
            labelText = sb.toString();
        }

        return labelText;
    }

    @Override
    public void fillProperties(Map<String, String> map) {
        // recorded is always written, as "true" or "false", but "request" is added only when a
        // request exists, and only as "true".
        map.put("recorded", String.valueOf(recorded));
        if (requestInfo != null) {
            map.put("request", "true");
        }
    }

    @Override
    public boolean isSplittable() {
        return true;
    }

    public boolean isRecorded() {
        return recorded;
    }
}
