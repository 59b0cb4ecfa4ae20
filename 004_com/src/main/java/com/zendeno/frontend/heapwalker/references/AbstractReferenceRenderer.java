/*
 * Lays a reference node out across five labels, each filled through its own subclass hook: a count
 * text, a compound count icon, a reference text, a compound reference icon and a target text. The
 * constructor creates the two compound icons once and attaches them to their labels, and every
 * fillCells call refills them. When legend icons are collected, it adds what the compound icons
 * currently hold. For GC-root sources it also adds the root icons that GcRootLegend matches
 * against the target label's text.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.CompoundIcon;
import com.zendeno.frontend.references.GcRootLegend;

import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractReferenceRenderer extends AbstractReferenceColumn {

    /**
     * Total number of labels requested from the superclass. In fillCells, index 0 holds the count
     * text and index 2 holds the reference text, whatever the constant names say.
     */
    private static final int ROW_COLUMN = 5;
    private static final int CHILD_COLUMN = 0;
    private static final int ICON_COLUMN = 1;
    private static final int COUNT_COLUMN = 2;
    protected static final int ICON_INDEX = 3;
    private static final int TEXT_COLUMN = 4;

    private CompoundIcon countIcon = new CompoundIcon();
    private CompoundIcon referenceIcon = new CompoundIcon();

    public AbstractReferenceRenderer(ReferenceView referenceView) {
        super(referenceView, ROW_COLUMN);

        getLabel(ICON_COLUMN).setIcon(countIcon);
        getLabel(ICON_INDEX).setIcon(referenceIcon);
    }

    protected abstract void appendCountText(ReferenceNode node, StringBuilder sb);
    protected abstract void addCountIcons(ReferenceNode node, List<Icon> icons);
    protected abstract void appendReferenceText(ReferenceNode node, StringBuilder sb);
    protected abstract void addReferenceIcons(ReferenceNode node, List<Icon> icons);
    protected abstract void appendTargetText(ReferenceNode node, StringBuilder sb);

    @Override
    protected void fillCells(ReferenceNode node) {
        setCellText(CHILD_COLUMN, node, this::appendCountText, false, true);
        setCellIcons(countIcon, node, this::addCountIcons);
        setCellText(COUNT_COLUMN, node, this::appendReferenceText, true, true);
        setCellIcons(referenceIcon, node, this::addReferenceIcons);
        setCellText(TEXT_COLUMN, node, this::appendTargetText, true, false);
    }

    @Override
    public void collectIcons(DefaultMutableTreeNode node, Set<Object> icons) {
        super.collectIcons(node, icons);

        // These are the icons the most recent setCellIcons calls left in the shared compound
        // icons.
        icons.addAll(countIcon.getIcons());
        icons.addAll(referenceIcon.getIcons());
        
        if (node instanceof ReferenceNode) {
            if (((ReferenceNode) node).getSource().isGcRoot()) {
                GcRootLegend.collectMatchingRoots(getLabel(TEXT_COLUMN).getText(), icons);
            }
        }
    }
}
