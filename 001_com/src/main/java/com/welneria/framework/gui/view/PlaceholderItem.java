package com.welneria.framework.gui.view;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Item held by the invisible root node: it has an empty title, no component, no children and no
 * icon, and reports itself hidden.
 */
public class PlaceholderItem implements Item {
	@Override
	public void onSelected() {
	}

	@Override
	public void onDeselected() {
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public JComponent getComponent() {
		return null;
	}

	@Override
	public Collection<? extends Item> getChildren() {
		// Returning null means insertItem adds no children for this item.
		return null;
	}

	public boolean isSelectable() {
		return false;
	}

	@Override
	public Icon getIcon(boolean forward) {
		return null;
	}

	@Override
	public boolean isHiddenNode() {
		return true;
	}

	public void onFocus() {
	}

	@Override
	public boolean isAutoExpand() {
		return false;
	}

	@Override
	public void refresh() {
	}
}
