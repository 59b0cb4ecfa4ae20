/*
 * Tree node for path results that draws an optional icon badge before the inherited icon. It
 * derives its bar percentage from its own size measured against a total that the caller sets. The
 * badge width plus a 2-pixel gap shifts painting and widens getIconWidth, and the badge is written
 * first in HTML output, so all three stay aligned. highlightNodes reports which bar keys and badge
 * icons the node shows.
 */
package com.zendeno.frontend.pathtogc;

import com.welneria.framework.gui.IconStack;
import com.zendeno.frontend.calltree.DescriptionKeys;
import com.zendeno.frontend.treelegend.TreeNodeHighlighter;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class PathRootNode extends DescriptionKeys implements TreeNodeHighlighter {
    /**
     * Stays 0 until setTotalSize is called, and while it is 0 getPercent returns 0.
     */
    private long totalSize;
    private IconStack badge = new IconStack();

    protected abstract long getSize();

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setIcon(Icon icon) {
        // A null icon clears the badge instead of storing a null entry.
        if(icon != null) {
            setIcons(Collections.singletonList(icon));
        } else {
            setIcons(Collections.<Icon>emptyList());
        }
    }

    public void setIcons(List<Icon> icons) {
        this.badge.setIcons(icons);
    }

    @Override
    public void highlightNodes(DefaultMutableTreeNode node, Set<Object> hiddenLabels) {
        int pct = getPercent();
        int pctBlue = calculatePercent(pct);
        // The part of pct that the blue bar does not take decides whether barKey is added.
        if(pct - pctBlue > 0) {
            hiddenLabels.add(barKey);
        }
        if(pctBlue > 0) {
            hiddenLabels.add(blueBarKey);
        }
        hiddenLabels.addAll(badge.getIcons());
    }

    @Override
    protected int getPercent() {
        if(totalSize > 0) {
            // Scaled by 50 rather than 100: a size of 25 against a total of 100 gives
            // Math.round(12.5f) = 13.
            return Math.round(50f * getSize() / totalSize);
        } else {
            return 0;
        }
    }

    @Override
    public int getIconWidth() {
        if(!badge.isEmpty()) {
            return badge.getIconWidth() + 2 + super.getIconWidth();
        } else {
            return super.getIconWidth();
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if(!badge.isEmpty()) {
            badge.paintIcon(c, g, x, y);
            // Uses the same 2-pixel gap as getIconWidth, so the inherited icon is drawn right
            // after the badge.
            x += badge.getIconWidth() + 2;
        }
        super.paintIcon(c, g, x, y);
    }

    @Override
    public void writeHtml(PrintWriter pw, File basePath) {
        if(!badge.isEmpty()) {
            writeIcon(badge, pw, basePath);
        }
        super.writeHtml(pw, basePath);
    }
}
