/*
 * Creates one toggle button per enum constant and groups them so that only one is selected,
 * keeping maps from key to button and from button model back to key. Subclasses supply the button
 * class and how each button is made. Selection is read through ButtonGroup's selected model and
 * translated to a key. The bulk methods apply visibility, enablement, listeners or container
 * placement to every button in the group's own list.
 */
package com.sylanex.widgets;

import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

/**
 * Manages a set of visual components for a set of enum values.
 * @param <E> an Enum that describes visual components
 * @param <T> the component class
 */
public abstract class EnumComponentMap<E extends Enum<E>, T extends JToggleButton> extends ButtonGroup {

	/**
	 * LinkedHashMap keeps the constructor's key order for getButtons.
	 */
	private Map<E, T> buttonsByKey = new LinkedHashMap<E, T>();
	private Map<ButtonModel, E> keysByModel = new LinkedHashMap<ButtonModel, E>();

	public EnumComponentMap(E[] keys) {
		super();
		for (E key : keys) {
			// createButton runs inside this constructor, before any field initialisers of a
			// subclass have run.
			T button = createButton(key);
			button.setName(key.name());
			add(button);
			// Checked before put, so only the first key's button starts selected.
			if (buttonsByKey.isEmpty()) {
				setSelected(button.getModel(), true);
			}
			// A repeated key adds a second button to the group, while buttonsByKey keeps only the
			// later button.
			buttonsByKey.put(key, button);
			keysByModel.put(button.getModel(), key);
		}
	}

	protected abstract Class<? extends T> getButtonClass();

	protected abstract T createButton(E enumValue);

	public Collection<T> getButtons() {
		return buttonsByKey.values();
	}

	public T getButton(E key) {
		return buttonsByKey.get(key);
	}

	public void setButtonSelected(T button, boolean value) {
		setSelected(button.getModel(), value);
	}

	public boolean isButtonSelected(T button) {
		return isSelected(button.getModel());
	}

	public void selectButton(E value) {
		setButtonSelected(buttonsByKey.get(value), true);
	}

	public boolean isKeySelected(E property) {
		return isButtonSelected(buttonsByKey.get(property));
	}

	public E getSelectedKey() {
		// getSelection returns null when no button is selected, which maps to a null key.
		return keysByModel.get(getSelection());
	}

	/**
	 * Adds this component set to the specified container.
	 */
	public void addTo(JComponent target) {
		// buttons is ButtonGroup's own list, so it follows add and remove rather than the key
		// maps.
		for (AbstractButton btn : buttons) {
			target.add(btn);
		}
	}

	/**
	 * Adds this component set to the specified container with the specified layout constraint.
	 */
	public void addToWithConstraint(JComponent container, String constraint) {
		for (AbstractButton button : buttons) {
			container.add(button, constraint);
		}
	}

	public void addListenerToAll(ActionListener listener) {
		for (AbstractButton button : buttons) {
			button.addActionListener(listener);
		}
	}

	public void removeListenerFromAll(ActionListener listener) {
		for (AbstractButton button : buttons) {
			button.removeActionListener(listener);
		}
	}

	public boolean containsButton(Object candidate) {
		T button = toButton(candidate);
		// An object of another class becomes null here and is not found.
		return buttons.contains(button);
	}

	public E getKeyOf(Object target) {
		T button = toButton(target);
		if (button == null) {
			return null;
		}
		return keysByModel.get(button.getModel());
	}

	private T toButton(Object candidate) {
		// The candidate must not be null, since its class is read.
		if (getButtonClass().isAssignableFrom(candidate.getClass())) {
			return getButtonClass().cast(candidate);
		}
		return null;
	}

	public T getSelectedButton() {
		E key = getSelectedKey();
		if (key == null) {
			return null;
		}
		return buttonsByKey.get(key);
	}

	/**
	 * Returns true if a key is selected and its corresponding button is enabled.
	 */
	public boolean isKeyActive(E key) {
		T button = getButton(key);
		// getButton returns null for a removed or unknown key, so the key must still be present.
		return button.isSelected() && button.isEnabled();
	}

	public void removeKey(E key) {
		T button = buttonsByKey.remove(key);
		if (button != null) {
			keysByModel.remove(button.getModel());
			// Removing the button from the group as well keeps the bulk methods in step with the
			// maps.
			remove(button);
		}
	}

	public void setButtonsVisible(boolean aFlag) {
		for (AbstractButton button : buttons) {
			button.setVisible(aFlag);
		}
	}

	public void setButtonsEnabled(boolean aFlag) {
		for (AbstractButton button : buttons) {
			button.setEnabled(aFlag);
		}
	}

	public void selectFirst() {
		// Uses group order, and the group must hold at least one button.
		buttons.get(0).setSelected(true);
	}
}
