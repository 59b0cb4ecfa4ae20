/*
 * Renders JavaScript call tree nodes and supplies their legend. Each node gets its icon and styled
 * label. An unrecorded node's icon is swapped for a gray copy, built once per icon and cached. The
 * legend adds two color entries, keyed by string constants, and three icon entries.
 * collectIconKeys reports, for each node, its icon and the color key that matches its recorded
 * flag.
 */
package com.zendeno.frontend.cpu.view.javascript;

import com.welneria.framework.gui.ImageScaler;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.renderer.StyledTreeRenderer;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.ui.common.stacktrace.Icons;
import com.zendeno.frontend.ui.common.stacktrace.legend.LegendBuilder;
import com.zendeno.frontend.ui.common.stacktrace.legend.LegendEntry;
import com.zendeno.frontend.ui.common.stacktrace.legend.LegendProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class JavascriptLegendRenderer extends StyledTreeRenderer implements LegendProvider
{
    /**
     * The legend entries and collectIconKeys both use these constants, so a node's reported key
     * matches its color entry.
     */
    private static final String COLORED_ICON_KEY = "Colored icon"; 
    private static final String GRAY_ICON_KEY = "Gray icon"; 

    /**
     * Keyed by the original icon, so each distinct icon is grayed only once. Entries are never
     * removed.
     */
    private Map<Icon,Icon> iconCache = new HashMap<Icon,Icon>();

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        if (value instanceof JavascriptTreeNode)
        {
            JavascriptTreeNode node = (JavascriptTreeNode) value;
            setIcon(iconFor(tree, node));
            // getLabel runs first as an argument and fills the node's style ranges. The node
            // itself is then passed in so those ranges apply to the text.
            StyledLabelUtil.applyStyledLabel(this, node.getLabel(), node);
        } else
        {
            // Swing reuses one renderer for every cell, so the icon is cleared to keep one from a
            // previous JavaScript row from carrying over to other values.
            setIcon(null);
            super.customizeStyledLabel(tree, value, sel, expanded, leaf, row, hasFocus);
        }
    }

    // nodes that were not recorded get a cached gray version of their icon
    private Icon iconFor(JTree tree, JavascriptTreeNode node)
    {
        Icon icon = node.getIcon();
        // computeIfAbsent creates the gray copy, using the current tree, only the first time an
        // icon is seen. Later calls return that cached copy even when a different tree asks.
        return node.isRecorded() ? icon : iconCache.computeIfAbsent(icon, it -> ImageScaler.createGrayIcon(it, tree));
    }

    @Override
    public void addBaseLegend(LegendBuilder builder)
    {
    }

    @Override
    public void addColorLegend(LegendBuilder builder)
    {
        // The recorded state's entry is keyed by COLORED_ICON_KEY. Its title and HTML description
        // both use the same message key.
        builder.add(LegendEntry.ofKey(
            COLORED_ICON_KEY,
            CpuMessages.getString("legend.xhr.request.handled"), 
            CpuMessages.getHtml("legend.xhr.request.handled",
                "If the XHR call was handled in the profiled JVM, the icon will be colored. " +
                "<p>The leaf node will then contain a hyperlink that takes you to the execution site.</p>")));

        builder.add(LegendEntry.ofKey(
            GRAY_ICON_KEY,
            CpuMessages.getString("legend.xhr.request.not.handled"), 
            CpuMessages.getHtml("legend.xhr.request.not.handled",
                "If an XHR call in the browser was not handled in the profiled JVM, you can still see it by switching the scope selector to \"All XHR calls\". " +
                "<p>All icons of such a call stack will be shown in gray and leafs will not have a hyperlink.</p>")));
    }

    @Override
    public void addLegendEntries(LegendBuilder builder)
    {
        // The icon entries are keyed by the same Icons constants that nodes return from getIcon,
        // in the order event, frame, XHR call.
        builder.add(LegendEntry.ofIcon(
            Icons.BROWSER_EVENT,
            CpuMessages.getString("legend.browser.event"), 
            CpuMessages.getHtml("legend.browser.event",
                "If the XHR call has occurred during the handling of a browser event, ZendeNo reports " +
                "the event name, the element name on which the event occurred, and a list of " +
                "<b>interesting attributes</b> that help you pin down the actual element or operation. " +
                "An ID attribute is always reported, for AngularJS, <tt>ng-</tt> event attributes like " +
                "<tt>ng-click</tt> are shown." +
                "<p>To achieve a <b>different splitting</b>, add the <tt>data-zendeno=\"...\" attribute to the target element.</tt></p>" + 
                "<p>Note that not all XHR requests are made in event handler code, for example, when they " +
                "are called with <tt>setTimeout()</tt>.</p>")));

        builder.add(LegendEntry.ofIcon(
            Icons.JAVASCRIPT_FRAME,
            CpuMessages.getString("legend.javascript.frame"), 
            CpuMessages.getHtml("legend.javascript.frame",
                "When an XHR call is made, the ZendeNo Chrome extension records the stack trace " +
                "and transmits it to the ZendeNo GUI. Stack traces are merged into the JavaScript " +
                "call tree, and a single JavaScript stack frame is shown with this icon." +
                "<p>Source information is extracted from the stack trace and shown in gray.</p>")));

        builder.add(LegendEntry.ofIcon(
            Icons.XHR_CALL,
            CpuMessages.getString("legend.xhr.call"), 
            CpuMessages.getHtml("legend.xhr.call",
                "This shows the last stack frame before the XHR call is made. " +
                "<p>For better readability, ZendeNo removes some internal methods of popular frameworks " +
                "like jQuery, so that the reported method may not be the method where the " +
                "<tt>XMLHttpRequest.send</tt> method is actually called.</p>")));
    }

    @Override
    public void addTrailingLegend(LegendBuilder builder)
    {
    }

    @Override
    public void collectIconKeys(DefaultMutableTreeNode node, Set<Object> keySet)
    {
        // The cast throws ClassCastException for any other node type, so only trees built from
        // JavascriptTreeNode may be passed.
        JavascriptTreeNode javascriptNode = (JavascriptTreeNode) node;
        keySet.add(javascriptNode.getIcon());
        // Each node adds two keys and the set drops duplicates. For example, a tree whose nodes
        // are all recorded contributes COLORED_ICON_KEY and never GRAY_ICON_KEY.
        keySet.add(javascriptNode.isRecorded() ? COLORED_ICON_KEY : GRAY_ICON_KEY);
    }
}
