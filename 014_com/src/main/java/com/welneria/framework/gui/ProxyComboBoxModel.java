/*
 * Shares the elements of a wrapped mutable combo model but holds the selection in a private
 * DefaultComboBoxModel, so several combo boxes over one model each keep their own selected item.
 * Reads and edits go to the wrapped model, and selection calls go to the private one.
 */
package com.welneria.framework.gui;

import javax.swing.DefaultComboBoxModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataListener;

public class ProxyComboBoxModel<E> implements MutableComboBoxModel<E>
{
  private MutableComboBoxModel<E> model;
  private DefaultComboBoxModel<E> selectionModel;

  public ProxyComboBoxModel(MutableComboBoxModel<E> aModel)
  {
    model = aModel;
    selectionModel = new DefaultComboBoxModel();
  }
  public void setSelectedItem(Object anItem)
  {
    selectionModel.setSelectedItem(anItem);
  }
  public Object getSelectedItem()
  {
    return selectionModel.getSelectedItem();
  }
  public int getSize()
  {
    return model.getSize();
  }
  public E getElementAt(int index)
  {
    return model.getElementAt(index);
  }
  public void addListDataListener(ListDataListener l)
  {
    // Listeners go on both models, so a view hears element changes from the shared model and
    // selection changes from its own.
    model.addListDataListener(l);
    selectionModel.addListDataListener(l);
  }
  public void removeListDataListener(ListDataListener l)
  {
    model.removeListDataListener(l);
    selectionModel.removeListDataListener(l);
  }

  public void addElement(E anObject)
  {
    model.addElement(anObject);
  }

  public void removeElement(Object anObject)
  {
    model.removeElement(anObject);
  }

  public void insertElementAt(E anObject, int index)
  {
    model.insertElementAt(anObject, index);
  }

  public void removeElementAt(int index)
  {
    model.removeElementAt(index);
  }
}
