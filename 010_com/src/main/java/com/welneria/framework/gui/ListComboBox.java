/*
 * JComboBox subclass with typing helpers. Static methods set a renderer or a prototype value on
 * raw or generic combo boxes with the warnings suppressed, a nested model makes
 * fireContentsChanged public, and containsItem finds an item by equality.
 */
package com.welneria.framework.gui;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.ListCellRenderer;

@SuppressWarnings({"unchecked", "serial"})
public class ListComboBox<E> extends JComboBox<E> {

	@SuppressWarnings("rawtypes")
	public static class ItemComboBoxModel<E> extends DefaultComboBoxModel<E> {

		public ItemComboBoxModel() {
			super();
		}

		public ItemComboBoxModel(E[] items) {
			super(items);
		}

		public ItemComboBoxModel(Vector<E> items) {
			super(items);
		}

		@Override
		public void fireContentsChanged(Object source, int index0, int index1) {
			// Widened from protected to public so callers can notify the combo box after changing
			// items in place.
			super.fireContentsChanged(source, index0, index1);
		}

	}

	public static <E> void applyRenderer(JComboBox<E> box, ListCellRenderer renderer) {
		box.setRenderer(renderer);
	}

	public static <E> void applyRawRenderer(@SuppressWarnings("rawtypes") JComboBox box, ListCellRenderer renderer) {
		box.setRenderer(renderer);
	}

	@SuppressWarnings("rawtypes")
	public static void applyPrototype(JComboBox box, Object prototype) {
		box.setPrototypeDisplayValue(prototype);
	}

	public ListComboBox(ComboBoxModel<E> aModel) {
		super(aModel);
	}

	public ListComboBox(E[] items) {
		super(items);
	}

	public ListComboBox(Vector<E> items) {
		super(items);
	}

	public ListComboBox() {
		super();
	}

	/**
	 * Checks if the combo box contains a specified item.
	 * 
	 * @param aItem the object to look for in the item list
	 * @return <code>true</code> if the object is found, else <code>false</code>
	 */
	public boolean containsItem(E aItem) {
		// Linear scan using aItem.equals, so a null aItem throws NullPointerException.
		int size = getItemCount();
		for (int i = 0; i < size; i++) {
			if (aItem.equals(getItemAt(i))) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void setRenderer(final ListCellRenderer aRenderer) {
		super.setRenderer(aRenderer);
	}

}
