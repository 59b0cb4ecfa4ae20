/*
 * Base Swing table for one item's nested table inside a BaseTablePanel. Subclasses supply the
 * model through createModel, which runs in the constructor before any subclass field initializers.
 * The constructor installs a header that cannot be reordered or resized, with state decorators and
 * column setup for result models. When the enclosing view's table is a CollapsibleTable, this
 * table reports focus for its item, sends key events to that table's active popup menu, and
 * records its own popup menu there while the menu is shown.
 */
package com.zendeno.frontend.result.table;

import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.components.ExtendedTable;
import com.welneria.framework.gui.header.HeaderRenderer;
import com.welneria.framework.gui.header.StatefulCellDecorator;
import com.welneria.framework.gui.header.StatefulTableModel;
import com.jidesoft.grid.CellStyleTableHeader;
import com.zendeno.frontend.stacktrace.InitializedMenu;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableModel;

public abstract class CustomTable<T> extends ExtendedTable
{
   /**
    * The row item this table belongs to; it is used to find the item's row in the enclosing view
    * and to ask whether that row is focused.
    */
   private final T item;
   private final BaseTablePanel<?, T, ?> dataView;
   private InitializedMenu popupMenu;

   public CustomTable(T item, BaseTablePanel<?, T, ?> dataView)
   {
      this.item = item;
      this.dataView = dataView;

      TableModel model = createModel();
      setRowHeight(UiConstants.ROW_HEIGHT);

      CellStyleTableHeader stableHeader = new CellStyleTableHeader(this);
      // Stateful models get a header decorator bound to their state.
      if (model instanceof StatefulTableModel sa)
      {
         StatefulCellDecorator d = new StatefulCellDecorator(sa);
         stableHeader.addCellDecorator(d);
      }
      stableHeader.setDefaultRenderer(new HeaderRenderer(this));
      stableHeader.setReorderingAllowed(false);
      stableHeader.setResizingAllowed(false);
      setTableHeader(stableHeader);
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      setModel(model);
      // setupColumns runs after setModel, so it works on the table as already set up with this
      // model.
      if (model instanceof ResultTableModel rm)
      {
         rm.setupColumns(this);
         stableHeader.addMouseListener(createHeaderClickListener(rm));
      }

      addFocusListener(new java.awt.event.FocusAdapter()
      {
         @Override
         public void focusGained(java.awt.event.FocusEvent e)
         {
            // When the table gains focus and has rows but no selection, the first row is selected
            // so that keyboard navigation has a starting point.
            if (getSelectedRow() == -1 && getRowCount() > 0)
            {
               getSelectionModel().setSelectionInterval(0, 0);
            }
         }
      });
   }

   protected abstract TableModel createModel();

   protected T getItem()
   {
      return item;
   }

   protected BaseTablePanel<?, T, ?> getDataView()
   {
      return dataView;
   }

   @Override
   public boolean hasFocus()
   {
      // Reports focus when the enclosing collapsible table marks this item as focused, even if
      // this component does not hold keyboard focus.
      CollapsibleTable<T> ct = findInteractiveTable();

      if (ct != null)
      {
         if (ct.isFocusedItem(item))
         {
            return true;
         }
      }

      return super.hasFocus();
   }

   private CollapsibleTable<T> findInteractiveTable()
   {
      // Returns null when there is no data view or its table is not a CollapsibleTable, and
      // callers then keep the default behaviour.
      if (dataView != null)
      {
         JTable dt = dataView.asTable();
         if (dt instanceof CollapsibleTable)
         {
            final CollapsibleTable<T> ct = (CollapsibleTable<T>)dt;
            return ct;
         }
      }
      return null;
   }

   @Override
   protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
   {
      // Only the Tab press is consumed; other Tab events and all other keys go through the normal
      // key bindings.
      if (e.getKeyCode() == KeyEvent.VK_TAB)
      {
         if (e.getID() == KeyEvent.KEY_PRESSED)
         {
            // The modifiers must equal Shift exactly, so Tab with Ctrl, or with Ctrl and Shift,
            // moves focus forward like a plain Tab.
            if (e.getModifiersEx() != KeyEvent.SHIFT_DOWN_MASK)
            {
               transferFocus();
            }
            else
            {
               // Shift+Tab returns focus to the enclosing table with this item's row selected
               int row = dataView.getRowModel().indexOf(item);

               JTable table = dataView.asTable();
               table.getSelectionModel().setSelectionInterval(row, row);

               table.requestFocusInWindow();
            }
            return true;
         }
      }
      return super.processKeyBinding(ks, e, condition, pressed);
   }

   private MouseListener createHeaderClickListener(final ResultTableModel<?> model)
   {
      return new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent e)
         {
            // Converts the clicked view column to its model index, passes that index and true to
            // isOptionSelected, and repaints the header; clicks outside any column (index -1) are
            // ignored.
            int col = getTableHeader().columnAtPoint(e.getPoint());

            if (col > -1)
            {
               col = convertColumnIndexToModel(col);

               model.isOptionSelected(col, true);
               getTableHeader().repaint();
            }
         }

      };
   }

   @Override
   protected void processKeyEvent(KeyEvent e)
   {
      CollapsibleTable<T> ct = findInteractiveTable();

      if (ct != null)
      {
         // While the enclosing collapsible table has an active popup menu, key events go to that
         // menu instead of to this table.
         javax.swing.JPopupMenu popupMenu = ct.getActivePopupMenu();
         if (popupMenu != null)
         {
            popupMenu.dispatchEvent(e);
            return;
         }
      }

      super.processKeyEvent(e);
   }

   protected void installPopupMenu(final PopupMenuFactory factory)
   {
      addMouseListener(new java.awt.event.MouseAdapter()
      {
         @Override
         public void mousePressed(java.awt.event.MouseEvent e)
         {
            // The trigger is checked on press, release and click because platforms differ in which
            // mouse event is the popup trigger.
            maybeShowPopup(e);
         }

         @Override
         public void mouseReleased(java.awt.event.MouseEvent e)
         {
            maybeShowPopup(e);
         }

         @Override
         public void mouseClicked(java.awt.event.MouseEvent e)
         {
            maybeShowPopup(e);
         }

         private void maybeShowPopup(final java.awt.event.MouseEvent e)
         {
            if (!e.isPopupTrigger())
            {
               return;
            }

            int x = e.getX();
            int y = e.getY();

            if (isShowing())
            {
               // Select the row under the cursor before the menu opens
               int rowIndex = rowAtPoint(new Point(x, y));
               // Clicking outside any row leaves the current selection as it was.
               if (rowIndex > -1)
               {
                  clearSelection();
                  getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
               }

               boolean newPopup;
               // The factory builds the menu once and it is reused; the listener is attached only
               // on that first build, so it is never registered twice.
               if (popupMenu == null)
               {
                  popupMenu = factory.create();
                  newPopup = true;
               }
               else
               {
                  newPopup = false;
               }

               if (newPopup)
               {
                  // Records the menu as active on the collapsible table while it is visible and
                  // clears it when the menu is hidden or cancelled; processKeyEvent reads this to
                  // route keys.
                  popupMenu.addPopupMenuListener(new PopupMenuListener()
                  {
                     @Override
                     public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                     {
                        applyMenu(popupMenu);
                     }

                     @Override
                     public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                     {
                        applyMenu(null);
                     }

                     @Override
                     public void popupMenuCanceled(PopupMenuEvent e)
                     {
                        applyMenu(null);
                     }

                     private void applyMenu(InitializedMenu menu)
                     {
                        CollapsibleTable<T> ct = findInteractiveTable();
                        if (ct != null)
                        {
                           ct.setActivePopupMenu(menu);
                        }
                     }

                  });
               }
               popupMenu.show(CustomTable.this, x, y);
            }
         }
      });
   }

   /**
    * Supplies the popup menu lazily; installPopupMenu calls create at most once per table, because
    * the built menu is cached.
    */
   @FunctionalInterface
   public static interface PopupMenuFactory
   {
      InitializedMenu create();
   }

}
