/*
 * Combo box model that keeps its own selection in a private empty DefaultComboBoxModel while
 * forwarding the list contents and every add or remove to another model. Several proxies over one
 * shared base can each hold a different selected item, and removing an element from the base
 * leaves this selection unchanged.
 */
package com.sylanex.widgets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataListener;

/**
 * Delegates standard model bean operations to another MutableComboBoxModel
 * while keeping selection-specific operations within this delegate class.
 */
public class ProxyComboBoxModel implements MutableComboBoxModel {
    private MutableComboBoxModel delegate;
    private DefaultComboBoxModel selectionModel;

    public ProxyComboBoxModel(MutableComboBoxModel base) {
        this.delegate = base;
        selectionModel = new DefaultComboBoxModel();
    }

    @Override
    public void setSelectedItem(Object anItem) {
        // DefaultComboBoxModel accepts any item here, even one not in any list, and fires a change
        // only when the value differs.
        selectionModel.setSelectedItem(anItem);
    }

    @Override
    public Object getSelectedItem() {
        return selectionModel.getSelectedItem();
    }

    // Delegated.
    @Override
    public int getSize() {
        return delegate.getSize();
    }
    @Override
    public Object getElementAt(int index) {
        return delegate.getElementAt(index);
    }

    @Override
    public void addListDataListener(ListDataListener l) {
        // Listeners go on both models, so element changes arrive from the delegate and selection
        // changes from the selection model.
        delegate.addListDataListener(l);
        selectionModel.addListDataListener(l);
    }
    @Override
    public void removeListDataListener(ListDataListener l) {
        delegate.removeListDataListener(l);
        selectionModel.removeListDataListener(l);
    }

    @Override
    public void addElement(Object obj) {
        delegate.addElement(obj);
    }

    @Override
    public void removeElement(Object obj) {
        delegate.removeElement(obj);
    }

    @Override
    public void insertElementAt(Object obj, int index) {
        delegate.insertElementAt(obj, index);
    }

    @Override
    public void removeElementAt(int index) {
        delegate.removeElementAt(index);
    }
}
