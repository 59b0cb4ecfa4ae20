/*
 * Adapts DeleteKeyHandler to a plain JComboBox. It supplies the combo's mutable model and the list
 * shown in its open popup, and it allows deletion only while that popup is visible. The
 * RemovalListener is handed on to the superclass.
 */
package com.welneria.framework.gui;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.MutableComboBoxModel;
import javax.swing.plaf.basic.ComboPopup;

class ComboBoxKeyListener extends DeleteKeyHandler
{
    private JComboBox comboBox;
    
    ComboBoxKeyListener(JComboBox comboBox, RemovalListener listener)
    {
        super(listener);
        this.comboBox = comboBox;
    }
    
    protected boolean isDeleteEnabled()
    {
        return comboBox.isPopupVisible();
    }
    
    protected JList getList()
    {
        //the popup's list is taken from the last element of the current menu selection path
        MenuSelectionManager manager = MenuSelectionManager.defaultManager();
        MenuElement[] path = manager.getSelectedPath();
        // This assumes the popup is open and is the deepest selected menu element. An empty path
        // would index -1, and a non-popup element at the end would fail the cast.
        ComboPopup popup = (ComboPopup)path[path.length - 1];
        return popup.getList();
    }
    
    protected MutableComboBoxModel getModel()
    {
        return (MutableComboBoxModel)comboBox.getModel();
    }
}
