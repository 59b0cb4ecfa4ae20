package com.welneria.framework.gui.laf;

import com.intellij.ide.ui.laf.darcula.ui.DarculaComboBoxUI;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.plaf.ExComboBoxUI;
import com.jidesoft.plaf.basic.ExComboBoxFocusListener;
import com.jidesoft.plaf.basic.ExComboBoxPopup;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * <p>Class DarculaExComboBoxUI.</p>
 *
 */
public class DarculaExComboBoxUI extends DarculaComboBoxUI implements ExComboBoxUI, PropertyChangeListener {

	private JButton exArrowButton;

	/**
	 * Creates the ui.
	 *
	 * @param c the c
	 * @return the component ui
	 */
	public static ComponentUI createUI(JComponent c) {
		return new DarculaExComboBoxUI();
	}

	protected ExComboBox exComboBox;

	/**
	 * Install UI.
	 *
	 * @param c the c
	 */
	public void installUI(JComponent c) {
		// The ex combo box is resolved before super.installUI, because that call creates the arrow
		// button, popup, renderer and editor, and all of them read this field.
		this.exComboBox = ExComboBoxUtils.addListener(c, this);

		super.installUI(c);
	}

	/**
	 * Uninstall UI.
	 *
	 * @param c the c
	 */
	public void uninstallUI(JComponent c) {
		// Runs before super.uninstallUI, while the ex combo box field still holds the value set at
		// install.
		ExComboBoxUtils.removeListener(this.exComboBox, this);

		super.uninstallUI(c);
	}

	/**
	 * Property change.
	 *
	 * @param evt the evt
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		ExComboBoxUtils.updateButtonVisibility(evt, this.exArrowButton, this.exComboBox);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected JButton createArrowButton() {
		// Kept in a field so property changes can update the same button that was installed.
		this.exArrowButton = ExComboBoxUtils.createArrowButton(this.exComboBox, super.comboBox, super.createArrowButton());

		return this.exArrowButton;
	}

	/**
	 * Select next possible value.
	 */
	protected void selectNextPossibleValue() {
		// The superclass step to the next value runs only when the helper check on the ex combo
		// box returns false.
		if (!ExComboBoxUtils.showPopupIfNeeded(this.exComboBox)) {
			super.selectNextPossibleValue();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected ComboPopup createPopup() {
		// The popup is built by the helper rather than the superclass, and getPopupPanel casts it
		// to ExComboBoxPopup.
		return ExComboBoxUtils.wrapPopup(this.exComboBox);
	}

	/**
	 * {@inheritDoc}
	 */
	protected ListCellRenderer createRenderer() {
		ListCellRenderer renderer = super.createRenderer();

		return ExComboBoxUtils.wrapRenderer(renderer, this.exComboBox);
	}

	/**
	 * Creates the editor.
	 *
	 * @return the combo box editor
	 */
	protected ComboBoxEditor createEditor() {
		ComboBoxEditor newEditor = super.createEditor();

		return ExComboBoxUtils.wrapEditor(newEditor, this.exComboBox);
	}

	/**
	 * Gets the popup panel.
	 *
	 * @return the popup panel
	 */
	public PopupPanel getPopupPanel() {
		// Throws ClassCastException if the popup is not an ExComboBoxPopup.
		return ((ExComboBoxPopup)this.popup).getPopupPanel();
	}

	/**
	 * {@inheritDoc}
	 */
	protected void configureEditor() {
		super.configureEditor();

		// Runs after the superclass has configured the editor, so its settings apply on top.
		ExComboBoxUtils.removeBasicComboBoxFocusListeners((java.awt.Component) this.editor);
	}

	/**
	 * Creates and returns the {@link java.awt.event.FocusListener} to be used on the joined {@link javax.swing.JComboBox}.
	 *
	 * @return The FocusListener to be used in
	 *             {@link #installListeners()}
	 */
	protected FocusListener createFocusListener() {
		// Wraps the superclass focus listener so its behaviour is kept alongside the ex combo box
		// handling.
		return new ExComboBoxFocusListener(this.exComboBox, super.createFocusListener());
	}

	/**
	 * {@inheritDoc}
	 */
	public Dimension getMinimumSize(JComponent c) {
		return ExComboBoxUtils.adjustHeight(super.getMinimumSize(c), c);
	}

	/**
	 * Gets the insets.
	 *
	 * @return the insets
	 */
	protected Insets getInsets() {
		return ExComboBoxUtils.adjustInsets(super.getInsets(), super.comboBox);
	}

}
