/*
 * Wraps a ListComboBox of enum values in a BorderLayout panel and forwards selection, enabling,
 * naming, baseline and action listeners to the combo. setItems swaps the model and keeps the
 * current selection if it is still among the new values.
 */
package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class EnumComboPanel<E extends Enum<E>> extends JComponent {

	/**
	 * One static JList, shared by every instance, is passed as the list argument to renderer calls
	 * in getSelectedText.
	 */
	private static final JList measureList = new JList();

	private ListComboBox<E> combo;

	public EnumComboPanel(EnumSet<E> values) {
		this((E[])values.toArray(new Enum[values.size()]));
	}

	public EnumComboPanel(E[] values) {
		combo = new ListComboBox<E>(values);
		setLayout(new BorderLayout());
		add(combo, BorderLayout.CENTER);
		ListCellRenderer renderer = createRenderer();
		if (renderer != null) {
			combo.setRenderer(renderer);
		}
		// syncMinimumSize goes to ComponentConfigurer.addListenerAndNotify; it keeps the combo's
		// minimum size equal to its preferred size, so layouts cannot shrink it below its content.
		ComponentConfigurer.addListenerAndNotify(this, EnumComboPanel::syncMinimumSize);
	}
	
	private void syncMinimumSize() {
		combo.setMinimumSize(combo.getPreferredSize());
	}

	/** @return Renderer to use for the dropdown; null for no override */
	protected ListCellRenderer createRenderer() {
		return null;
	}
	
	public E getSelected() {
		return (E)combo.getSelectedItem();
	}

	public void selectFirst() {
		if (combo.getItemCount() > 0) {
			combo.setSelectedIndex(0);
		}
	}

	public void setSelected(E value) {
		combo.setSelectedItem(value);
	}

	public JComboBox<E> getComboBox() {
		return combo;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		combo.setEnabled(enabled);
	}

	@Override
	public int getBaseline(int width, int height) {
		return GuiUtils.getBaselineSafe(combo, width, height);
	}
	
	@Override
	public void setName(String name) {
		// Only the combo receives the name; the panel's own name stays unchanged.
		combo.setName(name);
	}
	
	public void addActionListener(ActionListener l) {
		combo.addActionListener(l);
	}

	public void setItems(EnumSet<E> values) {
		E[] arrayValues = (E[])values.toArray(new Enum[0]);
		setItems(arrayValues);
	}

	public void setItems(E[] values) {
		Object selected = combo.getSelectedItem();

		// A DefaultComboBoxModel built from a non-empty array selects its first element, so with
		// no preserved selection the first value becomes selected.
		DefaultComboBoxModel model = new DefaultComboBoxModel(values);
		combo.setModel(model);
		
		if (selected != null && model.getIndexOf(selected) > -1) {
			combo.setSelectedItem(selected);
		}
	}

	/** Determines the real label of the selected item. */
	public String getSelectedText() {
		ListCellRenderer renderer = combo.getRenderer();
		// Index -1 asks the renderer for the combo's display value rather than a list row. The
		// cast below throws ClassCastException unless the renderer is a JLabel.
		renderer.getListCellRendererComponent(measureList, getSelected(), -1, false, false);
		return ((JLabel) renderer).getText();
	}

}
