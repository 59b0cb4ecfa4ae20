/*
 * A table model for recorded objects, shown flat or, in package mode, as a tree whose top rows are
 * class groups. setObjects stores the class set and totals it. getSizeHeader lazily fills a
 * self-mapping from that set, grouped by package first when byPackage is set. valueOf, findObject
 * and the row total all look items up through that map. The total is cached in cachedTotalSize,
 * where -1 means it is recomputed on the next getPrimaryData call.
 */
package com.zendeno.frontend.recordedobjects;

import com.welneria.framework.gui.treetable.RowPath;
import com.jidesoft.grid.ExpandableRow;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.ItemGroup;
import com.zendeno.core.calltree.ObjectStats;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.table.TreeRow;
import com.zendeno.frontend.summaryview.CountSizeTableModel;
import com.zendeno.frontend.j.allocationdiff.DifferenceColumn;
import com.zendeno.frontend.j.allocationdiff.NameColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectTreeModel extends CountSizeTableModel
{
  /**
   * Maps each item to itself so that a lookup by an equal key returns the stored instance. An
   * empty map means it has not been built yet.
   */
  private Map<ClassRef, ClassRef> objectMapping = new HashMap<ClassRef, ClassRef>();
  /**
   * A value of -1 marks the cached total as stale.
   */
  private long cachedTotalSize = -1;
  protected Set<ClassRef> objects;
  private boolean byPackage;

  public ObjectTreeModel( AbstractAggregationView v, boolean byPackage )
  {
    super( v );

    this.byPackage = byPackage;

    initColumns();
  }

  @Override
  protected boolean needsSortInit()
  {
    return false;
  }

  public AbstractAggregationView<?> getCountHeader()
  {
    return (AbstractAggregationView) super.getOwner();
  }

  @Override
  protected ColumnDefinition<ObjectStats> getRowSource()
  {
    return new NameColumn( this );
  }

  @Override
  protected void addExtraColumns( List<ColumnDefinition<ObjectStats>> l )
  {
    super.addExtraColumns( l );

    // The difference column exists only while the owning view is paused. refreshForPausedState
    // rebuilds the columns when this stops matching.
    if( getCountHeader().isPaused() )
    {
      l.add( new DifferenceColumn( this ) );
    }
  }

  @Override
  public void clearRows()
  {
    // This sets the total to 0, not -1. getPrimaryData then reports 0 until filterRows or
    // setObjects changes it.
    cachedTotalSize = 0;

    super.clearRows();
  }

  @Override
  public int getPrimaryColumn()
  {
    return 300;
  }

  @Override
  public int getSecondaryColumn()
  {
    return 400;
  }

  public ClassRef sortActionName( int row )
  {
    return (ClassRef) getRow( row );
  }

  @Override
  protected boolean shouldFireUpdates()
  {
    // Update events fire only in flat mode, while package mode uses the tree table.
    return !byPackage;
  }

  @Override
  public boolean usesTreeTable()
  {
    return byPackage;
  }

  @Override
  public long valueOf( Object key )
  {
    // A key missing from the map yields 0 through sizeOfNullable.
    return sizeOfNullable( (ClassRef) getSizeHeader().get( key ) );
  }

  public long sizeOf( ClassRef sd )
  {
    // Count mode reports the instance count, and otherwise the shallow size is used.
    return isCountMode() ? sd.getInstanceCount() : sd.getShallowSize();
  }

  protected long sizeOfNullable( ClassRef sd )
  {
    if( sd == null  )
    {
      return 0;
    }

    return sizeOf( sd );
  }

  @Override
  protected boolean isFiltered( ObjectStats object )
  {
    AbstractAggregationView head = (AbstractAggregationView) getCountHeader();
    String typeName = ( ( ClassRef) object ).getDisplayName( ( (SessionFrame) head.getTopFrame() ).getMainPanel().getNameFormat() );

    // Names starting with "<unknown" are always hidden. Other names are hidden when the view's
    // config does not accept them.
    return typeName.startsWith( "<unknown" ) || !head.getConfigHolder().accepts( typeName );

  }

  protected void populateMapping( Set<ClassRef> objs, Map<ClassRef, ClassRef> target )
  {
    if( objs != null )
    {
      Collection items;

      // in package mode the classes are grouped by package first
      if( byPackage )
      {
        SessionFrame sf = (SessionFrame)( (AbstractAggregationView)getCountHeader() ).getTopFrame();
        items = ItemGroup.groupItems( objs, AggregationLevel.PACKAGE, sf.getMainPanel().getNameFormat(),
            (AbstractAggregationView) getCountHeader() );
      }
      else
      {
        items = objs;
      }

      // Each class or package group becomes both key and value.
      for( ClassRef item : (Collection<ClassRef>) items )
      {
        target.put( item, item );
      }
    }
  }

  public Map getSizeHeader()
  {
    // The map is filled only when empty, and setObjects clears it to force a rebuild. A null or
    // empty set leaves it empty, so filling is retried on every call.
    if( objectMapping.isEmpty() )
    {
      populateMapping( objects, objectMapping );
    }

    return objectMapping;
  }

  @Override
  protected ArrayList<?> filterRows( ArrayList<?> newRows )
  {
    cachedTotalSize = -1;
    return super.filterRows( newRows );
  }

  public long getPrimaryData()
  {
    if( cachedTotalSize < 0 )
    {
      if( objectMapping.isEmpty() )
      {
        populateMapping( objects, objectMapping );
      }

      // Only shown rows that are found in the map count. For example, if rows A and B are shown
      // and only A is mapped, the total is A's primary value.
      cachedTotalSize = sumSizes( objectMapping );
    }

    return cachedTotalSize;
  }

  // sums the values of the currently shown rows
  protected long sumSizes( Map<ClassRef, ClassRef> mapping )
  {
    long newTotalSize = 0;

    for( ClassRef cd : (ArrayList<ClassRef>) (ArrayList) rows )
    {
      ClassRef checkCd = mapping.get( cd );

      if( checkCd != null )
      {
        newTotalSize += getPrimaryValue( (ObjectStats) checkCd );
      }
    }

    return newTotalSize;
  }

  public synchronized void setObjects( boolean forceUpdate, Set<ClassRef> objects,
                                       Set<ClassRef> resolved )
  {
    // Clearing the map makes the next getSizeHeader or getPrimaryData call rebuild it from the new
    // set.
    objectMapping.clear();
    this.objects = objects;

    if( objects != null )
    {
      long newTotalSize = 0;

      for( ClassRef sd : this.objects )
      {
        // This total covers the whole set, not just the shown rows. A later filterRows marks it
        // stale, so it is recomputed from the rows.
        newTotalSize += getPrimaryValue( sd );
      }

      cachedTotalSize = newTotalSize;
    }
    else
    {
      cachedTotalSize = 0;
    }
  }

  public void refreshForPausedState()
  {
    DifferenceColumn diffCol =
        (DifferenceColumn) findColumn( DifferenceColumn.class );
    boolean colShown = diffCol != null;

    // Columns are refreshed only when the paused state and the column's presence disagree. That
    // happens when the view is paused with no difference column, or running with one.
    if( getCountHeader().isPaused() ^ colShown )
    {
      refreshColumns();
    }
  }

  protected ClassRef findObject( TreeRow row )
  {
    ExpandableRow[] path = RowPath.fromRow( row ).getRows();
    // The first row's item is the map key. Any deeper rows are searched inside that group.
    AggregationRow ar = (AggregationRow)path[ 0 ];
    ClassRef ct = ar.getItem();
    ClassRef ci = (ClassRef) getSizeHeader().get( ct );

    if( ci == null )
    {
      return null;
    }

    // A one-row path is a top-level row, so the mapped item itself is the result.
    if( path.length == 1 )
    {
      return ci;
    }

    return findChild( ci, path, 1 );
  }

  // looks up the row at the given level among the items of the group
  private ClassRef findChild( ClassRef ci, ExpandableRow[] path, int level )
  {
    // Only groups have children, so a plain class found at a deeper level yields null.
    if( !( ci instanceof ItemGroup ) )
    {
      return null;
    }

    ItemGroup group = (ItemGroup) ci;
    ClassRef target = ( (AggregationRow) path[ level ] ).getItem();

    for( ClassRef item : group.getItems() )
    {
      if( item.equals( target ) )
      {
        // The match is returned once the last path level is reached. Otherwise the search
        // continues one level deeper.
        if( level == path.length - 1 )
        {
          return item;
        }
        else
        {
          return findChild( ci, path, ++level );
        }
      }
    }

    return null;
  }

  @Override
  public TableView getOwner()
  {
    return getCountHeader();
  }
}
