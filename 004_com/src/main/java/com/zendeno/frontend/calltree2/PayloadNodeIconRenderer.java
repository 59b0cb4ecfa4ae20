/*
 * Paints the icon beside a payload node's label: the assigned icon or a default annotation icon,
 * then a deferred marker for deferred payloads, then a percentage bar when the tree settings
 * enable bars. Width, painting, HTML export and legend collection are all built from these same
 * parts. setPayloadNode must be called before any of them, since each reads the node's payload or
 * percent.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.tree.legend.LegendCellRenderer;
import com.zendeno.frontend.display.base.tree.NodeIcons;
import com.zendeno.frontend.display.base.tree.PercentBarIcon;
import com.zendeno.frontend.display.base.tree.legend.LegendIconSource;
import com.zendeno.settings.tree.TreeSettings;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class PayloadNodeIconRenderer extends PercentBarIcon implements LegendIconSource {
    public static final Icon defaultIcon = LegendCellRenderer.annotationIcon;

    private static final Icon deferredIcon = NodeIcons.deferred;

    private CallTreeView context;

    private PayloadNode payloadNode;

    private Icon icon;

    public PayloadNodeIconRenderer(CallTreeView context) {
        this.context = context;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    @Override
    public int getBarWidth() {
        // Scales the node's percent to at most 50, truncated: 30.8% gives 15, and anything below
        // 2% gives 0.
        return (int)(50 * payloadNode.getPercentOfParent() / 100);
    }

    @Override
    protected int computeBarWidth(int nThreads) {
        // The thread count is ignored; the bar follows only the node's percent.
        return getBarWidth();
    }

    public void setPayloadNode(PayloadNode payloadNode) {
        this.payloadNode = payloadNode;
    }

    @Override
    public int getIconWidth() {
        int width = getIconOrDefault().getIconWidth();

        if (isMarked()) {
            // The bar adds its own width plus a 2-unit gap, which matches the offset used in
            // paintIcon.
            width += super.getIconWidth() + 2;
        }
        if (payloadNode.getPayload().isDeferred()) {
        	width += deferredIcon.getIconWidth();
        }

        return width;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        getIconOrDefault().paintIcon(c, g, x, y);
        
        int deltaX = getIconOrDefault().getIconWidth();
        if (payloadNode.getPayload().isDeferred()) {
        	deferredIcon.paintIcon(c, g, x + deltaX, y);
        	deltaX += deferredIcon.getIconWidth();
        }

        // The bar is drawn last, 2 units after the base and deferred icons, so the total of the
        // drawn widths equals getIconWidth.
        if (isMarked()) {
            deltaX += 2;
            super.paintIcon(c, g, x + deltaX, y);
        }
    }

    @Override
    public void writeHtml(PrintWriter writer, File iconDir) {
        writeIconHtml(getIconOrDefault(), writer, iconDir);
        if (payloadNode.getPayload().isDeferred()) {
            writeIconHtml(deferredIcon, writer, iconDir);
        }
        if (isMarked()) {
            super.writeHtml(writer, iconDir);
        }
    }

    private boolean isMarked() {
        TreeSettings statistics = context.getTreeSettings();
        return statistics != null && statistics.isShowBars();
    }

    @Override
    public void collectLegendIcons(DefaultMutableTreeNode rootNode, Set<Object> icons) {
        // The annotation icon is always listed; the inherited bar icon is listed only when the bar
        // would be at least 1 wide.
        icons.add(LegendCellRenderer.annotationIcon);

        if (getBarWidth() > 0) {
            icons.add(barIcon);
        }
        if (payloadNode.getPayload().isDeferred()) {
            icons.add(deferredIcon);
        }
    }

    private Icon getIconOrDefault() {
        return icon != null ? icon : defaultIcon;
    }
}
