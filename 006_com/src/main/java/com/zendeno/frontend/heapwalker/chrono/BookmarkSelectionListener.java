/*
 * Enables the range dialog's select button only while more than one bookmark row is selected.
 */
package com.zendeno.frontend.heapwalker.chrono;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class BookmarkSelectionListener implements ListSelectionListener
{
  final JTable table;
  final BookmarkTable owner;

  BookmarkSelectionListener(BookmarkTable owner, JTable table)
  {
    this.owner = owner;
    this.table = table;
  }

  @Override
  public void valueChanged(ListSelectionEvent e)
  {
    // Two or more selected rows are needed, so a single bookmark cannot form a range.
    owner.dialog.setSelectEnabled(table.getSelectedRows().length > 1);
  }
}
