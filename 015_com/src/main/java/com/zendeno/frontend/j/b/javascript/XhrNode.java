/*
 * Base tree node for the XHR view. It holds the execution-site descriptor of an XHR request
 * (possibly null), whether the call was recorded in the profiled JVM, and the owning view.
 * Subclasses supply the icon and the label text. getHtml caches that label plus a jump link when a
 * request exists, and invalidate drops the cache and asks the view to repaint the node.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.welneria.framework.gui.hyperlink.HyperlinkNode;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.shared.view.tree.Attributed;
import com.zendeno.frontend.shared.view.tree.Icons;
import com.zendeno.frontend.shared.view.tree.Searchable;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class XhrNode extends DefaultMutableTreeNode implements HyperlinkNode, Searchable, Attributed {
    /**
     * Execution site of the call; when null the node gets neither a jump link nor a "request"
     * attribute.
     */
    private MethodDescriptor2 request;
    private JavaScriptXhrView owner;
    /**
     * Stays null until getHtml has run for a node with a request.
     */
    private List<Hyperlink> hyperlinks;
    private String html;
    private boolean selected;
    private boolean recorded;

    public XhrNode(MethodDescriptor2 request, boolean recorded, JavaScriptXhrView owner) {
        this.request = request;
        this.recorded = recorded;
        this .owner = owner;
    }

    protected abstract Icon getIcon();

    protected abstract void appendLabel(StringBuilder html);

    public Icon getDisplayIcon() {
        // Every leaf shows the XHR call icon whatever its subclass; only inner nodes use
        // getIcon().
        if (isLeaf()) {
            return Icons.XHR_CALL;
        }
        return getIcon();
    }

    public MethodDescriptor2 getRequest() {
        return request;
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
    public List<Hyperlink> getHyperlinks() {
        return hyperlinks;
    }

    @Override
    public void invalidate() {
        html = null;
        // The repaint goes through the view's DefaultTreeModel, and the renderer then rebuilds the
        // label through getHtml.
        owner.refreshNode(this);
    }

    // the label is built lazily and cached until invalidate() is called
    public String getHtml() {
        if (html == null) {
            StringBuilder html = new StringBuilder();
            appendLabel(html);
            if (request != null) {
                // The previous list is passed in and the returned list kept, so hyperlinks stays
                // in step with the link appended to the HTML.
                hyperlinks = StyledLabelUtil.appendHyperlink(html, hyperlinks, new JumpToExecutionSiteLink(request));
            }
            this.html = html.toString();
        }
        return html;
    }

    @Override
    public void fillAttributes(Map<String, String> attributes) {
        // "recorded" is always written; "request" is written only when a request exists and never
        // with the value false.
        attributes.put("recorded", String.valueOf(recorded));
        if (request != null) {
            attributes.put("request", "true");
        }
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    public boolean isRecorded() {
        return recorded;
    }
}
