/*
 * Presents another DefaultComboBoxModel of strings as a combo-box model: element reads and edits
 * are forwarded to the delegate, while the selected item stays in this model's inherited state.
 */
package com.zendeno.frontend.widgets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataListener;

public class StringListModel extends DefaultComboBoxModel {
   private DefaultComboBoxModel<String> delegate;

   public StringListModel(DefaultComboBoxModel<String> delegate) {
      this.delegate = delegate;
   }

   public int getSize() {
      return this.delegate.getSize();
   }

   public String getStringAt(int index) {
      return this.delegate.getElementAt(index);
   }

   /**
    * Listeners are registered on both models so they hear this model's selection events and the
    * delegate's content changes.
    */
   public void addListDataListener(ListDataListener l) {
      super.addListDataListener(l);
      this.delegate.addListDataListener(l);
   }

   public void removeListDataListener(ListDataListener l) {
      super.removeListDataListener(l);
      this.delegate.removeListDataListener(l);
   }

   public int getIndexOf(Object anObject) {
      return this.delegate.getIndexOf(anObject);
   }

   public void addString(String str) {
      this.delegate.addElement(str);
   }

   public void insertString(String str, int index) {
      this.delegate.insertElementAt(str, index);
   }

   public void removeElementAt(int index) {
      this.delegate.removeElementAt(index);
   }

   public void removeElement(Object obj) {
      this.delegate.removeElement(obj);
   }

   public void removeAllElements() {
      this.delegate.removeAllElements();
   }

   /**
    * The Object forms cast their argument, so a non-String value fails with ClassCastException.
    */
   public void insertElementAt(Object obj, int index) {
      this.insertString((String)obj, index);
   }

   public void addElement(Object obj) {
      this.addString((String)obj);
   }

   public Object getElementAt(int index) {
      return this.getStringAt(index);
   }
}
