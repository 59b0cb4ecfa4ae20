/*
 * Helpers and subclasses that let raw ListCellRenderer and prototype values be set on generic
 * combo boxes without type errors at the call site. The static helpers forward to the combo box,
 * the subclass widens setRenderer to a raw renderer, and the nested model makes
 * fireContentsChanged public. That lets code outside the model report changed rows after editing
 * items in place.
 */
package com.welneria.framework.gui;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.ListCellRenderer;

/**
 * A version of {@link JComboBox} that accepts raw {@link ListCellRenderer}s.
 */

@SuppressWarnings("serial")
public class GenericComboBox<E> extends JComboBox<E> {
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <E> void applyRenderer(final JComboBox<E> combo, final ListCellRenderer renderer) {
		combo.setRenderer(renderer);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <E> void applyRawRenderer(final JComboBox combo, final ListCellRenderer renderer) {
		combo.setRenderer(renderer);
	}
	
	@SuppressWarnings("rawtypes")
	public static void applyPrototypeValue(final JComboBox combo, final Object prototypeValue) {
		combo.setPrototypeDisplayValue(prototypeValue);
	}
	
	public GenericComboBox(final ComboBoxModel<E> aModel) {
		super(aModel);
	}

	public GenericComboBox(final E[] items) {
		super(items);
	}

	public GenericComboBox(final Vector<E> items) {
		super(items);
	}

	public GenericComboBox() {
		super();
	}
	
	@Override
	public void setRenderer(ListCellRenderer aRenderer) {
		super.setRenderer(aRenderer);
	}
	
	/**
	 * A {@link DefaultComboBoxModel} that promotes {@link DefaultComboBoxModel#fireContentsChanged(Object, int, int)}.
	 */
	
	public static class GenericComboBoxModel<E> extends DefaultComboBoxModel<E> {
		public GenericComboBoxModel() {
			super();
		}

		public GenericComboBoxModel(final E[] items) {
			super(items);
		}

		public GenericComboBoxModel(final Vector<E> v) {
			super(v);
		}
		
		@Override
		public void fireContentsChanged(final Object source, final int index0, final int index1) {
			super.fireContentsChanged(source, index0, index1);
		}
	}
}
