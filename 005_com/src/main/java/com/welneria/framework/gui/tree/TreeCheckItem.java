/*
 * A checkable tree item wrapping one value and one icon, which it returns for every icon slot.
 * Static helpers build items from a value list and collect the values of checked items. setChecked
 * marks the owning ItemTree dirty and fires a state change only when the state actually differs.
 */
package com.welneria.framework.gui.tree;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class TreeCheckItem<T> implements CheckItem, TreeItem {
	private T value;
	private Icon icon;
	private boolean checked;

	/**
	 * Returns a read-only list view holding count copies of one icon, without storing them,
	 * suitable as the icons argument of createItems.
	 */
	public static List<javax.swing.Icon> repeatIcon(final javax.swing.Icon icon, final int count) {
		return new AbstractList() {
			@Override
			public Icon get(int index) {
				return iconAt(index);
			}

			@Override
			public int size() {
				return count;
			}

			public Icon iconAt(int index) {
				return icon;
			}
		};
	}

	public static <T> List<TreeCheckItem<T>> createItems(List<T> values, List<T> checkedValues, ItemTree listener) {
		return createItems(values, (List<Icon>) null, checkedValues, listener);
	}

	/**
	 * When given, icons needs an entry for every index of values; checkedValues must not be null,
	 * and membership is tested with equals.
	 */
	public static <T> List<TreeCheckItem<T>> createItems(List<T> values, List<Icon> icons, List<T> checkedValues,
			ItemTree listener) {
		List<TreeCheckItem<T>> items = new ArrayList<TreeCheckItem<T>>(values.size());
		for(int i = 0; i < values.size(); i++) {
			T value = values.get(i);
			boolean checked = checkedValues.contains(value);
			Icon icon = icons == null ? null : icons.get(i);
			items.add(new TreeCheckItem<T>(listener, value, icon, checked));
		}
		return items;
	}

	public static <T> List<T> selectedValues(List<TreeCheckItem<T>> items) {
		ArrayList<T> selected = new ArrayList<T>();
		// A null list gives an empty result; the values keep the order of the items.
		if(items != null) {
			for(TreeCheckItem<T> cb : items)
				if(cb.isChecked())
					selected.add(cb.getValue());
		}
		return selected;
	}

	private boolean enabled = true;
	private ItemTree listener;

	public TreeCheckItem(ItemTree listener, T value, Icon icon, boolean checked) {
		this.listener = listener;
		this.value = value;
		this.icon = icon;
		this.checked = checked;
	}

	@Override
	public javax.swing.Icon getOpenIcon() {
		return icon;
	}
	@Override
	public javax.swing.Icon getClosedIcon() {
		return icon;
	}
	@Override
	public javax.swing.Icon getLeafIcon() {
		return icon;
	}
	/** The 004 ItemTree's TreeItem name for the leaf icon. */
	@Override
	public javax.swing.Icon getNormalIcon() {
		return icon;
	}
	/** Both interfaces default to the text. */
	@Override
	public Object getDisplayValue() {
		return getText();
	}
	@Override
	public String getText() {
		// A null value makes this throw.
		return getValue().toString();
	}
	@Override
	public boolean isBold() {
		return false;
	}
	@Override
	public boolean isEnabled() {
		return true;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isPartial() {
		return false;
	}
	/**
	 * setEnabled only controls whether the item can be checked; isEnabled always reports true.
	 */
	@Override
	public boolean isCheckable() {
		return enabled;
	}
	@Override
	public boolean isChecked() {
		return checked;
	}
	public T getValue() {
		return value;
	}

	@Override
	public void setChecked(boolean checked, boolean applyToChildren) {
		boolean changed = this.checked != checked;
		this.checked = checked;
		// The tree is marked dirty on every call, even when the state is unchanged.
		listener.setDirty(true);
		if(changed)
			listener.fireStateChanged(this);
	}
}
