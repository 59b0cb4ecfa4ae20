/*
 * Renders the XHR call tree and supplies its legend entries. For XhrTreeNode values it sets the
 * node's icon and applies the node's styled text. The icon is swapped for its disabled variant
 * when the call was not recorded. Any other value gets no icon and the superclass rendering. Per
 * node, collectLegendKeys adds the node's icon and one of two status label strings. These are the
 * same objects used as the first argument of the legend items built in addStatusLegend and
 * addEventLegend. Header and footer legends stay empty.
 */
package com.zendeno.frontend.javascript;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.search.SearchHighlightTreeRenderer;
import com.zendeno.frontend.calltree.payload.NodeIcons;
import com.zendeno.frontend.shared.views.calltree.legend.LegendBuilder;
import com.zendeno.frontend.shared.views.calltree.legend.LegendItem;
import com.zendeno.frontend.shared.views.calltree.legend.LegendProvider;
import com.zendeno.frontend.cpu.view.CpuMessages;

import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class XhrLegendRenderer extends SearchHighlightTreeRenderer implements LegendProvider {
    /**
     * These strings serve as legend keys. collectLegendKeys adds one of them for each node, and
     * addStatusLegend uses them as the keys of its two items.
     */
    private static final String coloredIconLabel = "Colored icon";
    private static final String grayIconLabel = "Gray icon";

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof XhrTreeNode) {
            XhrTreeNode xhrTreeNode = (XhrTreeNode) value;
            // The icon is set before the styled text is applied, and it may be the gray variant
            // chosen by iconFor.
            setIcon(iconFor(xhrTreeNode));
            StyledLabelUtil.applyStyledText(this, xhrTreeNode.getStyledText(), xhrTreeNode);
        } else {
            // Clears any icon left over from an earlier XhrTreeNode row, because Swing reuses one
            // renderer component for every row.
            setIcon(null);
            super.customizeStyledLabel(tree, value, sel, expanded, leaf, row, hasFocus);
        }
    }

    private Icon iconFor(XhrTreeNode treeNode) {
        Icon icon = treeNode.getIcon();
        // Only a ThemedSvgIcon can be grayed. Icons of other types on unrecorded nodes are
        // returned unchanged, and recorded nodes always keep their normal icon.
        if (!treeNode.isRecorded() && icon instanceof ThemedSvgIcon) {
            ThemedSvgIcon themedSvgIcon = ((ThemedSvgIcon) icon);
            icon = themedSvgIcon.getDisabledIcon();
        }
        return icon;
    }

    @Override
    public void addHeaderLegend(LegendBuilder builder) {
    }


    @Override
    public void addStatusLegend(LegendBuilder builder) {
        // Keyed by coloredIconLabel, the key collectLegendKeys adds for recorded nodes. The next
        // item uses grayIconLabel, the key for unrecorded ones.
        builder.add(LegendItem.create(coloredIconLabel, CpuMessages.getString("legend.xhr.request.handled"),
            CpuMessages.getText("legend.xhr.request.handled", "If the XHR call was handled in the profiled JVM, the icon will be colored. " +
                "<p>The leaf node will then contain a hyperlink that takes you to the execution site.</p>")));
        builder.add(LegendItem.create(grayIconLabel, CpuMessages.getString("legend.xhr.request.not.handled"),
            CpuMessages.getText("legend.xhr.request.not.handled", "If an XHR call in the browser was not handled in the profiled JVM, you can still see it by switching the scope selector to " +
                "\"All XHR calls\". <p>All icons of such a call stack will be shown in gray and leafs will not have a hyperlink.</p>")));
    }

    @Override
    public void addEventLegend(LegendBuilder builder) {
        // These items are keyed by icon objects, and collectLegendKeys adds node icons as keys.
        // Leaf nodes always report urlSplittingCallIcon, which matches the XHR call item below.
        builder.add(LegendItem.create(NodeIcons.javascriptEventIcon, CpuMessages.getString("legend.browser.event"),
            CpuMessages.getText("legend.browser.event", "If the XHR call has occurred during the handling of a browser event, " +
                "ZendeNo reports the event name, the element name on which the event occurred, and a list of <b>interesting attributes</b> that help you pin down the actual element or operation. " +
                "An ID attribute is always reported, for AngularJS, <tt>ng-</tt> event attributes like <tt>ng-click</tt> are shown." +
            "<p>To achieve a <b>different splitting</b>, add the " +
                "<tt>data-zendeno=\"...\" attribute to the target element.</tt></p>" +
            "<p>Note that not all XHR requests are made in event handler code, for example, when they are called with <tt>setTimeout()</tt>.</p>")));
        builder.add(LegendItem.create(NodeIcons.javascriptIcon, CpuMessages.getString("legend.javascript.frame"),
            CpuMessages.getText("legend.javascript.frame", "When an XHR call is made, the ZendeNo Chrome extension records " +
                "the stack trace and transmits it to the ZendeNo GUI. Stack traces are merged into the JavaScript call tree, and a single " +
                "JavaScript stack frame is shown with this icon.<p>Source information is extracted from the stack trace and shown in gray.</p>")));
        builder.add(LegendItem.create(NodeIcons.urlSplittingCallIcon, CpuMessages.getString("legend.xhr.call"),
            CpuMessages.getText("legend.xhr.call", "This shows the last stack frame before the XHR call is made. " +
                "<p>For better readability, ZendeNo removes some internal methods of popular frameworks like jQuery, " +
                "so that the reported method may not be the method where the <tt>XMLHttpRequest.send</tt> method is actually called.</p>")));
    }

    @Override
    public void addFooterLegend(LegendBuilder builder) {
    }

    @Override
    public void collectLegendKeys(DefaultMutableTreeNode node, Set<Object> keys) {
        // The cast assumes every node passed in is an XhrTreeNode. Any other
        // DefaultMutableTreeNode throws ClassCastException.
        XhrTreeNode treeNode = (XhrTreeNode) node;
        // getIcon returns the plain icon, not the grayed one from iconFor, so recorded and
        // unrecorded nodes share the icon key. The recorded state is added as a separate key on
        // the next line.
        keys.add(treeNode.getIcon());
        keys.add(treeNode.isRecorded() ? coloredIconLabel : grayIconLabel);
    }
}
