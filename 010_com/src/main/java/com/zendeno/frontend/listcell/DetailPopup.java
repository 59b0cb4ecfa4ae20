/*
 * A popup bound to a TableView that holds one item; hiding it clears that item's selected flag,
 * and showing or hiding it selects the item's row in the list view.
 */
package com.zendeno.frontend.listcell;

import com.zendeno.core.model.SelectableItem;
import com.zendeno.frontend.export.PopupWindow;

import javax.swing.ListModel;

public abstract class DetailPopup<R extends SelectableItem> extends PopupWindow {
  private TableView<?, ?, R, ?> owner;
  private R selection;

  public DetailPopup(TableView<?, ?, R, ?> owner) {
    this.owner = owner;
  }

  protected TableView<?, ?, R, ?> getOwner() {
    return owner;
  }

  public R getSelection() {
    return selection;
  }

  public void setSelection(R selection) {
    this.selection = selection;
  }

  /**
   * Hiding needs a non-null selection set beforehand. The first list row holding the same object,
   * compared by identity, is then selected; if none matches, the selection is left alone.
   */
  @Override
  public void setVisible(boolean b) {
    if(b) {
      showPopup();
    } else {
      selection.setSelected(false);
      owner.notifyUpdate();
    }
    super.setVisible(b);
    
    CellListView<?, ?> listView = (CellListView<?, ?>)owner.getListView();
    ListModel<?> model = listView.getListModel();
    for (int i = 0; i < model.getSize(); i++) {
      if(model.getElementAt(i) == selection) {
        listView.selectIndex(i);
        break;
      }
    }
  }
}
