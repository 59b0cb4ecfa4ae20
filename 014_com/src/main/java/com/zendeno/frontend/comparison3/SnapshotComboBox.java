/*
 * Combo box that lists call tree nodes behind a fixed placeholder string at index 0, drawing each
 * node with a color swatch and its name. setSnapshots rebuilds the items and keeps the previous
 * choice when an equal node is still present. getSelectedSnapshot returns null while the
 * placeholder is chosen.
 */
package com.zendeno.frontend.comparison3;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.calltree.CallTreeNode;

import java.awt.Color;
import java.awt.Component;
import java.util.LinkedList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Combo box for choosing one of the given nodes, with a placeholder item at the top.
 */
public class SnapshotComboBox extends JComboBox<Object> {

	public SnapshotComboBox() {
		resetItems();
		setRenderer(new SnapshotCellRenderer());
	}
	
	public void setSnapshots(LinkedList<CallTreeNode> nodes) {
		// Captures the selection before resetItems clears it; the placeholder string is not a
		// node, so it maps to null.
		Object selectedObject = getSelectedItem();
		CallTreeNode selected;
		if (selectedObject instanceof CallTreeNode) {
			selected = (CallTreeNode)selectedObject;
		}
		else {
			selected = null;
		}
		
		resetItems();
		for (CallTreeNode node : nodes) {
			addItem(node);
			// Matching uses equals, so a different but equal node object is reselected; with no
			// match the selection stays on the placeholder, the first item added after the reset.
			if (node.equals(selected)) {
				setSelectedItem(node);
			}
		}
	}
	
	/**
	 * Removes all items, but keeps the placeholder string item.
	 */
	public void resetItems() {
		removeAllItems();
		addItem("[Choose one]");
	}
	
	public CallTreeNode getSelectedSnapshot() {
		// Index 0 is the placeholder because resetItems adds it first.
		if (getSelectedIndex() == 0) {
			return null;
		}
		else {
			return (CallTreeNode)getSelectedItem();
		}
	}
	
	/**
	 * Renderer class showing the node color next to the node name.
	 */
	private static class SnapshotCellRenderer extends DefaultListCellRenderer {
		private ColorSwatchIcon swatch;
		
		public SnapshotCellRenderer() {
			this.swatch = new ColorSwatchIcon(Color.BLACK);
			setIconTextGap(5);
		}
		
		@Override
		public Component getListCellRendererComponent(
				JList list,
				Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus)
		{
			// The superclass call sets colors, font and default text; node values then replace the
			// text and icon, and the icon is cleared for other values because the renderer
			// component is reused for every cell.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof CallTreeNode) {
				CallTreeNode node = (CallTreeNode)value;
				setText(node.getName());
				swatch.setColor(node.getColor());
				setIcon(swatch);
			}
			else {
				setIcon(null);
			}
			return this;
		}
	}
}
