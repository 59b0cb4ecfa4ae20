/*
 * Composite icon for a payload node, drawn left to right: the node's icon or the default, a
 * deferred marker when the payload is deferred, and a percentage bar when the display config
 * enables it. The bar width follows the node's percentage, so setNode must be called before width,
 * painting, export or icon collection. The single icon slot lets callers read and replace the
 * displayed icon.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.IconContainer;
import com.welneria.framework.gui.IconResource;
import com.zendeno.config.display.DisplayConfig;
import com.zendeno.frontend.tree.node.BaseTreeRenderer;
import com.zendeno.frontend.tree.node.NodeRenderIcon;
import com.zendeno.frontend.common.tree.nodes.PercentageBarIcon;
import com.zendeno.frontend.tree.node.TreeIcons;
import com.zendeno.frontend.common.tree.nodes.icons.IconCollector;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class NodeIcon extends PercentageBarIcon implements IconContainer, IconCollector
{
	public static final IconResource defaultIcon = BaseTreeRenderer.DEFAULT_ICON;
	private static final IconResource deferredIcon = TreeIcons.DEFERRED;

	private CallTreeView model;
	private PayloadNode node;
	private Icon icon;

	public NodeIcon(CallTreeView model) {
		this.model = model;
	}
	
	public void setIcon(Icon icon) {
		this.icon = icon;
	}
	
	@Override
	public int getBarWidth() {
		// The int cast truncates; for example, a maximum width of 100 and 33.3 percent give 33.
		return (int) (getMaxBarWidth() * node.getPercent() / 100);
	}
	
	@Override
	protected int computeBarWidth(int s) {
		return getBarWidth();
	}
	
	public void setNode(PayloadNode node) {
		this.node = node;
	}
	
	@Override
	public Iterable<? extends IconContainer.IconSlot> getIconSlots() {
		return Collections.singleton(new IconContainer.SimpleIconSlot(this::getDisplayIcon, (newIcon) -> icon = newIcon));
	}

	@Override
	public int getIconWidth() {
		int result = getDisplayIcon().getIconWidth();
		if (isBarShown()) {
			// The gap counts only when the bar is shown, matching the offset paintIcon uses.
			result += super.getIconWidth() + NodeRenderIcon.getIconGap();
		}
		if (node.getPayload().isDeferred()) {
			result += deferredIcon.getIconWidth();
		}
		return result;
	}
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		getDisplayIcon().paintIcon(c, g, x, y);
		x += getDisplayIcon().getIconWidth();
		if (node.getPayload().isDeferred()) {
			deferredIcon.paintIcon(c, g, x, y);
			x += deferredIcon.getIconWidth();
		}
		if (isBarShown()) {
			// The bar starts after the node icon and the deferred marker, shifted by the icon gap.
			super.paintIcon(c, g, x + NodeRenderIcon.getIconGap(), y);
		}
	}
	
	@Override
	public void export(PrintWriter out, File dir) {
		exportIcon(getDisplayIcon(), out, dir);
		if (node.getPayload().isDeferred()) {
			exportIcon(deferredIcon, out, dir);
		}
		if (isBarShown()) {
			super.export(out, dir);
		}
	}

	private boolean isBarShown() {
		DisplayConfig dm = model.getDisplayConfig();
		// A null display config means no bar.
		return dm != null && dm.isPercentageBarShown();
	}
	
	@Override
	public void collectIcons(DefaultMutableTreeNode node, Set<Object> icons) {
		// The default icon is always collected, even when a custom icon is set; the bar icon is
		// collected only for a width above zero.
		icons.add(BaseTreeRenderer.DEFAULT_ICON);
		if (getBarWidth() > 0) {
			icons.add(barIcon);
		}
		if (this.node.getPayload().isDeferred()) {
			icons.add(deferredIcon);
		}
	}

	private Icon getDisplayIcon() {
		return (icon != null) ? icon : defaultIcon;
	}
}
