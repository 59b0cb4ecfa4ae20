package com.welneria.framework.gui;

import javax.swing.DefaultComboBoxModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataListener;

/**
 * A wrapper for a {@link MutableComboBoxModel} that forwards elements, adds and removes
 * to the wrapped combo box model, but keeps its own selection.
 *
 */
public class ForwardingComboBoxModel<E> implements MutableComboBoxModel<E>
{
  private MutableComboBoxModel<E> wrapped;
  /**
   * Used only to hold the selected item and notify listeners when it changes; its own list stays
   * empty.
   */
  private DefaultComboBoxModel<E> selection;
  
  public ForwardingComboBoxModel(MutableComboBoxModel<E> wrapped)
  {
    this.wrapped = wrapped;
    // Each forwarding model gets its own selection, so combo boxes sharing a wrapped model can
    // select different items.
    this.selection = new DefaultComboBoxModel<E>();
  }

  /* (non-Javadoc)
   * @see javax.swing.MutableComboBoxModel#setSelectedItem(java.lang.Object)
   */
  @Override
  public void setSelectedItem(Object value)
  {
    // Manage the selected item separately from the wrapped model
    selection.setSelectedItem(value);
  }

  /* (non-Javadoc)
   * @see javax.swing.MutableComboBoxModel#getSelectedItem()
   */
  @Override
  public Object getSelectedItem()
  {
    return selection.getSelectedItem();
  }

  /* (non-Javadoc)
   * @see javax.swing.ListModel#getSize()
   */
  @Override
  public int getSize()
  {
    return wrapped.getSize();
  }

  /* (non-Javadoc)
   * @see javax.swing.ListModel#getElementAt(int)
   */
  @Override
  public E getElementAt(int index)
  {
    return wrapped.getElementAt(index);
  }

  /* (non-Javadoc)
   * @see javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
   */
  @Override
  public void addListDataListener(ListDataListener l)
  {
    // Listeners get item events from the wrapped model and selection events from the private one.
    wrapped.addListDataListener(l);
    
    // Add list data listeners to the selection model too, so selection changes are tracked
    selection.addListDataListener(l);
  }

  /* (non-Javadoc)
   * @see javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener)
   */
  @Override
  public void removeListDataListener(ListDataListener l)
  {
    wrapped.removeListDataListener(l);
    // Removed from both models to mirror registration.
    selection.removeListDataListener(l);
  }

  /* (non-Javadoc)
   * @see javax.swing.MutableComboBoxModel#addElement(java.lang.Object)
   */
  @Override
  public void addElement(E anObject)
  {
    // Adds reach the shared wrapped model, so every combo box using it sees them.
    wrapped.addElement(anObject);
  }

  /* (non-Javadoc)
   * @see javax.swing.MutableComboBoxModel#removeElement(java.lang.Object)
   */
  @Override
  public void removeElement(Object anObject)
  {
    wrapped.removeElement(anObject);
  }

  /* (non-Javadoc)
   * @see javax.swing.MutableComboBoxModel#insertElementAt(java.lang.Object, int)
   */
  @Override
  public void insertElementAt(E anObject, int index)
  {
    wrapped.insertElementAt(anObject, index);
  }

  /* (non-Javadoc)
   * @see javax.swing.MutableComboBoxModel#removeElementAt(int)
   */
  @Override
  public void removeElementAt(int index)
  {
    wrapped.removeElementAt(index);
  }
}
