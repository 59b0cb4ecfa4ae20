/*
 * SearchableDialog backed by a JList over a DefaultListModel, optionally fronted by a JIDE quick
 * filter field whose display model the list then shows. Items are copied into the underlying
 * DefaultListModel, while selection queries go straight to the JList.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.quicksearch.ItemList;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.list.QuickListFilterField;

import java.awt.Window;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class ListDialog<E> extends SearchableDialog<E>
{
  // List
  private JList<E> list;
  /**
   * Neither field has an initializer: overrides such as createButtons may run inside the
   * superclass constructor, and an initializer would then overwrite what they assigned.
   */
  private QuickListFilterField filterField;
  
  public ListDialog(Window owner, List<E> items, String windowTitle, String labelText, int w, int h)
  {
    super(owner, items, windowTitle, labelText, w, h);
  }

  @Override
  protected JComponent getSelectableComponent()
  {
    return list;
  }

  @Override
  protected QuickFilterField getFilterField()
  {
    return filterField;
  }

  @Override
  protected ListSelectionModel getSelectionModel()
  {
    return list.getSelectionModel();
  }

  @Override
  public E getSelectedItem()
  {
    return list.getSelectedValue();
  }

  @Override
  public List<E> getSelectedItems()
  {
    return list.getSelectedValuesList();
  }

  @Override
  public void setItems(List<E> items)
  {
    super.setItems(items);
    DefaultListModel<E> lm = getListModel();
    lm.removeAllElements();
    for (E elem : items)
      lm.addElement(elem);
    // Trigger list refresh.
    if (hasFilter())
      filterField.getDisplayListModel().refresh();
  }
  
  protected JList<E> getList()
  {
    return list;
  }
  
  protected DefaultListModel<E> getListModel()
  {
    if (filterField == null)
      return (DefaultListModel<E>) list.getModel();
    else
      return (DefaultListModel<E>) filterField.getListModel();
  }

  @Override
  protected void createButtons()
  {
    // Built before super.createButtons, which wraps getSelectableComponent in a scroll pane and
    // then calls setItems, and both of those need the list.
    list = new ItemList<E>(new DefaultListModel<E>());
    list.setSelectionMode(getSelectionMode());
    if (hasFilter())
    {
      filterField = SwingUtils.createQuickFilterField(new FilterableListModel(list), list);
      list.setModel(filterField.getDisplayListModel());
    }
    super.createButtons();
  }
  
  @Override
  protected boolean hasSelection()
  {
    return (list.getSelectedIndex() > -1);
  }

  @Override
  protected String getSearchLabelText()
  {
    return Messages.getString("list.start.search.label");
  }

  
}
