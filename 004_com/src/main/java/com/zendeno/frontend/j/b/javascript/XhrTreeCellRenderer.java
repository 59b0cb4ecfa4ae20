/*
 * Tree renderer and legend provider for the JavaScript XHR call tree. A stack node gets its icon,
 * grayed if the node was not recorded, and its cached styled label. Any other value gets no icon
 * and the superclass's styled rendering. The legend side adds a colored key and a gray key plus
 * event, frame and call icon items. collectLegendKeys reports, for each node, the icon object and
 * key string it uses, which are the same objects the legend items are keyed by.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.ImageIcons;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.renderer.StyledTreeRenderer;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.tree.TreeIcons;
import com.zendeno.frontend.display.base.tree.legend.LegendProvider;
import com.zendeno.frontend.display.base.tree.legend.ModelList;
import com.zendeno.frontend.display.base.tree.legend.TreeHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class XhrTreeCellRenderer extends StyledTreeRenderer implements LegendProvider {
    /**
     * These strings are both the keys of the two legend key items and the values collectLegendKeys
     * reports, so the two uses match.
     */
    private static final String coloredIconKey = "Colored icon";
    private static final String grayIconKey = "Gray icon";

    /**
     * Maps an original icon to its disabled copy, with one entry per distinct icon shown for an
     * unrecorded node; nothing here removes entries.
     */
    private Map<Icon, Icon> iconCache = new HashMap<>();

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof AbstractStackNode) {
            AbstractStackNode node = (AbstractStackNode) value;
            setIcon(iconFor(tree, node));
            StyledLabelUtil.applyLabel(this, node.getLabel(), node);
        } else {
            // The icon is cleared before the superclass renders, so this method sets no icon on
            // values that are not stack nodes.
            setIcon(null);

            super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
        }
    }

    // nodes that were not recorded get a cached grayed-out version of their icon
    private Icon iconFor(JTree tree, AbstractStackNode node) {
        // The base icon already reflects leaf versus inner node, so an unrecorded leaf gets a
        // grayed call icon.
        Icon icon = node.getNodeIcon();
        if (node.isRecorded()) {
            return icon;
        }
        // The disabled copy is built only the first time an icon is seen, using the tree of that
        // call. Later unrecorded nodes with the same icon reuse the cached object.
        return iconCache.computeIfAbsent(icon, i -> ImageIcons.getDisabledIcon(i, tree));
    }

    @Override
    public void addPrefixItems(ModelList model) {
    }

    @Override
    public void addXhrItems(ModelList model) {
        // The first argument is the key the item is matched by, the same constant that
        // collectLegendKeys adds for recorded nodes.
        model.add(TreeHelper.createKeyItem(coloredIconKey, FrontendMessages.getMessage("legend.xhr.request.handled"),
              FrontendMessages.getHtml("legend.xhr.request.handled",
                      "If the XHR call was handled in the profiled JVM, the icon will be colored. " +
                      "<p>The leaf node will then contain a hyperlink that takes you to the execution site.</p>")));
        model.add(TreeHelper.createKeyItem(grayIconKey, FrontendMessages.getMessage("legend.xhr.request.not.handled"),
              FrontendMessages.getHtml("legend.xhr.request.not.handled",
                                      "If an XHR call in the browser was not handled in the profiled JVM, you can still see it by switching the scope selector to \"All XHR calls\". " +
                                      "<p>All icons of such a call stack will be shown in gray and leafs will not have a hyperlink.</p>")));
    }

    @Override
    public void addEventItems(ModelList model) {
        // Icon items are keyed by the icon objects themselves, which match what getNodeIcon
        // returns.
        model.add(TreeHelper.createIconItem(TreeIcons.browserEventIcon, FrontendMessages.getMessage("legend.browser.event"),
                                  FrontendMessages.getHtml("legend.browser.event",
                                          "If the XHR call has occurred during the handling of a browser event, ZendeNo reports the " +
                                          "event name, the element name on which the event occurred, and a list of <b>interesting attributes</b> " +
                                          "that help you pin down the actual element or operation. An ID attribute is always reported, " +
                                          "for AngularJS, <tt>ng-</tt> event attributes like <tt>ng-click</tt> are shown." +
                                          "<p>To achieve a <b>different splitting</b>, add the <tt>data-zendeno=\"...\" attribute to the target element.</tt></p>" +
                                          "<p>Note that not all XHR requests are made in event handler code, for example when they are called with <tt>setTimeout()</tt>.</p>")));
        model.add(TreeHelper.createIconItem(TreeIcons.javascriptFrameIcon, FrontendMessages.getMessage("legend.javascript.frame"),
                              FrontendMessages.getHtml("legend.javascript.frame",
                                      "When an XHR call is made, the ZendeNo Chrome extension records the stack trace and transmits it to the ZendeNo GUI. " +
                                              "Stack traces are merged into the JavaScript call tree and a single JavaScript stack frame is shown with this icon." +
                                              "<p>Source information is extracted from the stack trace and shown in gray.</p>")));
        model.add(TreeHelper.createIconItem(TreeIcons.xhrCallIcon, FrontendMessages.getMessage("legend.xhr.call"),
                              FrontendMessages.getHtml("legend.xhr.call",
                                      "This shows the last stack frame before the XHR call is made. " +
                                      "<p>For better readability, ZendeNo removes some internal methods of popular frameworks like jQuery, " +
                                      "so that the reported method may not be the method where the <tt>XMLHttpRequest.send</tt> method " +
                                      "is actually called.</p>")));
    }

    @Override
    public void addSuffixItems(ModelList list) {
    }

    @Override
    public void collectLegendKeys(DefaultMutableTreeNode node, Set<Object> iconKeys) {
        // The cast assumes every node passed in is a stack node. Unlike customizeStyledLabel,
        // which checks with instanceof, any other node throws ClassCastException here.
        AbstractStackNode asn = (AbstractStackNode) node;
        iconKeys.add(asn.getNodeIcon());
        // Each node contributes exactly two keys, and the set drops repeats across nodes.
        iconKeys.add(asn.isRecorded() ? coloredIconKey : grayIconKey);
    }
}
