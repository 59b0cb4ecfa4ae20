/*
 * Draws a payload node's icon from up to three parts: a base icon, an extra icon when the payload
 * is deferred, and then the superclass's percentage bar when the view's settings turn it on.
 * setNode must be called before measuring, painting, exporting or highlighting, because all of
 * them read the current node.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.calltree.CallTreeCellRenderer;
import com.zendeno.frontend.calltree.DescriptionKeys;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.treelegend.TreeNodeHighlighter;
import com.zendeno.view.PercentageBarSettings;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class PayloadIcon extends DescriptionKeys implements TreeNodeHighlighter {
	public final static Icon NODE_ICON = CallTreeCellRenderer.annotationIcon;

	private static final Icon DEFERRED_ICON = NodeIcons.asyncIcon;

	private AbstractCallTreeView tree;
	private PayloadTreeNode payloadNode;
	private Icon overrideIcon;

	public PayloadIcon(AbstractCallTreeView callTree) {
		this.tree = callTree;
	}

	public void setOverrideIcon(Icon icon) {
		overrideIcon = icon;
	}

	/**
	 * The bar scales 50 pixels by the node's percent and truncates. For example, 25% gives
	 * 50*25/100 = 12.5, which becomes 12.
	 */
	@Override
	protected int getBarWidth() {
		return (int) (50 * payloadNode.getPercent() / 100);
	}

	/**
	 * The count is ignored; the width always comes from the node's percent.
	 */
	@Override
	protected int barWidth(int count) {
		return getBarWidth();
	}

	public void setNode(PayloadTreeNode cell) {
		payloadNode = cell;
	}

	/**
	 * Adds up the same parts that paintIcon draws, including the 2-pixel gap before the bar, so
	 * the measured width matches the painted one.
	 */
	@Override
	public int getIconWidth() {
		int width = getBaseIcon().getIconWidth();
		if (hasExtraIcon()) {
			width += super.getIconWidth() + 2;
		}
		if (payloadNode.buildDescription().isDeferred()) {
			width += DEFERRED_ICON.getIconWidth();
		}
		return width;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		getBaseIcon().paintIcon(c, g, x, y);
		x += getBaseIcon().getIconWidth();
		if (payloadNode.buildDescription().isDeferred()) {
			DEFERRED_ICON.paintIcon(c, g, x, y);
			x += DEFERRED_ICON.getIconWidth();
		}
		// The bar is drawn last, so x already includes the base icon and any deferred icon.
		if (hasExtraIcon()) {
			x += 2;
			super.paintIcon(c, g, x, y);
		}
	}

	@Override
	public void exportTo(PrintWriter w, File baseDir) {
		exportIcon(getBaseIcon(), w, baseDir);
		if (payloadNode.buildDescription().isDeferred()) {
			exportIcon(DEFERRED_ICON, w, baseDir);
		}
		if (hasExtraIcon()) {
			super.exportTo(w, baseDir);
		}
	}

	private boolean hasExtraIcon() {
		PercentageBarSettings tableSpec = tree.getTableSpec();
		return tableSpec != null && tableSpec.isShowPercentageBar();
	}

	/**
	 * The default node icon is marked even when an override icon is set. The bar marker is marked
	 * only when the bar width is above zero, and the deferred icon only for deferred payloads.
	 */
	@Override
	public void highlightNodes(DefaultMutableTreeNode root, Set<Object> targets) {
		targets.add(CallTreeCellRenderer.annotationIcon);
		if (getBarWidth() > 0)
			targets.add(barMarker);
		if (payloadNode.buildDescription().isDeferred()) {
			targets.add(DEFERRED_ICON);
		}
	}

	private Icon getBaseIcon() {
		return overrideIcon != null ? overrideIcon : NODE_ICON;
	}
}
