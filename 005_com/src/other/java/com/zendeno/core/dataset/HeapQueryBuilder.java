/*
 * Builds derived result sets over a heap analysis session: duplicate classes, objects of one class
 * loader, classes or objects grouped by loader, and instances of a type. Object scans read each
 * heap item, find the loader of its class and report progress as a percentage. Loader groups are
 * keyed by loader ID, with -1 for classes without a loader, and `toLoaderResult` labels and sorts
 * them.
 */
package com.zendeno.core.dataset;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.base.request.params.heap.ClassRelation;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.e.heapquery.ObjectGraphWalker;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.util.collections2.IntIterator;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HeapQueryBuilder {
  private final HeapAnalysis session;
  private final ObjectGraphWalker classSets;

  public HeapQueryBuilder(HeapAnalysis session) {
    this.session = session;
    classSets = new ObjectGraphWalker(session);
  }

  /**
   * Groups the classes in scope by name and reports only names held by more than one class object,
   * one page per name.
   */
  public ProfilingData duplicateClasses(ObjectPage resultSet) {
    Map<String, List<ClassObject>> classMap = new HashMap<>();

    // Mode 0 is taken to mean every class is in scope; otherwise only the included and excluded
    // class lists are examined.
    if (resultSet.getMode() == 0) {
      for (Map.Entry<ClassInfo, ClassObject> entry : session.getClassItems().entrySet()) {
        addClassToMap(classMap, entry.getKey(), entry.getValue(), false);
      }
    } else {
      for (ClassInfo info : resultSet.getIncluded()) {
        addClassToMap(classMap, info, session.getClassItems().get(info), false);
      }
      for (ClassInfo info : resultSet.getExcluded()) {
        addClassToMap(classMap, info, session.getClassItems().get(info), true);
      }
    }

    HeapDumpSetCollection result =
        new HeapDumpSetCollection(CoreMessages.getString("heap.dump.set.empty.no.duplicate.classes"));

    for (Map.Entry<String, List<ClassObject>> entry : classMap.entrySet()) {
      List<ClassObject> list = entry.getValue();
      if (list.size() > 1) {
        ObjectPage np = session.createResultSet(false);
        for (ClassObject classObj : list) {
          np.addClass(classObj, (int) classObj.getId());
        }
        result.addEntry(entry.getKey(), np);
      }
    }

    // sort by instanceCount and then by name
    result.getEntries().sort(
        (e1, e2) -> {
          int comp = Integer.compare(e2.getData().getInstanceCount(),
              e1.getData().getInstanceCount());

          if (comp == 0) {
            comp = e1.getLabel().compareTo(e2.getLabel());
          }

          return comp;
        });

    return result.setGroupsColumn(CoreMessages.getString("class.name.column"));
  }

  /**
   * Classes missing either their info or their class object are skipped; an excluded class is not
   * added twice to the same list.
   */
  private void addClassToMap(Map<String, List<ClassObject>> classMap, ClassInfo info,
                             ClassObject obj, boolean excluded) {
    if (info == null || obj == null) return;

    List<ClassObject> list = classMap.get(info.getTypeName());
    if (list == null) {
      list = new ArrayList<>(1);
      classMap.put(info.getClassName(), list);
    }

    if (!excluded || !list.contains(obj)) {
      list.add(obj);
    }
  }

  /**
   * Scans result set 0 and keeps objects whose class loader ID equals `id`; passing -1 selects
   * objects whose class has no loader or no class object.
   */
  public ObjectPage selectByLoader(final long id) throws IOException {
    ObjectPage np = session.createResultSet(false);

    long progress = 0;

    int size = session.getResultSet(0).size();

    IntIterator iter = session.getResultSet(0).iterator();
    while (iter.hasNext()) {
      session.reportProgress(ProgressState.CREATING_DATA_SET, ++progress * 100 / size);

      int objID = iter.next();
      HeapEntry entry = session.readHeapItem(objID);
      long loaderID = -1;

      if (entry.getObject() != null) {
        ClassObject classObj = session.getClassItems().get(entry.getObject());
        if (classObj != null && classObj.getLoader() != null) {
          loaderID = classObj.getLoader().getId();
        }
      }

      if (loaderID == id) {
        np.addEntry(entry, objID);
      }
    }

    return np;
  }

  /**
   * For CONTAINED, mode 0 groups every class and other modes group only the excluded classes; any
   * other relation groups the included classes.
   */
  public ProfilingData groupByCategory(ObjectPage resultSet, ClassRelation classRelation)
      throws IOException {
    Long2ObjectMap<ObjectPage> itemMap = new Long2ObjectOpenHashMap<>();

    if (classRelation == ClassRelation.CONTAINED) {
      if (resultSet.getMode() == 0) {
        for (Map.Entry<ClassInfo, ClassObject> entry : session.getClassItems().entrySet()) {
          addClassToGroup(itemMap, entry.getKey(), entry.getValue());
        }
      } else {
        for (ClassInfo classInfo : resultSet.getExcluded()) {
          addClassToGroup(itemMap, classInfo, session.getClassItems().get(classInfo));
        }
      }
    } else {
      for (ClassInfo classInfo : resultSet.getIncluded()) {
        addClassToGroup(itemMap, classInfo, session.getClassItems().get(classInfo));
      }
    }

    return toLoaderResult(itemMap);
  }

  /**
   * Adds the class itself as a CLASS entry, carrying its instance count, total size and root flag,
   * to the page of its loader.
   */
  private void addClassToGroup(Long2ObjectMap<ObjectPage> itemMap, ClassInfo classInfo,
                               ClassObject classObj) {
    if (classObj == null) return;

    long loaderId = -1;
    if (classObj.getLoader() != null) {
      loaderId = classObj.getLoader().getId();
    }

    ObjectPage np = itemMap.get(loaderId);
    if (np == null) {
      np = session.createResultSet(false);
      itemMap.put(loaderId, np);
    }

    np.addObject((int) classObj.getId(), HeapObjectType.CLASS, classInfo,
        classObj.getInstanceCount(), classObj.getTotalSize(), classObj.isRoot());
  }

  /**
   * Places every object of the result set into the page of its class's loader, with -1 collecting
   * objects whose class has no loader.
   */
  public ProfilingData groupByLoader(ObjectPage resultSet) throws IOException {
    Long2ObjectMap<ObjectPage> itemMap = new Long2ObjectOpenHashMap<>();

    long progress = 0;

    int size = resultSet.size();

    IntIterator iter = resultSet.iterator();
    while (iter.hasNext()) {
      session.reportProgress(ProgressState.CREATING_DATA_SET, ++progress * 100 / size);

      int objID = iter.next();
      HeapEntry entry = session.readHeapItem(objID);

      long loaderID = -1;
      if (entry.getObject() != null) {
        ClassObject classObj = session.getClassItems().get(entry.getObject());
        if (classObj != null && classObj.getLoader() != null) {
          loaderID = classObj.getLoader().getId();
        }
      }

      ObjectPage np = itemMap.get(loaderID);
      if (np == null) {
        np = session.createResultSet(false);
        itemMap.put(loaderID, np);
      }

      np.addEntry(entry, objID);
    }

    return toLoaderResult(itemMap);
  }

  /**
   * A loader with ID 4660, for example, whose heap item has a class name, is labelled with that
   * name followed by "(0x1234)".
   */
  private HeapDumpSetCollection toLoaderResult(Long2ObjectMap<ObjectPage> itemMap) throws IOException {
    HeapDumpSetCollection result = new HeapDumpSetCollection();

    itemMap.forEach((loaderID, np) -> {
      String label = "Default class loader";
      if (loaderID != -1) {
        HeapEntry entry = session.readHeapItem((int) (long) loaderID);
        if (entry.getObject() != null) {
          label = entry.getObject().getClassName() + " ";
        }
        label += "(0x" + Integer.toHexString((int) (long) loaderID) + ")";
      }

      result.addEntryWithSize(label, np, loaderID);
    });

    // sort by instanceCount
    result.getEntries().sort(
        (e1, e2) -> Integer.compare(e2.getData().getInstanceCount(), e1.getData().getInstanceCount()));

    result.setSortColumn(CoreMessages.getString("class.loader.column"));
    return result.setGroupsColumn(CoreMessages.getString("class.loader.column"));
  }

  /**
   * Collects the classes matching `typeName` together with their subclasses into an identity-based
   * set, then keeps objects whose class is in it.
   */
  public ProfilingData selectByInstanceOf(ObjectPage resultSet,
                                          String typeName) throws IOException {
    Set<ClassInfo> derivedFrom = classSets.findClassesByName(Collections.newSetFromMap(
        new IdentityHashMap<>()), typeName, true);

    ObjectPage np = session.createResultSet(false);

    long progress = 0;

    int size = resultSet.size();
    IntIterator iter = resultSet.iterator();
    while (iter.hasNext()) {
      session.reportProgress(ProgressState.CREATING_DATA_SET, ++progress * 100 / size);

      int objID = iter.next();
      HeapEntry entry = session.readHeapItem(objID);
      ClassInfo classInfo = entry.getObject();

      // Class objects are tested through the session's root class rather than their own class
      // info.
      if (entry.getType() == HeapObjectType.CLASS) {
        classInfo = session.getRootClass();
      }

      if (derivedFrom.contains(classInfo)) {
        np.addEntry(entry, objID);
      }
    }

    // An empty match yields a message collection naming the type instead of an empty data set.
    if (np.isEmpty()) {
      return new HeapDumpSetCollection(
          CoreMessages.getString("heap.dump.set.empty.no.instances.derived from.0", new Object[]{typeName}));
    }

    return new HeapDumpSetData(np);
  }
}
