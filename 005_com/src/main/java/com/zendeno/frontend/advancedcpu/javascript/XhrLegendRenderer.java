/*
 * Renders XHR tree nodes and supplies their legend. Each node gets its own icon, grayed when it is
 * not recorded, and its cached styled label. Other values fall back to the base renderer with no
 * icon. The legend has entries in two groups: request entries keyed by two fixed strings, and call
 * entries keyed by the node icons themselves. collectLegendKeys adds the same two kinds of key for
 * each node, so the keys it collects match the entry keys.
 */
package com.zendeno.frontend.advancedcpu.javascript;

import com.welneria.framework.gui.IconUtils;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.quicksearch.SearchTreeCellRenderer;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.tree.legend.LegendAwareRenderer;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.cpu.view.CpuMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class XhrLegendRenderer extends SearchTreeCellRenderer implements LegendAwareRenderer {

    /**
     * Legend keys for the recorded and not-recorded states; they must stay identical to the
     * strings added in collectLegendKeys.
     */
    private static final String COLORED_ICON_KEY = "Colored icon";
    private static final String GRAY_ICON_KEY = "Gray icon";

    /**
     * Maps each original icon to its gray copy, so each icon is converted once for the renderer's
     * lifetime; entries are never removed.
     */
    private Map<Icon, Icon> iconCache = new HashMap<Icon, Icon>();

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof AbstractXhrTreeNode) {
            AbstractXhrTreeNode node = (AbstractXhrTreeNode) value;

            // The icon is set before the label text, and both are recomputed on every render call.
            setIcon(getDisplayIcon(tree, node));
            StyledLabelUtil.setLabelText(this, node.getLabel(), node);
        } else {
            setIcon(null);
            // The icon is cleared first so an icon left from an earlier XHR row does not carry
            // over to this value.
            super.customizeStyledLabel(tree, value, sel, expanded, leaf, row, hasFocus);
        }
    }

    private Icon getDisplayIcon(JTree tree, AbstractXhrTreeNode node) {
        Icon icon = node.getIcon();
        if (node.isRecorded()) {
            return icon;
        } else {
            // The tree passed to the conversion is the one from the first call for a given icon;
            // later calls reuse that cached copy even for another tree.
            return iconCache.computeIfAbsent(icon, new Function<Icon, Icon>() {
                @Override
                public Icon apply(Icon icon) {
                    return IconUtils.toGrayIcon(icon, tree);
                }
            });
        }
    }

    @Override
    public void addPrimaryLegend(LegendSection builder) {
    }

    /**
     * These entries use the string keys rather than icons because they describe a state, colored
     * or gray, not a node type.
     */
    @Override
    public void addRequestLegend(LegendSection builder) {
        builder.addEntry(LegendEntry.ofIcon(COLORED_ICON_KEY, CpuMessages.getString("legend.xhr.request.handled"),
            CpuMessages.getHtml("legend.xhr.request.handled", "If the XHR call was handled in the profiled JVM, the icon will be colored. " +
                "<p>The leaf node will then contain a hyperlink that takes you to the execution site.</p>")));
        builder.addEntry(LegendEntry.ofIcon(GRAY_ICON_KEY, CpuMessages.getString("legend.xhr.request.not.handled"),
            CpuMessages.getHtml("legend.xhr.request.not.handled", "If an XHR call in the browser was not handled in the profiled JVM," +
                " you can still see it by switching the scope selector to \"All XHR calls\". " +
                "<p>All icons of such a call stack will be shown in gray and leafs will not have a hyperlink.</p>")
        ));
    }

    /**
     * Keyed by the same icon objects that getIcon returns, which is what collectLegendKeys adds
     * for each node.
     */
    @Override
    public void addCallLegend(LegendSection builder) {
        builder.addEntry(LegendEntry.ofIcon(NodeIcons.javascriptEventIcon, CpuMessages.getString("legend.browser.event"),
            CpuMessages.getHtml("legend.browser.event", "If the XHR call has occurred during the handling of a browser event, " +
                "ZendeNo reports the event name, the element name on which the event occurred, and a list of <b>interesting attributes</b>" +
                " that help you pin down the actual element or operation. An ID attribute is always reported, for AngularJS, <tt>ng-</tt> event attributes" +
                " like <tt>ng-click</tt> are shown." +
                "<p>To achieve a <b>different splitting</b>, add the <tt>data-zendeno=\"...\" attribute to the target element.</tt></p>" +
                "<p>Note that not all XHR requests are made in event handler code, for example when they are called with <tt>setTimeout()</tt>.</p>")));
        builder.addEntry(LegendEntry.ofIcon(NodeIcons.javascriptIcon, CpuMessages.getString("legend.javascript.frame"),
            CpuMessages.getHtml("legend.javascript.frame", "When an XHR call is made, the ZendeNo Chrome extension records the stack trace and transmits" +
                " it to the ZendeNo GUI. Stack traces are merged into the JavaScript call tree and a single JavaScript stack frame is shown with this icon." +
                "<p>Source information is extracted from the stack trace and shown in gray.</p>")));
        builder.addEntry(LegendEntry.ofIcon(NodeIcons.annotationClassIcon, CpuMessages.getString("legend.xhr.call"),
            CpuMessages.getHtml("legend.xhr.call", "This shows the last stack frame before the XHR call is made. " +
                "<p>For better readability, ZendeNo removes some internal methods of popular frameworks like jQuery, so that the reported method may not be" +
                " the method where the <tt>XMLHttpRequest.send</tt> method is actually called.</p>")));
    }

    @Override
    public void addSecondaryLegend(LegendSection builder) {
    }

    @Override
    public void collectLegendKeys(DefaultMutableTreeNode node, Set<Object> into) {
        // The cast means this renderer accepts only XHR tree nodes here; any other node type
        // throws ClassCastException.
        AbstractXhrTreeNode xhrTreeNode = (AbstractXhrTreeNode) node;
        into.add(xhrTreeNode.getIcon());
        // Each node adds one type key, its icon, and one state key; for example, an unrecorded
        // stack frame adds the JavaScript icon and GRAY_ICON_KEY.
        into.add(xhrTreeNode.isRecorded() ? COLORED_ICON_KEY : GRAY_ICON_KEY);
    }
}
