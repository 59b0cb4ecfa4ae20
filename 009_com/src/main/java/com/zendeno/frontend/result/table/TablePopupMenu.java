/*
 * Builds the context menu for a BaseTablePanel view. The sort, view and optional entries go in at
 * high priority, and in full mode a trailing entry and the session entry follow, set off by
 * separators.
 */
package com.zendeno.frontend.result.table;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views.ProbeData;
import com.zendeno.frontend.stacktrace.InitializedMenu;
import com.zendeno.frontend.stacktrace.SortMenu;

public abstract class TablePopupMenu extends InitializedMenu
{
   private BaseTablePanel view;
   private boolean summaryOnly;

   protected TablePopupMenu(BaseTablePanel view)
   {
      this(view, false);
   }

   protected TablePopupMenu(BaseTablePanel view, boolean summaryOnly)
   {
      this.view = view;
      this.summaryOnly = summaryOnly;
   }

   protected BaseTablePanel populate()
   {
      return view;
   }

   @Override
   protected void buildMenu(MenuBuilder menu)
   {
      ProbeData session = view.getSession();

      SortMenu sortMenu = new SortMenu(view.getRowModel());

      // The sort submenu is added only when the view's row model supports sorting.
      if (view.getRowModel().supportsSorting())
      {
         menu.add(sortMenu, MenuBuilder.PRIORITY_HIGH);
      }
      menu.add(view.getViewMenuItem(), MenuBuilder.PRIORITY_HIGH);
      if (view.hasOptionalMenuItem())
      {
         menu.add(view.getOptionalMenuItem(), MenuBuilder.PRIORITY_HIGH);
      }

      // A summary-only menu stops after the view and optional entries.
      if (!summaryOnly)
      {
         menu.addSeparator(MenuBuilder.PRIORITY_HIGH);
         menu.add(view.getTrailingMenuItem(), MenuBuilder.PRIORITY_HIGH);
         menu.addSeparator(MenuBuilder.PRIORITY_HIGH);
         menu.add(session.getSessionMenuItem(), MenuBuilder.PRIORITY_BOTTOM);
      }
   }

}
