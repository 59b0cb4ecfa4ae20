/*
 * A key listener on a combo box's editor component that deletes the highlighted popup entry when
 * Delete is pressed while the popup is open. The bindDeleteKey overloads attach one of two private
 * subclasses, one for JComboBox and one for ListComboBox, each supplying the popup state, the
 * popup's list and the model. keyPressed removes the entry, keeps a valid selection, consumes the
 * key and reports the index to the optional ItemDeleteListener.
 */
package com.welneria.framework.gui;

import com.jidesoft.combobox.ListComboBox;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.MutableComboBoxModel;
import javax.swing.plaf.basic.ComboPopup;

public abstract class TreeCellRendererBase extends KeyAdapter
{
  private ItemDeleteListener listener;

  public static void bindDeleteKey(JComboBox comboBox, ItemDeleteListener listener)
  {
    comboBox.getEditor().getEditorComponent().addKeyListener(new ComboBoxDeleteKeyAdapter(comboBox, listener));
  }

  public static void bindDeleteKey(ListComboBox comboBox, ItemDeleteListener listener)
  {
    comboBox.getEditor().getEditorComponent().addKeyListener(new ListComboDeleteKeyAdapter(comboBox, listener));
  }

  protected TreeCellRendererBase(ItemDeleteListener listener)
  {
    super();
    this.listener = listener;
  }
  protected abstract boolean isPopupShown();
  protected abstract JList getList2();
  protected abstract javax.swing.MutableComboBoxModel getModel();

  public interface ItemDeleteListener
  {
    void itemDeleted(int index);
  }

  private static class ComboBoxDeleteKeyAdapter extends TreeCellRendererBase
  {
    private JComboBox comboBox;

    private ComboBoxDeleteKeyAdapter(JComboBox comboBox, ItemDeleteListener listener)
    {
      super(listener);
      this.comboBox = comboBox;
    }

    @Override
    protected boolean isPopupShown()
    {
      return comboBox.isPopupVisible();
    }

    @Override
    protected JList getList2()
    {
      // Called only while the popup is visible, when the last element of the menu selection path
      // is expected to be this combo's popup.
      MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
      ComboPopup comboPopup = (ComboPopup) path[path.length - 1];
      JList list = comboPopup.getList();
      return list;
    }

    @Override
    protected MutableComboBoxModel getModel()
    {
      // The combo's model must implement MutableComboBoxModel or this cast fails.
      return (MutableComboBoxModel) comboBox.getModel();
    }
  }

  private static class ListComboDeleteKeyAdapter extends TreeCellRendererBase
  {
    private ListComboBox listComboBox;

    public ListComboDeleteKeyAdapter(ListComboBox listBox, ItemDeleteListener listener)
    {
      super(listener);
      listComboBox = listBox;
    }

    @Override
    protected MutableComboBoxModel getModel()
    {
      return (MutableComboBoxModel) listComboBox.getModel();
    }

    @Override
    protected JList getList2()
    {
      return listComboBox.getList();
    }

    @Override
    protected boolean isPopupShown()
    {
      return listComboBox.isPopupVisible();
    }
  }

  @Override
  public void keyPressed(KeyEvent e)
  {
    if (isPopupShown())
    {
      if (e.getKeyCode() == KeyEvent.VK_DELETE)
      {
        JList l = getList2();
        int selected = l.getSelectedIndex();
        if (selected >= 0)
        {
          MutableComboBoxModel model = getModel();
          model.removeElementAt(selected);
          // After the last entry is removed the index steps back. With three items and index 2
          // selected, the list shrinks to two and index 1 is selected, and the listener receives
          // this adjusted index, not the removed one.
          if (l.getModel().getSize() == selected && selected > 0) selected--;
          l.setSelectedIndex(selected);
          e.consume();
          if (listener != null) listener.itemDeleted(selected);
        }
      }
    }
  }

}
