/*
 * Adapts DeleteKeyHandler to a JIDE ListComboBox. It supplies the combo's mutable model and its
 * list, and allows deletion only while the popup is visible.
 */
package com.welneria.framework.gui;

import com.jidesoft.combobox.ListComboBox;

import javax.swing.JList;
import javax.swing.MutableComboBoxModel;

class ListComboBoxKeyListener extends DeleteKeyHandler
{
    private ListComboBox listComboBox;
    
    public ListComboBoxKeyListener(final ListComboBox listComboBox, RemovalListener listener)
    {
        super(listener);
        this.listComboBox = listComboBox; 
    }
    
    protected MutableComboBoxModel getModel()
    {
        // The combo's model must be a MutableComboBoxModel, or this cast fails.
        return (MutableComboBoxModel)listComboBox.getModel();
    }
    
    protected JList getList()
    {
        return listComboBox.getList();
    }
    
    protected boolean isDeleteEnabled()
    {
        return listComboBox.isPopupVisible();
    }
}
