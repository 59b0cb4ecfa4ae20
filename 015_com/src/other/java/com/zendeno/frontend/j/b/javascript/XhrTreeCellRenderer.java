/*
 * Renders XHR view nodes with their cached HTML label and an icon, graying the icon of calls not
 * recorded in the profiled JVM. It also supplies help texts and filter values for the view. Values
 * that are not XhrNode get no icon and default styling. Grayed icons are created once per source
 * icon and kept for the renderer's lifetime. The two labels collected per node for filtering are
 * the same strings used as icon help labels, so both name the same two states.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.DisabledIcons;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.renderer.StyledTreeRenderer;
import com.zendeno.frontend.shared.view.tree.Icons;
import com.zendeno.frontend.shared.view.tree.help.HelpBuilder;
import com.zendeno.frontend.shared.view.tree.help.HelpProvider;
import com.zendeno.frontend.shared.view.tree.help.HelpText;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class XhrTreeCellRenderer extends StyledTreeRenderer implements HelpProvider {
    /**
     * Shared by addIconHelp and collectFilterValues; changing one string here changes it in both
     * places.
     */
    private static final String COLORED_ICON = "Colored icon";
    private static final String GRAY_ICON = "Gray icon";
    /**
     * Maps each source icon to its grayed copy; entries are never removed.
     */
    private Map<Icon, Icon> iconCache = new HashMap<>();

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected,
                                        boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof XhrNode) {
            XhrNode node = (XhrNode) value;
            setIcon(getDisplayIcon(tree, node));
            // The node is passed with its HTML, which contains the jump link when the node has a
            // request.
            StyledLabelUtil.applyHtml(this, node.getHtml(), node);
        } else {
            // Clearing the icon keeps an icon set for an earlier XhrNode off this cell, since
            // Swing reuses the renderer component for every cell.
            setIcon(null);
            super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
        }
    }

    // calls that were not handled in the profiled JVM are shown with grayed icons
    private Icon getDisplayIcon(JTree tree, XhrNode node) {
        Icon icon = node.getDisplayIcon();
        // Example: a recorded leaf keeps the colored XHR call icon, while an unrecorded leaf gets
        // a disabled copy. That copy is created with the current tree the first time and then
        // reused for later cells.
        if (node.isRecorded()) {
            return icon;
        }
        return iconCache.computeIfAbsent(icon, icon1 -> DisabledIcons.createDisabledIcon(icon1, tree));
    }

    @Override
    public void addHeaderHelp(HelpBuilder builder) {
    }

    @Override
    public void addIconHelp(HelpBuilder builder) {
        builder.add(HelpText.forLabel(COLORED_ICON, "XHR request handled by the profiled JVM",
                "If the XHR call was handled in the profiled JVM, the icon will be colored. <p>The leaf node will then contain a hyperlink that takes you to the execution site."));
        // The scope name quoted here must match the text the scope selector shows for the
        // all-calls scope.
        builder.add(HelpText.forLabel(GRAY_ICON, "XHR request not handled by the profiled JVM",
                "If an XHR call in the browser was not handled in the profiled JVM, you can still see it by switching the scope selector to \"All XHR calls\". " +
                        "<p>All icons of such a call stack will be shown in gray and leafs will not have a hyperlink."));
    }

    @Override
    public void addNodeHelp(HelpBuilder builder) {
        builder.add(HelpText.forIcon(Icons.BROWSER_EVENT, "Browser event", "If the XHR call has occurred during the handling of a browser event, ZendeNo reports the event name, " +
                "the element name on which the event ocurred, and a list of <b>interesting attributes</b> that help you pin down the actual element or operation. " +
                "An ID attribute is always reported, for AngularJS, <tt>ng-</tt> event attributes like <tt>ng-click</tt> are shown." +
                "<p>To achieve a <b>different splitting</b>, add the <tt>data-zendeno=\"...\" attribute to the target element.</tt>" +
                "<p>Note that not all XHR requests are made in event handler code, for example when they are called with <tt>setTimeout()</tt>."));
        builder.add(HelpText.forIcon(Icons.STACK_FRAME, "JavaScript stack frame", "When an XHR call is made, the ZendeNo Chrome extension records the stack trace and transmits " +
                "it to the ZendeNo GUI. Stack traces are merged into the JavaScript call tree and a single JavaScript stack frame is shown with this icon." +
                "<p>Source information is extracted from the stack trace and shown in gray."));
        builder.add(HelpText.forIcon(Icons.XHR_CALL, "XHR call",
                "This shows the last stack frame before the XHR call is made. <p>For better readability, ZendeNo removes some internal methods of popular frameworks like jQuery, " +
                        "so that the reported method may not be the method where the <tt>XMLHttpRequest.send</tt> method is actually called."));
    }

    @Override
    public void addFooterHelp(HelpBuilder builder) {
    }

    @Override
    public void collectFilterValues(DefaultMutableTreeNode value, Set<Object> values) {
        // The cast expects every filtered node to be an XhrNode; each node contributes its display
        // icon and one of the two icon-state labels.
        XhrNode node = (XhrNode) value;
        values.add(node.getDisplayIcon());
        values.add(node.isRecorded() ? COLORED_ICON : GRAY_ICON);
    }
}
