/*
 * Shows a table whose expanded rows each hold a child JTable supplied by a subclass, and keeps the
 * main table's and every live child table's selection models in one ListSelectionModelGroup. The
 * component factory adds a child's selection model to the group when the child is created and
 * removes it when the child is destroyed. applyItems records selected, expanded, anchor and lead
 * rows as items, replaces the model's rows, then finds those items again through indexOfItem and
 * isSameItem to restore selection, expansion and child focus. replaceItems runs it with scrolling
 * suppressed.
 */
package com.zendeno.frontend.d.b.grid;

import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.NoWheelScrollPane;
import com.welneria.framework.gui.table.HierarchicalTableBase;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.grid.CategorizedTable;
import com.jidesoft.grid.HierarchicalPanel;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableCellRenderer;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.ListSelectionModelGroup;
import com.jidesoft.grid.MarginExpandablePanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.zendeno.frontend.d.display.DetailContent;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Hierarchical table whose expanded rows show child tables.
 * <ul>
 * <li>The selection models of the main table and all child tables are grouped,
 * so at most one table has a selection</li>
 * <li>When the items are replaced, selection, expansion and focus of child tables are restored</li>
 * </ul>
 */
public abstract class NestedTable<T> extends
    HierarchicalTableBase
{

  /**
   * Client property key under which each child panel stores its child table; setChildPopupMenu
   * reads it back.
   */
  private static final Object nestedKey = "nestedTable";

  /**
   * Holds the main selection model plus one model per existing child table.
   */
  private final ListSelectionModelGroup selectionGroup;
  private final BaseTablePanel<?, T, ? extends SortableTableModel2<T>> model;
  /**
   * Item whose child table held permanent focus when applyItems captured state; used to refocus
   * the rebuilt child, then cleared by replaceItems on a later event.
   */
  private T focusedItem;
  /**
   * True only while replaceItems runs; makes scrollRowToVisible do nothing.
   */
  private boolean replacingItems;
  /**
   * Set when a drag event is swallowed and kept until a motion event passes through.
   */
  private boolean motionConsumed;
  /**
   * Set by the margin panel's background painting; getSelectionBackground then uses the inactive
   * colour when the table lacks focus and is not editing.
   */
  private boolean inactiveSelection;
  private JPopupMenu popupMenu;

  public NestedTable( BaseTablePanel<?, T, ? extends SortableTableModel2<T>> model )
  {
    this.model = model;
    setSortable( false );
    setHierarchicalColumn( 0 );
    setAutoRefreshOnRowUpdate( true );
    selectionGroup = new ListSelectionModelGroup();
    selectionGroup.add( getSelectionModel() );

    // Asks the table to keep a single row expanded at a time.
    setSingleExpansion( true );

    setComponentFactory( new HierarchicalTableComponentFactory() {

      public Component createChildComponent( HierarchicalTable hierarchicalTable, Object value, int row )
      {
        T item = toItem( value );
        JTable childTable = getChildTable( item );
        // With a child popup menu set, new child tables get overrideFocus false;
        // setChildPopupMenu(null) clears it again.
        if( popupMenu != null )
        {
          childTable.putClientProperty( "overrideFocus", false );
        }
        HierarchicalPanel panel = new HierarchicalPanel( createChildWrapper( childTable, item ) );
        panel.putClientProperty( nestedKey, childTable );
        panel.setBackground( hierarchicalTable.getBackground() );

        ListSelectionModel selectionModel = getChildSelectionModel( panel );
        // Child selection changes also reach the owning panel's selection listener.
        selectionModel.addListSelectionListener( model.getSelectionListener() );
        selectionGroup.add( selectionModel );
        return panel;
      }

      public void destroyChildComponent( HierarchicalTable hierarchicalTable, Component component, int row )
      {
        // Drops the model from the group so destroyed child tables no longer take part in
        // exclusive selection.
        selectionGroup.remove( getChildSelectionModel( component ) );
      }
    } );

    // Removes the lead-only navigation actions from the parent action map, so their key bindings
    // find no action.
    ActionMap main = getActionMap().getParent();
    main.remove( "selectNextRowChangeLead" );
    main.remove( "selectPreviousRowChangeLead" );
    main.remove( "selectNextColumnChangeLead" );
    main.remove( "selectPreviousColumnChangeLead" );

    // On UI updates, expanded rows are refreshed with their child selection and focus kept.
    ComponentHelper.addUiUpdateHandler( this, NestedTable::refreshChildTables );
  }

  protected JComponent createChildWrapper( JTable childTable, T item )
  {
    return new NoWheelScrollPane( childTable );
  }

  protected abstract JTable getChildTable( T item );

  protected abstract T toItem( Object value );

  protected abstract DetailContent getValueAt( JTable childTable, int row );

  /**
   * Item identity used across row replacement by indexOfItem, isFocused and applyItems.
   */
  protected abstract boolean isSameItem( T item1, T item2 );

  public boolean isFocused( T item )
  {
    return focusedItem != null && isSameItem( focusedItem, item );
  }

  private ListSelectionModel getChildSelectionModel( Component childComponent )
  {
    return findChildTable( childComponent ).getSelectionModel();
  }

  /**
   * The first JTable inside the child component, which is the table returned by getChildTable.
   */
  private JTable findChildTable( Component childComponent )
  {
    return (JTable) JideSwingUtilities.getFirstChildOf( JTable.class, childComponent );
  }

  /**
   * Scans expanded rows from the top and returns the first non-null value at a child table's
   * selected row; the main table's own selection is not consulted, and null means none.
   */
  public DetailContent getSelectedValue()
  {
    int rowCount = getRowCount();
    for( int i = 0; i < rowCount; i++ )
    {
      if( isExpanded( i ) )
      {
        Component childComponent = getChildComponentAt( i );
        JTable childTable = findChildTable( childComponent );
        int selectedRow = childTable.getSelectedRow();
        if( selectedRow > -1 )
        {
          DetailContent v = getValueAt( childTable, selectedRow );
          if( v != null )
          {
            return v;
          }
        }
      }
    }
    return null;
  }

  public void replaceItems( List<T> items )
  {
    // The finally block resets the flag even if applyItems throws; focusedItem stays set until
    // events already queued have run.
    try
    {
      replacingItems = true;
      applyItems( items );
    }
    finally
    {
      replacingItems = false;
      EventQueue.invokeLater( () -> focusedItem = null );
    }
  }

  public void applyItems( List<T> items )
  {
    // Anchor and lead are saved as items because their indices change when rows are replaced.
    int rowCount = getRowCount();
    int[] selectedRows = getSelectedRows();
    int firstSelectedRow = -1;
    T anchorItem = getItemAt( getSelectionModel().getAnchorSelectionIndex() );
    T leadItem = getItemAt( getSelectionModel().getLeadSelectionIndex() );

    SortableTableModel2<T> tableModel = model.getTableModel();
    List<T> selectedItems = new ArrayList<>();
    // Main-table selection wins; child selections are read only when no main row is selected.
    if( selectedRows.length > 0 )
    {
      for( int selectedRow : selectedRows )
      {
        selectedItems.add( tableModel.getRow( selectedRow ) );
      }
    }
    else
    {
      // For each expanded row with a child selection, the parent item is kept and firstSelectedRow
      // takes that child's lowest selected index, so a later row overwrites an earlier one
      // (children at 3 then 5 give 5).
      for( int row = 0; row < rowCount; row++ )
      {
        if( !isExpanded( row ) )
        {
          continue;
        }
        JComponent childComponent = (JComponent) getChildComponentAt( row );
        int selectedRow = getChildSelectionModel( childComponent ).getMinSelectionIndex();
        if( selectedRow > -1 )
        {
          firstSelectedRow = selectedRow;
          T item = tableModel.getRow( row );
          Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
          // Remembers the item only if the permanent focus owner lies inside this child component.
          if( owner != null && SwingUtilities.isDescendingFrom( owner, childComponent ) )
          {
            focusedItem = item;
          }
          selectedItems.add( item );
        }
      }
    }

    List<T> expandedItems = new ArrayList<>();
    for( int row = 0; row < rowCount; row++ )
    {
      if( isExpanded( row ) )
      {
        T item = tableModel.getRow( row );
        expandedItems.add( item );
      }
    }

    // Expansion and selection are cleared before the rows are swapped, then rebuilt from the saved
    // items.
    collapseAllRows();
    tableModel.setUpdating( true );
    clearSelection();
    tableModel.setRows( items );

    List<T> restoredItems = new ArrayList<>();
    // Items no longer found are dropped; main rows are reselected only when the selection came
    // from the main table (firstSelectedRow is -1).
    for( T selectedItem : selectedItems )
    {
      int row = indexOfItem( selectedItem );
      if( row > -1 )
      {
        if( firstSelectedRow == -1 )
        {
          getSelectionModel().addSelectionInterval( row, row );
        }
        restoredItems.add( tableModel.getRow( row ) );
      }
    }

    if( anchorItem != null )
    {
      // A vanished item yields -1, which clears the anchor.
      int newAnchorRow = indexOfItem( anchorItem );
      getSelectionModel().setAnchorSelectionIndex( newAnchorRow );
    }
    if( leadItem != null )
    {
      int newLeadRow = indexOfItem( leadItem );
      getSelectionModel().setLeadSelectionIndex( newLeadRow );
    }

    for( T expandedItem : expandedItems )
    {
      int newExpandedRow = indexOfItem( expandedItem );
      if( newExpandedRow > -1 )
      {
        expandRow( newExpandedRow );
      }
    }

    // Read again because the new item list may differ in length.
    rowCount = getRowCount();
    for( int row = 0; row < rowCount; row++ )
    {
      if( isExpanded( row ) )
      {
        refreshRow( row );
        T item = tableModel.getRow( row );
        // Each restored expanded row gets the same child index selected, e.g. child row 2 under
        // item A stays child row 2 after A moves from row 1 to row 4; focus returns only to the
        // child of focusedItem.
        if( firstSelectedRow > -1 && !restoredItems.isEmpty() && restoredItems.contains( item ) )
        {
          JTable childTable = findChildTable( getChildComponentAt( row ) );
          childTable.getSelectionModel().setSelectionInterval( firstSelectedRow, firstSelectedRow );
          if( isSameItem( focusedItem, item ) )
          {
            childTable.requestFocusInWindow();
          }
        }
      }
    }

    // Reflects only the main table's selected row.
    model.setHasSelection( getSelectedRow() > -1 );
    model.updateActions();
  }

  /**
   * For each expanded row, saves the child's lowest selected index and whether focus was inside
   * it, refreshes the row, then reselects that single index and refocuses.
   */
  protected void refreshChildTables()
  {
    int rowCount = getRowCount();
    for( int row = 0; row < rowCount; row++ )
    {
      if( isExpanded( row ) )
      {
        JComponent childComponent = (JComponent) getChildComponentAt( row );
        int selectedRow = getChildSelectionModel( childComponent ).getMinSelectionIndex();
        boolean hadFocus = false;
        if( selectedRow > -1 )
        {
          Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
          hadFocus = owner != null && SwingUtilities.isDescendingFrom( owner, childComponent );
        }

        refreshRow( row );

        if( selectedRow > -1 )
        {
          // Fetched again after refreshRow instead of reusing childComponent.
          JTable childTable = findChildTable( getChildComponentAt( row ) );
          childTable.getSelectionModel().setSelectionInterval( selectedRow, selectedRow );
          if( hadFocus )
          {
            childTable.requestFocusInWindow();
          }
        }
      }
    }
  }

  /**
   * Linear search by isSameItem; the first match wins on duplicates, -1 when absent.
   */
  protected int indexOfItem( T item )
  {
    SortableTableModel2<T> sortableTableModel2 = model.getTableModel();
    int rowCount = getRowCount();
    for( int i = 0; i < rowCount; i++ )
    {
      T row = sortableTableModel2.getRow( i );
      if( isSameItem( row, item ) )
      {
        return i;
      }
    }
    return -1;
  }

  private T getItemAt( int rowIndex )
  {
    // Negative indices, such as -1 for no anchor or lead, map to null.
    if( rowIndex < 0 )
    {
      return null;
    }
    SortableTableModel2<T> tableModel = model.getTableModel();
    return tableModel.getRow( rowIndex );
  }

  public void setHierarchicalEnabled( boolean enable )
  {
    // Column -1 turns off the expandable column.
    setHierarchicalColumn( enable ? 0 : -1 );
  }

  @Override
  public void scrollRowToVisible( int row )
  {
    // Keeps the viewport still while applyItems restores selection.
    if( !replacingItems )
    {
      super.scrollRowToVisible( row );
    }
  }

  @Override
  public void changeSelection( int rowIndex,
                               int columnIndex,
                               boolean toggle,
                               boolean extend )
  {
    // The column is always 0, and extend is ignored when nothing is selected, so an extending
    // click then selects just that row.
    super.changeSelection( rowIndex, 0, toggle, getSelectedRows().length == 0 ? false : extend );
  }

  @Override
  protected void processMouseMotionEvent( MouseEvent e )
  {
    // drags that start in the left margin are swallowed until the mouse is moved without dragging
    if( e.getID() == MouseEvent.MOUSE_DRAGGED && (motionConsumed || e.getPoint().x <= 16) )
    {
      // Example: a drag at x 10 sets the flag, and a later drag at x 200 is still swallowed until
      // a plain move arrives.
      motionConsumed = true;
      return;
    }
    motionConsumed = false;
    super.processMouseMotionEvent( e );
  }

  @Override
  public void clearSelection()
  {
    super.clearSelection();
    // Resets anchor and lead too, so a later extend cannot start from a row of the old selection.
    getSelectionModel().setAnchorSelectionIndex( -1 );
    getSelectionModel().setLeadSelectionIndex( -1 );
  }

  @Override
  public int getSelectedColumn()
  {
    // Always 0, matching the column changeSelection forces.
    return 0;
  }

  @Override
  public Color getSelectionBackground()
  {
    if( inactiveSelection && !hasFocus() && !isEditing() )
    {
      return new LazyUiManagerColor( "Table.selectionInactiveBackground" );
    }
    return super.getSelectionBackground();
  }

  protected HierarchicalTableCellRenderer createHierarchicalTableCellRenderer()
  {
    return new HierarchicalTableCellRenderer() {
      // Each margin panel sets inactiveSelection before painting its background; an exception
      // while painting is swallowed and clears the flag.
      protected MarginExpandablePanel createMarginExpandablePanel( CategorizedTable table )
      {
        return new MarginExpandablePanel( table ) {
          @Override
          protected void paintBackground( Graphics g )
          {
            inactiveSelection = true;
            try
            {
              super.paintBackground( g );
            }
            catch( Exception ignored )
            {
              inactiveSelection = false;
            }
          }
        };
      }
    };
  }

  /**
   * Passing null clears overrideFocus on the child tables of expanded rows and repaints them; a
   * non-null menu affects only child tables created afterwards.
   */
  public void setChildPopupMenu( JPopupMenu popupMenu )
  {
    this.popupMenu = popupMenu;
    if( popupMenu == null )
    {
      for( int row = 0; row < getRowCount(); row++ )
      {
        if( isExpanded( row ) )
        {
          Component childComponent = getChildComponentAt( row );
          JComponent nestedComponent = (JComponent) ((JComponent) childComponent).getClientProperty( nestedKey );
          if( nestedComponent != null )
          {
            nestedComponent.putClientProperty( "overrideFocus", null );
            nestedComponent.repaint();
          }
        }
      }
    }
  }

  public JPopupMenu getChildPopupMenu()
  {
    return popupMenu;
  }
}
