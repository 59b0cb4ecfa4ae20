/*
 * Combo box model that takes its items from a delegate but keeps the selection in a separate
 * DefaultComboBoxModel, so selecting here never changes the delegate's selection. Item queries and
 * edits go straight to the delegate.
 */
package com.welneria.framework.gui;

import javax.swing.DefaultComboBoxModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataListener;

public class ListModelAdapter implements MutableComboBoxModel
{
    private MutableComboBoxModel delegate;
    
    private DefaultComboBoxModel selectionModel;
    
    public ListModelAdapter(MutableComboBoxModel delegate)
    {
        this.delegate = delegate;
        selectionModel = new DefaultComboBoxModel();
    }
    
    public void setSelectedItem(Object anObject)
    {
        // The selection model holds no items, so any object can be selected here, even one the
        // delegate does not contain.
        selectionModel.setSelectedItem(anObject);
    }
    
    public Object getSelectedItem()
    {
        return selectionModel.getSelectedItem();
    }
    
    public int getSize()
    {
        return delegate.getSize();
    }
    
    public Object getElementAt(int index)
    {
        return delegate.getElementAt(index);
    }
    
    public void addListDataListener(ListDataListener l)
    {
        delegate.addListDataListener(l);
        // Each listener is registered on both models, so it hears item changes from the delegate
        // and selection changes from the private model.
        selectionModel.addListDataListener(l);
    }
    
    public void removeListDataListener(ListDataListener l)
    {
        delegate.removeListDataListener(l);
        selectionModel.removeListDataListener(l);
    }

    public void addElement(Object anObject)
    {
        delegate.addElement(anObject);
    }

    public void removeElement(Object anObject)
    {
        delegate.removeElement(anObject);
    }
    
    public void insertElementAt(Object anObject, int index)
    {
        delegate.insertElementAt(anObject, index);
    }

    public void removeElementAt(int index)
    {
        delegate.removeElementAt(index);
    }
}
