/*
 * Base tree node for reference views that draws a row of optional icons before the bar node's own
 * icon and derives a self percentage from getTotal and a total size. Subclasses supply getTotal;
 * setTotalSize sets the denominator. The same icon list feeds painting, icon width, HTML export
 * and legend entries.
 */
package com.zendeno.frontend.gcroot;

import com.welneria.framework.gui.CompositeIcon;
import com.zendeno.frontend.calltree.payload.nodes.BarTreeNode;
import com.zendeno.frontend.calltree.payload.nodes.NodeIcons;
import com.zendeno.frontend.calltree.payload.nodes.legend.LegendProvider;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class ReferenceTreeNode extends BarTreeNode implements LegendProvider {
    private long totalSize;
    private CompositeIcon iconComponent = new CompositeIcon();

    protected abstract long getTotal();

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * A null icon clears the list instead of storing a null entry.
     */
    public void setIcon(Icon icon) {
        if (icon != null) {
            setIcons(Collections.singletonList(icon));
        } else {
            setIcons(Collections.<Icon>emptyList());
        }
    }

    public void setIcons(List<Icon> icons) {
        iconComponent.setIcons(icons);
    }

    @Override
    public void addLegendEntries(DefaultMutableTreeNode node, Set<Object> legendEntries) {
        int selfPercent = getSelfPercent();
        int inclusivePercent = getInclusivePercent(selfPercent);
        // The self entry is added only when selfPercent is strictly greater than the inclusive
        // percent derived from it.
        if (selfPercent - inclusivePercent > 0) {
            legendEntries.add(selfLegendEntry);
        }
        if (inclusivePercent > 0) {
            legendEntries.add(inclusiveLegendEntry);
        }
        // Every icon shown on the node also becomes a legend entry.
        legendEntries.addAll(iconComponent.getIcons());
    }

    @Override
    public int getSelfPercent() {
        // A zero or negative totalSize yields 0 instead of dividing by it.
        if (totalSize > 0) {
            // Computed in float and rounded: if getPercentScale returned 1000, getTotal 250 and
            // totalSize 1000 would give round(250000f / 1000) = 250.
            return Math.round((1.f * getPercentScale() * getTotal()) / totalSize);
        }
        return 0;
    }

    @Override
    public int getIconWidth() {
        if (! iconComponent.isEmpty()) {
            // Adds the icon row and one gap before the base width, matching the x shift that
            // paintIcon applies.
            return iconComponent.getIconWidth() + NodeIcons.getIconGap() + super.getIconWidth();
        } else {
            return super.getIconWidth();
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (! iconComponent.isEmpty()) {
            iconComponent.paintIcon(c, g, x, y);
            // Shifts the base icon right past the icon row and one gap so they do not overlap.
            x = x + iconComponent.getIconWidth() + NodeIcons.getIconGap();
        }
        super.paintIcon(c, g, x, y);
    }

    @Override
    public void writeHtml(PrintWriter writer, File directory) {
        if (! iconComponent.isEmpty()) {
            // Icons are written before the base HTML, keeping the same order as on screen.
            writeIconHtml(iconComponent, writer, directory);
        }
        super.writeHtml(writer, directory);
    }
}
