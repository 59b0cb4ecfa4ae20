/*
 * Darcula combo box UI extended to drive JIDE ExComboBox components. installUI records the
 * ExComboBox and listens to its properties. The inherited install then calls the overridden
 * factory methods, which hand the ExComboBox to ExComboBoxSupport to build the arrow button,
 * popup, renderer and editor. The arrow button is kept so it can follow later "buttonVisible"
 * changes. On a plain combo box exComboBox stays null.
 */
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

public class DarculaExComboBoxUI extends DarculaComboBoxUI implements ExComboBoxUI, PropertyChangeListener {

    public static ComponentUI createUI(JComponent c) {
        return new DarculaExComboBoxUI();
    }

    protected ExComboBox exComboBox;

    @Override
    public void installUI(JComponent c) {
        // Must run before super.installUI, which builds the popup, arrow button, editor and
        // renderer through the overridden create methods that read exComboBox.
        exComboBox = ExComboBoxSupport.attachPropertyListener(c, this);
        super.installUI(c);
    }

    @Override
    public void uninstallUI(JComponent c) {
        // Does nothing for a plain combo box, where exComboBox is null.
        ExComboBoxSupport.removePropertyListener(exComboBox, this);
        super.uninstallUI(c);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent e) {
        ExComboBoxSupport.updateButtonVisibility(e, arrowButton, exComboBox);
    }

    /**
     * Set in createArrowButton so propertyChange toggles the button that was actually installed.
     */
    private JButton arrowButton;

    @Override
    protected JButton createArrowButton() {
        arrowButton = ExComboBoxSupport.createArrowButton(exComboBox, comboBox, super.createArrowButton());
        return arrowButton;
    }

    @Override
    protected void selectNextPossibleValue() {
        // When the ExComboBox asks for it, the down key opens the popup instead of moving the
        // selection.
        if (!ExComboBoxSupport.showPopupOnDown(exComboBox)) {
            super.selectNextPossibleValue();
        }
    }

    protected ComboPopup createPopup() {
        ComboPopup popup = ExComboBoxSupport.createPopup(exComboBox);
        return popup;
    }

    @Override
    protected ListCellRenderer createRenderer() {
        ListCellRenderer renderer = super.createRenderer();
        return ExComboBoxSupport.createRenderer(renderer, exComboBox);
    }

    @Override
    protected ComboBoxEditor createEditor() {
        ComboBoxEditor createEditor = super.createEditor();
        return ExComboBoxSupport.createEditor(createEditor, exComboBox);
    }

    public PopupPanel getPopupPanel() {
        return ((ExComboBoxPopup)popup).getPopupPanel();
    }
    
    @Override
    protected void configureEditor() {
        super.configureEditor();
        // drop the focus listeners that BasicComboBoxUI added to the editor
        ExComboBoxSupport.removeBasicFocusListeners(editor);
    }

    @Override
    protected FocusListener createFocusListener() {
        // Wraps the inherited focus listener so ExComboBox focus handling runs together with it.
        return new ExComboBoxFocusListener(exComboBox, super.createFocusListener());
    }
    
    @Override
    public Dimension getMinimumSize(JComponent c) {
        // Inside a table the minimum height is forced to 15 so the box fits a row, and getInsets
        // empties the insets there as well.
        return ExComboBoxSupport.adjustDimension(super.getMinimumSize(c), c);
    }
    
    @Override
    protected Insets getInsets() {
        return ExComboBoxSupport.adjustInsets(super.getInsets(), comboBox);
    }
    
}
