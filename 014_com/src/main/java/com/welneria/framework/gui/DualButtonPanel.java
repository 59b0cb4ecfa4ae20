/*
 * Supplies two identically built, margin-free buttons to a table cell editor and renderer base.
 * One button is returned for rendering and the other for editing, so the painted cell and the live
 * editor look the same. Only the editing button gets the action listener, so clicks take effect
 * only while the cell is being edited. Size changes and look-and-feel refreshes are applied to
 * both buttons together.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class DualButtonPanel extends TableCellEditorRenderer {
    private static final Insets emptyMargin = new Insets(0, 0, 0, 0);
    private JButton mirrorButton;
    private JButton primaryButton;

    public DualButtonPanel(String buttonText, ActionListener componentDefinition) {
        this.mirrorButton = createTextButton(buttonText);
        this.primaryButton = createTextButton(buttonText);
        attachListener(componentDefinition);
    }

    public DualButtonPanel(Icon decodedImageIcon, ActionListener componentDefinition) {
        this.mirrorButton = createIconButton(decodedImageIcon);
        this.primaryButton = createIconButton(decodedImageIcon);
        attachListener(componentDefinition);
    }

    // Falls back to this panel as listener when none is given and it implements ActionListener
    private void attachListener(ActionListener listener) {
        // A subclass that implements ActionListener may pass null and is then registered itself on
        // the editing button. Otherwise the given listener is added as it is.
        if (listener == null && this instanceof ActionListener) {
            this.primaryButton.addActionListener((ActionListener)this);
        } else {
            this.primaryButton.addActionListener(listener);
        }
    }

    private JButton createTextButton(String buttonText) {
        return styleButton(new JButton(buttonText));
    }

    private JButton createIconButton(Icon iconImage) {
        return styleButton(new JButton(iconImage));
    }

    private JButton styleButton(JButton button) {
        // Zero margins and no focus painting let the button fill a table cell without extra
        // padding or a focus indicator.
        button.setMargin(emptyMargin);
        button.setFocusPainted(false);
        return button;
    }

    public JButton getPrimaryButton() {
        return this.primaryButton;
    }

    public void setButtonSize(Dimension size) {
        this.mirrorButton.setPreferredSize(size);
        this.primaryButton.setPreferredSize(size);
    }

    /**
     * updateUI re-applies the current look-and-feel delegate to both buttons.
     */
    @Override
    public void reset() {
        this.mirrorButton.updateUI();
        this.primaryButton.updateUI();
    }

    /**
     * The same button instance is returned for every cell, whatever the value or selection.
     */
    @Override
    protected Component createEditorComponent(Object value, boolean selected) {
        return this.primaryButton;
    }

    @Override
    protected Component createRendererComponent(Object value, boolean selected, boolean hasFocus) {
        return this.mirrorButton;
    }
}
