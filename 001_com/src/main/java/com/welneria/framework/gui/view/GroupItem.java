package com.welneria.framework.gui.view;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Tree item that only groups children; it cannot be selected and never reports itself as hidden, so
 * it shows as a heading over its child items.
 */
public class GroupItem implements Item {
	private final String title;
	private final Icon icon;
	private Collection<? extends Item> children;
	private JPanel panel;

	public GroupItem(String title, Icon icon, Item... children) {
		// The varargs array is wrapped as a fixed-size list backed by the array, so later changes
		// to that array show through getChildren.
		this(title, icon, Arrays.asList(children));
	}

	public GroupItem(String title, Icon icon, Collection<? extends Item> children) {
		this.title = title;
		this.icon = icon;
		this.children = children;
	}

	@Override
	public void onSelected() {
	}

	@Override
	public void onDeselected() {
	}

	@Override
	public String getLabel() {
		return title;
	}

	@Override
	public JComponent getComponent() {
		// The panel is created on first request and then reused, so every call returns the same
		// component.
		if (panel == null) {
			panel = new JPanel();
		}
		return panel;
	}

	@Override
	public Collection<? extends Item> getChildren() {
		return children;
	}

	public boolean isSelectable() {
		return false;
	}

	@Override
	public Icon getIcon(boolean forward) {
		return icon;
	}

	@Override
	public boolean isHiddenNode() {
		return false;
	}

	public void onFocus() {
	}

	@Override
	public boolean isAutoExpand() {
		return true;
	}

	@Override
	public void refresh() {
	}
}
