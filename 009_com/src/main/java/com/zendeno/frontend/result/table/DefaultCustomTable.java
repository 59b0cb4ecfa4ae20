/*
 * Adapts a CustomTable to ResultView: the session comes from the enclosing data view, the table it
 * returns is itself, and data changes need no action.
 */
package com.zendeno.frontend.result.table;

import com.zendeno.frontend.views.ProbeData;

import javax.swing.JTable;

public abstract class DefaultCustomTable<T> extends CustomTable<T> implements ResultView
{

   public DefaultCustomTable(T item, BaseTablePanel<?, T, ?> dataView)
   {
      super(item, dataView);
   }

   @Override
   public ProbeData getSession()
   {
      return getDataView().getSession();
   }

   @Override
   public JTable asTable()
   {
      return this;
   }

   @Override
   public void onDataChanged()
   {
   }

}
