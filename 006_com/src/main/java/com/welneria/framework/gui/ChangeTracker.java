package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;

/**
 * Remembers the values of the input components inside a container (text, check and radio
 * buttons, combo boxes, spinners) so they can be put back later. activate takes a snapshot,
 * deactivate drops it.
 */
public class ChangeTracker {
	private final Container container;
	private final Map<Component, Object> values = new IdentityHashMap<>();

	public ChangeTracker(Container container) {
		this.container = container;
	}

	public void activate() {
		snapshot();
	}

	public void deactivate() {
		values.clear();
	}

	/** Records the current value of every input component in the container. */
	public void snapshot() {
		values.clear();
		record(container);
	}

	/** Puts back the values of the last snapshot. */
	public void restore() {
		for (Map.Entry<Component, Object> entry : values.entrySet()) {
			Component component = entry.getKey();
			Object value = entry.getValue();
			if (component instanceof JTextComponent text) {
				text.setText((String)value);
			} else if (component instanceof AbstractButton button) {
				button.setSelected((Boolean)value);
			} else if (component instanceof JComboBox<?> comboBox) {
				comboBox.setSelectedItem(value);
			} else if (component instanceof JSpinner spinner) {
				spinner.setValue(value);
			}
		}
	}

	private void record(Container parent) {
		for (Component component : parent.getComponents()) {
			Object value = valueOf(component);
			if (value != null || component instanceof JComboBox) {
				values.put(component, value);
			} else if (component instanceof Container child) {
				record(child);
			}
		}
	}

	private static Object valueOf(Component component) {
		if (component instanceof JTextComponent text) {
			return text.getText();
		} else if (component instanceof AbstractButton button && !(button instanceof javax.swing.JButton)) {
			return button.isSelected();
		} else if (component instanceof JComboBox<?> comboBox) {
			return comboBox.getSelectedItem();
		} else if (component instanceof JSpinner spinner) {
			return spinner.getValue();
		}
		return null;
	}
}
