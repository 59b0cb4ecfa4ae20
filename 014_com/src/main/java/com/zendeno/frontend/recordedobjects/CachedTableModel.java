/*
 * Object table model whose size header and total depend on the view's current reference type. For
 * GCED and ALL it serves lazily built maps; for any other type it uses the inherited header and
 * total. setObjects stores the all-objects set and empties both maps, so each map is rebuilt on
 * its next request. filterRows only drops the cached total. For ALL, the map is built from the
 * inherited objects merged with the stored set, and the total adds the collected total to the
 * inherited one.
 */
package com.zendeno.frontend.recordedobjects;

import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.views2.MemoryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CachedTableModel extends ObjectTreeModel
{
  private Map<ClassRef, ClassRef> gcedCache;

  private Map<ClassRef, ClassRef> allCache;

  private Set<ClassRef> objectSet;

  /**
   * A negative value means the collected total has not been computed since the last row filtering.
   */
  private long cachedTotal = -1;

  public CachedTableModel(RecordedObjectsView view, boolean flatList)
  {
    super(view, flatList);
    gcedCache = new HashMap<ClassRef, ClassRef>();
    allCache = new HashMap<ClassRef, ClassRef>();
  }

  public RecordedObjectsView getView()
  {
    return (RecordedObjectsView) super.getCountHeader();
  }

  @Override
  public synchronized void setObjects(boolean live, Set<ClassRef> objects, Set<ClassRef> allObjects)
  {
    super.setObjects(live, objects, allObjects);
    gcedCache.clear();
    allCache.clear();
    objectSet = allObjects;
  }

  @Override
  protected ArrayList<?> filterRows(ArrayList<?> rows)
  {
    cachedTotal = -1;
    return super.filterRows(rows);
  }

  @Override
  public Map getSizeHeader()
  {
    ObjectScope refType = getView().getReferenceType();
    if (refType == ObjectScope.GCED)
    {
      // An empty map is taken to mean the map has not been built yet.
      if (gcedCache.isEmpty()) mapObjects(objectSet, gcedCache);
      return gcedCache;
    }
    else if (refType == ObjectScope.ALL)
    {
      if (allCache.isEmpty())
      {
        Set<ClassRef> all = ClassRef.combine(objects, objectSet);
        mapObjects(all, allCache);
      }
      return allCache;
    }
    return super.getSizeHeader();
  }

  @Override
  public long getPrimaryData()
  {
    ObjectScope refType = getView().getReferenceType();
    if (refType == ObjectScope.GCED)
    {
      return computeGcedTotal();
    }
    else if (refType == ObjectScope.ALL)
    {
      // For example, a collected total of 300 and an inherited total of 700 give 1000.
      return computeGcedTotal() + super.getPrimaryData();
    }
    return super.getPrimaryData();
  }

  private long computeGcedTotal()
  {
    if (cachedTotal < 0)
    {
      if (gcedCache.isEmpty()) mapObjects(objectSet, gcedCache);
      cachedTotal = sumSizes(gcedCache);
    }
    return cachedTotal;
  }

  protected Set trackedObjectsFor(MemoryView config)
  {
    return config.getTrackedObjects();
  }

  @Override
  public AbstractAggregationView getCountHeader()
  {
    return getView();
  }

  @Override
  public TableView getOwner()
  {
    return getView();
  }
}
