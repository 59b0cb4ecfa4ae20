/*
 * Base node of the JavaScript call tree, holding an optional call descriptor, a recorded flag and
 * the owning view. Subclasses supply the icon and label text. getLabel builds the label on first
 * use and caches it together with its style ranges. invalidateLabel drops that cache and tells the
 * view the node changed. Leaves always show the XHR call icon, whatever the subclass.
 */
package com.zendeno.frontend.cpu.view.javascript;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.styled.StyleRange;
import com.welneria.framework.gui.styled.StyledNode;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.ui.common.stacktrace.Icons;
import com.zendeno.frontend.ui.common.stacktrace.ObjectNode;
import com.zendeno.frontend.ui.common.stacktrace.TreeAttributeNode;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class JavascriptTreeNode extends DefaultMutableTreeNode implements StyledNode, ObjectNode, TreeAttributeNode
{
    private MethodDescriptor2 data;
    private JavaScriptXhrView context;
    /**
     * Set only as a side effect of getLabel and only when data is non-null, so it stays null
     * before the first getLabel call and for nodes without a descriptor.
     */
    private List<StyleRange> styleRanges;
    private String label;
    private boolean highlighted;
    private boolean recorded;

    public JavascriptTreeNode(MethodDescriptor2 data, boolean recorded, JavaScriptXhrView context)
    {
        this.data = data;
        this.recorded = recorded;
        this.context = context;
    }

    protected abstract Icon getBaseIcon();

    protected abstract void appendLabel(StringBuilder sb);

    public Icon getIcon()
    {
        // A leaf shows the XHR call icon, so the subclass icon appears only once the node has a
        // child. Adding or removing children can therefore change the icon.
        return isLeaf() ? Icons.XHR_CALL : getBaseIcon();
    }

    public MethodDescriptor2 getCall()
    {
        return data;
    }

    @Override
    public boolean isHighlighted()
    {
        return highlighted;
    }

    @Override
    public void setHighlighted(boolean highlighted)
    {
        this.highlighted = highlighted;
    }

    @Override
    public List<StyleRange> getStyleRanges()
    {
        return styleRanges;
    }

    @Override
    public void invalidateLabel()
    {
        label = null;
        // The view is told of the change. The next getLabel call rebuilds the text and style
        // ranges.
        context.nodeChanged(this);
    }

    public String getLabel()
    {
        if (label == null)
        {
            StringBuilder sb = new StringBuilder();
            appendLabel(sb);
            // Only a node with a call descriptor gets a hyperlink style range. A node whose data
            // is null leaves styleRanges as it was.
            if (data != null)
                styleRanges = StyledLabelUtil.createStyleRanges(sb, styleRanges, new CallInfoHyperlink(data));
            label = sb.toString();
        }
        return label;
    }

    @Override
    public void addAttributes(Map<String,String> attributes)
    {
        // recorded is always written, as "true" or "false". request is added only when there is a
        // descriptor and is never written as "false".
        attributes.put("recorded", String.valueOf(recorded)); 
        if (data != null)
            attributes.put("request", "true"); 
    }

    @Override
    public boolean isSelectable()
    {
        return true;
    }

    public boolean isRecorded()
    {
        return recorded;
    }
}
