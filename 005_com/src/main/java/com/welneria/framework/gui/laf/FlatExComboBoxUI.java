package com.welneria.framework.gui.laf;

import com.formdev.flatlaf.ui.FlatComboBoxUI;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.plaf.ExComboBoxUI;
import com.jidesoft.plaf.basic.ExComboBoxFocusListener;
import com.jidesoft.plaf.basic.ExComboBoxPopup;

import java.awt.Component;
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

// @formatter:off
/**
 * Provides an implementation of {@link ExComboBoxUI} based on FlatLaf's combo box UI.
 */
// @formatter:on
public class FlatExComboBoxUI extends FlatComboBoxUI implements ExComboBoxUI, PropertyChangeListener {

    /**
     * Kept so propertyChange can toggle the button that createArrowButton returned.
     */
    private JButton arrowButton;
    /**
     * Null when installed on a plain JComboBox. addListener, removeListener, showPopupIfNeeded and
     * createArrowButton accept null.
     */
    protected ExComboBox exComboBox;

    // @formatter:off
    /**
     * Constructs a ComboBoxUI implementation for a JComboBox.
     *
     * @param c The comboBox of which to create an {@link ExComboBoxUI} for (as a ComponentUI)
     */
    // @formatter:on
    public static ComponentUI createUI(final JComponent c) {
        return new FlatExComboBoxUI();
    }

    // @formatter:off
    /**
     * {@inheritDoc}
     * 
     * In addition to the base class behaviour, this implementation adds a propertyChangeListener.
     */
    // @formatter:on
    @Override
    public void installUI(final JComponent c) {
        // Must be set before super.installUI, which calls createPopup, createArrowButton,
        // createRenderer and createEditor; all of these read exComboBox.
        exComboBox = ExComboBoxUtils.addListener(c, this);
        super.installUI(c);
    }

    // @formatter:off
    /**
     * {@inheritDoc}
     * 
     * In addition to the base behaviour, this implementation removes the previously added propertyChangeListener.
     */
    // @formatter:on
    @Override
    public void uninstallUI(final JComponent c) {
        // The listener is removed before the base class uninstalls.
        ExComboBoxUtils.removeListener(exComboBox, this);
        super.uninstallUI(c);
    }

    // @formatter:off
    /**
     * {@inheritDoc}
     * 
     * When the "buttonVisible" property changes, the visibility of the arrow button will be changed.
     */
    // @formatter:on
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        ExComboBoxUtils.updateButtonVisibility(evt, arrowButton, exComboBox);
    }

    // @formatter:off
    /**
     * Creates the arrow button and remembers it for later visibility updates.
     */
    // @formatter:on
    @Override
    protected JButton createArrowButton() {
        // The returned button may be the ExComboBox's own button component rather than FlatLaf's.
        return arrowButton = ExComboBoxUtils.createArrowButton(exComboBox, comboBox, super.createArrowButton());
    }

    // when ExComboBox, the down arrow key means showing the popup
    @Override
    protected void selectNextPossibleValue() {
        // Falls back to selecting the next value when the popup was not shown.
        if (!ExComboBoxUtils.showPopupIfNeeded(exComboBox)) {
            super.selectNextPossibleValue();
        }
    }

    // @formatter:off
    /**
     * Creates the popup portion of the combo box.
     *
     * @return the popup associated with combo box
     */
    // @formatter:on
    @Override
    protected ComboPopup createPopup() {
        return ExComboBoxUtils.wrapPopup(exComboBox);
    }

    // @formatter:off
    /**
     * Constructs a {@link ListCellRenderer ListCellRenderer}
     * implementation for the given combo box.
     *
     * @return a {@link ListCellRenderer} built around the cell
     *		       renderer returned by the superclass.
     */
    // @formatter:on
    @Override
    protected ListCellRenderer<Object> createRenderer() {
        return ExComboBoxUtils.wrapRenderer(super.createRenderer(), exComboBox);
    }

    // @formatter:off
    /**
     * Constructs an editor built around the editor returned by the superclass.
     */
    // @formatter:on
    @Override
    protected ComboBoxEditor createEditor() {
        return ExComboBoxUtils.wrapEditor(super.createEditor(), exComboBox);
    }

    // @formatter:off
    /**
     * Returns the popup panel of the combo box popup.
     *
     * @return the PopupPanel used by this ExComboBoxUI.
     */
    // @formatter:on
    public PopupPanel getPopupPanel() {
        // Only valid when the popup is an ExComboBoxPopup.
        return ((ExComboBoxPopup)popup).getPopupPanel();
    }

    // @formatter:off
    /**
     * Sets the editor for the UI.
     */
    // @formatter:on
    @Override
    protected void configureEditor() {
        super.configureEditor();
        // drop the focus listeners that BasicComboBoxUI added to the editor
        ExComboBoxUtils.removeBasicComboBoxFocusListeners((Component)editor);
    }

    // @formatter:off
    /**
     * Wraps the default focus listener in an {@link ExComboBoxFocusListener}.
     */
    // @formatter:on
    @Override
    protected FocusListener createFocusListener() {
        // The default listener is wrapped, not replaced.
        return new ExComboBoxFocusListener(exComboBox, super.createFocusListener());
    }

    @Override
    public Dimension getMinimumSize(final JComponent c) {
        // Inside a JTable the minimum height is forced to 15.
        return ExComboBoxUtils.adjustHeight(super.getMinimumSize(c), c);
    }

    // //////////////////////////////////////////////////
    // Insets

    @Override
    protected Insets getInsets() {
        // Inside a JTable there are no insets.
        return ExComboBoxUtils.adjustInsets(super.getInsets(), comboBox);
    }
}
