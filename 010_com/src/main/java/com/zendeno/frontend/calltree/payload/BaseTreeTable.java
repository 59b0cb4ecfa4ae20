/*
 * Renders tree-table rows for a payload call tree. Nodes directly under the root are top-level
 * rows that show a value bar, an icon and child values collected by the subclass; deeper rows show
 * only their user object. getNodeValue decides the row level from the parent chain, and
 * getColumnValue turns the value column into a filled ValueBarRenderer cell. addRenderKeys applies
 * the same top and nested split to report what affects each row's look. Subclasses supply
 * collectChildren and may override iconOf, keyOf, fillCell and getValueColumn.
 */
package com.zendeno.frontend.calltree.payload;

import com.welneria.framework.gui.ComponentSetup;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.tree.AbstractTreeTableRenderer;
import com.welneria.framework.gui.treetable.TreeTable2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.ui.table.renderer.ValueBarRenderer;
import com.zendeno.frontend.views.calltree.payload.cells.RenderKeyProvider;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class BaseTreeTable extends AbstractTreeTableRenderer implements RenderKeyProvider {
	/**
	 * Accent-colored icon used for every top-level row unless iconOf is overridden.
	 */
	public static final ThemedSvgIcon hotspotIcon = DialogUtil.loadIcon("hotspot.svg").withColor(ComponentSetup.ACCENT_COLOR);
	public static final String TOP_LABEL = "Top";
	public static final String NESTED_LABEL = "Nested";

	public BaseTreeTable(TreeTable2 treeTable, TreeCellRenderer cellRenderer) {
		super(treeTable, cellRenderer);
	}

	public ValueBarRenderer getValueRenderer() {
		// The value renderer is whatever renders data column 1, and the cast fails if another
		// renderer is installed there.
		return (ValueBarRenderer) getColumn2(1).getCellRenderer();
	}

	// The first table column holds the tree itself
	protected TableColumn getColumn2(int column) {
		// Data index n maps to table column n + 1. For example, getColumn2(1) returns table column
		// 2.
		return getTable().getColumnModel().getColumn(column + 1);
	}

	@Override
	public Object getNodeValue(Object value, JTree tree) {
		// The root, which has no parent, yields null. A child of the root yields an array of
		// collected values, and deeper nodes yield their user object unchanged.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		TreeNode parent = node.getParent();
		if (parent == null) {
			return null;

		}

		if (parent.getParent() == null) {
			// Column preparation and the icon change are side effects on this renderer, so they
			// apply to the top-level row currently being rendered.
			prepareColumn(value, getColumn2(0));

			ArrayList v = new ArrayList<>();
			collectChildren(value, tree, v);

			Icon icon = iconOf(value);
			applyIcon(icon);

			return v.toArray();
		}
		return node.getUserObject();
	}

	private void applyIcon(Icon icon) {
		// The same icon is set for all three states, so a top-level row looks the same whether
		// open or closed.
		setPrimaryIcon(icon);
		setExpandedIcon(icon);
		setCollapsedIcon(icon);
	}

	protected Icon iconOf(Object value) {
		return hotspotIcon;
	}

	protected abstract void collectChildren(Object paramObject, JTree paramJTree, ArrayList<Object> paramArrayList);

	@Override
	protected Object getColumnValue(JTree tree, Object value, int j, Object nodeValue) {
		// Only the value column gets a fresh cell from the value renderer. Every other column
		// falls through to the superclass.
		if (j == getValueColumn()) {
			ValueBarRenderer renderer = getValueRenderer();
			ValueBarRenderer.Cell cell = renderer.createCell();
			fillCell(cell, tree, value, toLongValue(nodeValue));
			return cell;
		}
		return super.getColumnValue(tree, value, j, nodeValue);
	}

	protected int getValueColumn() {
		return 1;
	}

	private long toLongValue(Object nodeValue) {
		// nodeValue must be a Long or an Integer. Any other class raises IllegalStateException.
		if ((nodeValue instanceof Long))
			return ((Long) nodeValue).longValue();
		if ((nodeValue instanceof Integer)) {
			return ((Integer) nodeValue).intValue();
		}

		throw new IllegalStateException("Not a valid number class: " + String.valueOf(nodeValue.getClass()));
	}

	protected void fillCell(ValueBarRenderer.Cell cell, JTree tree, Object value, long nodeValue) {
		cell.setValue(nodeValue);
	}

	@Override
	public String getToolTipText(TreePath path, Rectangle rectangle, MouseEvent mouseevent) {
		// Builds a renderer component for the hovered node (unselected, collapsed, non-leaf, row
		// 0). If it is a TooltipLabel, that label answers for the mouse position; otherwise the
		// superclass does.
		Component component = getTreeCellRendererComponent(getTree(), path.getLastPathComponent(), false,
				false, false, 0, false);
		if ((component instanceof TooltipLabel)) {
			return ((TooltipLabel) component).getTooltip(mouseevent, rectangle);
		}
		return super.getToolTipText(path, rectangle, mouseevent);
	}

	@Override
	public void addRenderKeys(DefaultMutableTreeNode node, Set<Object> k) {
		// A top-level row adds the value renderer's keys, keyOf, a one-element list holding its
		// icon, and "Top". A nested row adds the delegate renderer's keys when it provides any,
		// then "Nested". These literals equal TOP_LABEL and NESTED_LABEL.
		if ((node.getParent() != null) && (node.getParent().getParent() == null)) {
			getValueRenderer().addRenderKeys(k);

			k.add(keyOf(node));
			k.add(new ArrayList(Collections.singleton(iconOf(node))));

			k.add("Top");
		} else {
			TreeCellRenderer cellRenderer = getDelegateRenderer();
			if ((cellRenderer instanceof RenderKeyProvider)) {
				((RenderKeyProvider) cellRenderer).addRenderKeys(node, k);
			}
			k.add("Nested");
		}
	}

	protected Object keyOf(DefaultMutableTreeNode node) {
		return iconOf(node);
	}
}
