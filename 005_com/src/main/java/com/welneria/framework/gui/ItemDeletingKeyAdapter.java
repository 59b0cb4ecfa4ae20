package com.welneria.framework.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.MutableComboBoxModel;
import javax.swing.plaf.basic.ComboPopup;

/**
 * An adapter that listens for the delete key ({@link KeyEvent#VK_DELETE}) on the popup list of strings for
 * an editable combo box ({@link JComboBox}).
 * <p>
 * 
 * Install with {@link #install(JComboBox, ItemDeleteListener)}, to track deletions onto a listener.
 *
 */
public abstract class ItemDeletingKeyAdapter extends KeyAdapter
{
  /**
   * Delegate that listens for deletions on the combo box model popup list.
   *
   */
  public interface ItemDeleteListener
  {
    /**
     * Called when an item has been removed at a given index.
     */
    void itemDeleted(int index);
  }

  /**
   * A concrete implementation of {@link ItemDeletingKeyAdapter} that uses JDK implementation details
   * for accessing the popup list and {@link MutableComboBoxModel}.
   *
   */
  private static class PopupKeyDeleter extends ItemDeletingKeyAdapter
  {
    /**
     * Raw type because the adapter works with combo boxes of any element type.
     */
    private JComboBox comboBox;
    
    private PopupKeyDeleter(JComboBox box, ItemDeleteListener listener)
    {
      super(listener);
      comboBox = box;
    }

    @Override
    protected boolean isPopupVisible()
    {
      // Key events are acted on only while this combo box's popup is open.
      return comboBox.isPopupVisible();
    }

    @Override
    protected JList getPopupList()
    {
      // Get the current menu selection's selected path
      MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
      
      // Get the bottom-most element, the combo popup, and return its list
      return ((ComboPopup)path[path.length - 1]).getList();
    }

    @Override
    protected MutableComboBoxModel getItemModel()
    {
      // The cast requires the combo box model to be mutable.
      return (MutableComboBoxModel)comboBox.getModel();
    }
  }

  /**
   * Install a delete key adapter onto a listener for item deletions on an editable combo box.
   */
  public static void install(final JComboBox box, ItemDeleteListener listener)
  {
    // The listener is attached to the editor component, which receives keys in an editable combo
    // box while the popup is open.
    box.getEditor().getEditorComponent().addKeyListener(new PopupKeyDeleter(box, listener));
  }
  
  private ItemDeleteListener deleteListener;
  
  protected ItemDeletingKeyAdapter(ItemDeleteListener listener)
  {
    deleteListener = listener;
  }
  
  /* (non-Javadoc)
   * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
   */
  @Override
  public void keyPressed(KeyEvent e)
  {
    if (isPopupVisible())
    {
      if (e.getKeyCode() == KeyEvent.VK_DELETE)
      {
        // Get the popup list
        JList list = getPopupList();
        
        // Get the selected index in the list
        int index = list.getSelectedIndex();
        
        // Remove the item from the model
        if (index >= 0)
        {
          // Deletes from the model at the index highlighted in the popup list, which must match
          // the model's order.
          getItemModel().removeElementAt(index);
          
          // The index of the list's selected item will remain the same unless the last
          //  item was removed, in which case the selected index needs to be one less
          if (list.getModel().getSize() == index && index > 0)
          {
            index--;
          }
          
          // Put the new index back into the list, which selects it and re-highlights
          list.setSelectedIndex(index);
          
          // Consume this event
          e.consume();
          
          // Notify the listener
          if (deleteListener != null)
          {
            // The listener receives the index highlighted after the deletion, which can be one
            // lower than the removed item.
            deleteListener.itemDeleted(index);
          }
        }
      }
    }
  }
  
  /**
   * @return {@code true} if the popup list is visible.
   */
  protected abstract boolean isPopupVisible();
  
  /**
   * @return The popup list {@link JList}.
   */
  protected abstract JList getPopupList();
  
  /**
   * @return The item {@link MutableComboBoxModel}.
   */
  protected abstract MutableComboBoxModel getItemModel();
}
