/*
 * A bar icon whose length reflects a size relative to a total, optionally preceded by a group of
 * extra icons. Subclasses supply the selected size and callers set the total. Painting, width,
 * export and legend collection all place the icon group first, with a 2-pixel gap before the bar.
 */
package com.zendeno.frontend.references.view;

import com.welneria.framework.gui.CompositeIcon;
import com.zendeno.frontend.calltree.tree.legend.BarIcon;
import com.zendeno.frontend.tree.legend.SelectableIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class SizeBarIcon extends BarIcon implements SelectableIcon {

    private long totalSize;

    private CompositeIcon iconGroup = new CompositeIcon();

    protected abstract long getSelectedSize();

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setIcon(Icon icon) {
        if (icon != null) {
            setIcons(Collections.singletonList(icon));
        } else {
            setIcons(Collections.<Icon>emptyList());
        }
    }

    public void setIcons(List<Icon> iconList) {
        iconGroup.setIcons(iconList);
    }

    @Override
    public void collectLegendItems(DefaultMutableTreeNode node, Set<Object> items) {
        int value = getValue();
        int allocated = getAllocatedWidth(value);
        if (value - allocated > 0) {
            items.add(NEGATIVE_ICON);
        }
        if (allocated > 0) {
            items.add(ALLOCATION_ICON);
        }
        items.addAll(iconGroup.getIcons());
    }

    /**
     * Scales to the range 0 to 50 while the selected size does not exceed the total. For example,
     * 30 selected of a total of 120 gives 50 × 30 / 120 = 12.5, which rounds to 13. A total of 0
     * or below returns 0 instead of dividing.
     */
    @Override
    public int getValue() {
        if (this.totalSize > 0) {
            return Math.round(50F * getSelectedSize() / totalSize);
        } else {
            return 0;
        }
    }

    @Override
    public int getIconWidth() {
        if (!iconGroup.isEmpty()) {
            return iconGroup.getIconWidth() + 2 + super.getIconWidth();
        } else {
            return super.getIconWidth();
        }
    }

    /**
     * The x shift must match the extra width added in getIconWidth, or the bar would overlap the
     * icons or leave a gap.
     */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (!iconGroup.isEmpty()) {
            iconGroup.paintIcon(c, g, x, y);
            x += iconGroup.getIconWidth() + 2;
        }
        super.paintIcon(c, g, x, y);
    }

    @Override
    public void writeTo(PrintWriter out, File destDir) {
        if (!iconGroup.isEmpty()) {
            writeIconTo(iconGroup, out, destDir);
        }
        super.writeTo(out, destDir);
    }

}
