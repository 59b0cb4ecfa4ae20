/*
 * A tree-cell bar icon whose filled length shows one value as a share of a total, with an optional
 * composite icon drawn to its left. setTotal sets the denominator and the subclass's getTotal
 * supplies the numerator. The same 2-pixel gap between the composite icon and the bar is used by
 * getIconWidth and by paintIcon, so the two have to change together.
 */
package com.zendeno.frontend.heapwalker.gcroots;

import com.welneria.framework.gui.CompositeIcon;
import com.zendeno.frontend.common.ui.tree.BarIcon;
import com.zendeno.frontend.common.ui.tree.legend.LegendProvider;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class SizeBarIcon extends BarIcon implements LegendProvider {
    /**
     * Denominator for getBarSize; it is not the same value that getTotal() returns.
     */
    private long total;
    private CompositeIcon bar = new CompositeIcon();

    protected abstract long getTotal();

    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * A null icon clears the composite part, so the bar is drawn with no leading icon and no gap.
     */
    public void setIcon(Icon icon) {
        if (icon != null) {
            setIcons(Collections.singletonList(icon));
        } else {
            setIcons(Collections.<Icon>emptyList());
        }
    }

    public void setIcons(List<Icon> icons) {
        bar.setIcons(icons);
    }

    @Override
    public void collectLegendItems(DefaultMutableTreeNode node, Set<Object> set) {
        int size = getBarSize();
        int width = getFilledWidth(size);
        // The unfilled part of the bar. Each part adds its legend entry only if it has a width
        // above zero, so a full or an empty bar shows just one of the two entries.
        int rest = size - width;
        if (rest > 0) {
            set.add(emptyLegendItem);
        }
        if (width > 0) {
            set.add(filledLegendItem);
        }
        set.addAll(bar.getLegendItems());
    }

    @Override
    public int getBarSize() {
        if (total > 0) {
            // Scales to at most 50 in float arithmetic. For example, getTotal() = 30 and total =
            // 120 give 50 × 30 / 120 = 12.5, which rounds to 13. A total of zero or less yields 0
            // and avoids dividing by zero.
            return Math.round(50.0F * getTotal() / total);
        }
        return 0;
    }

    @Override
    public int getIconWidth() {
        if (!bar.isEmpty()) {
            return bar.getIconWidth() + 2 + super.getIconWidth();
        }
        return super.getIconWidth();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (!bar.isEmpty()) {
            bar.paintIcon(c, g, x, y);
            x += bar.getIconWidth() + 2;
        }
        super.paintIcon(c, g, x, y);
    }

    @Override
    public void export(PrintWriter out, File tmpDir) {
        if (!bar.isEmpty()) {
            exportIcon(bar, out, tmpDir);
        }
        super.export(out, tmpDir);
    }
}
