/*
 * Answers class-related queries over a heap dump set. It finds class names that have more than one
 * class dump, selects or groups objects by the loader of their class, and finds instances of types
 * derived from a named class or interface. Each query reads the session's map from class data to
 * class dump, builds its results as new session views, and reports progress while walking set ids.
 * The grouping queries wrap their views in a collection sorted by CountComparator or
 * SizeComparator.
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.util.collections.lookup.ClassLookup;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.model.DefaultNode;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectSetQueries {
  private HeapAnalysis session;

  public ObjectSetQueries(HeapAnalysis session) {
    this.session = session;
  }
  public com.zendeno.core.comm.response.ProfilingData findDuplicateClasses(
      com.zendeno.core.analysis.ObjectSet set) {
    Map map = new HashMap();
    // Mode 0 scans every class the session knows. Any other mode scans only the set's members and
    // its concrete class set.
    if (set.getMode() == 0) {
      for (Iterator iter = session.getClassEntries().entrySet().iterator();
          iter.hasNext();
          ) {
        Map.Entry entry = (Map.Entry) iter.next();
        addInstance(
            map,
            (com.zendeno.core.model.HeapClassData) entry.getKey(),
            (com.zendeno.core.model.ClassDump) entry.getValue(),
            false);
      }
    } else {
      for (Iterator iter = set.getMembers().iterator(); iter.hasNext(); ) {
        com.zendeno.core.model.HeapClassData cls = (com.zendeno.core.model.HeapClassData) iter.next();
        addInstance(map, cls, (com.zendeno.core.model.ClassDump) session.getClassEntries().get(cls), false);
      }
      // Concrete classes pass checkDuplicate, so a dump already added from the members is not
      // listed twice.
      for (Iterator iter = set.getConcreteClassSet().iterator(); iter.hasNext(); ) {
        com.zendeno.core.model.HeapClassData cls = (com.zendeno.core.model.HeapClassData) iter.next();
        addInstance(map, cls, (com.zendeno.core.model.ClassDump) session.getClassEntries().get(cls), true);
      }
    }
    com.zendeno.core.comm.response.HeapDumpSetCollection result =
        new com.zendeno.core.comm.response.HeapDumpSetCollection("There are no duplicate classes in this set.");
    for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iter.next();
      // Only names with at least two dumps become groups.
      if (((List) entry.getValue()).size() > 1) {
        com.zendeno.core.analysis.ObjectSet group = this.session.addView(false);
        for (Iterator iterator = ((List) entry.getValue()).iterator(); iterator.hasNext(); ) {
          com.zendeno.core.model.ClassDump dump = (com.zendeno.core.model.ClassDump) iterator.next();
          // Each view member is keyed by the dump's object id, narrowed to int.
          group.add(dump, (int) dump.getObjectId());
        }
        result.addEntry((String) entry.getKey(), group);
      }
    }
    Collections.sort(result.getEntries(),
        new CountComparator(this));
    return result.withGroupsTitle("Class Name");
  }

  private void addInstance(Map map, com.zendeno.core.model.HeapClassData cls,
      com.zendeno.core.model.ClassDump dump, boolean checkDuplicate) {
    // A null class, or a class without a dump, is ignored.
    if (cls == null || dump == null) return;
    List list = (List) map.get(cls.getDisplayName());
    if (list == null) {
      list = new ArrayList(1);
      map.put(cls.getClassName(), list);
    }
    // With checkDuplicate set, contains uses the dump's equals to skip repeats.
    if (!checkDuplicate || !list.contains(dump)) list.add(dump);
  }
  public com.zendeno.core.analysis.ObjectSet selectByClassLoader(long classLoaderId)
      throws IOException {
    com.zendeno.core.analysis.ObjectSet result = this.session.addView(false);
    // Scans view 0 of the session, not a set passed in by the caller.
    int size = this.session.getView(0).getSize();
    long count = 0;
    for (com.zendeno.core.util.collections2.LongIterator cursor = this.session.getView(0).getHeader();
        cursor.hasNext(); ) {
      // Progress is the percent of view 0 scanned; count is a long, so count times 100 cannot
      // overflow an int.
      this.session.notifyProgressLong(com.zendeno.core.comm.event.ProgressState.CREATING_DATA_SET, ++count * 100
                                   / size);
      int id = (int) cursor.next();
      com.zendeno.core.analysis.ObjectRecord record = this.session.getHeapItem(id);
      // -1 stands for no class info, no dump, no loader reference or a null loader id, so passing
      // -1 selects those objects.
      long currentId = -1L;
      if (record.getClassInfo() != null) {
        com.zendeno.core.model.ClassDump dump = (com.zendeno.core.model.ClassDump) this.session
            .getClassEntries().get(record.getClassInfo());
        if (dump != null && dump.getClassLoaderRef() != null)
          if (dump.getClassLoaderRef().getId() != null)
            currentId = dump.getClassLoaderRef().getId().longValue();
      }
      // Matching compares the loader's object id exactly.
      if (currentId == classLoaderId) result.add(record, id);
    }
    return result;
  }

  public com.zendeno.core.comm.response.ProfilingData groupByClassLoader(com.zendeno.core.analysis.ObjectSet set)
      throws IOException {
    com.zendeno.core.comm.response.HeapDumpSetCollection result = new com.zendeno.core.comm.response.HeapDumpSetCollection();
    // Maps each loader id to the view that collects that loader's objects.
    com.zendeno.core.collections.api.maps.LongObjectHashMap map = new com.zendeno.core.collections.api.maps.LongObjectHashMap();
    int size = set.getSize();
    long count = 0;
    for (com.zendeno.core.util.collections2.LongIterator cursor = set.getHeader(); cursor.hasNext(); ) {
      this.session
          .notifyProgressLong(com.zendeno.core.comm.event.ProgressState.CREATING_DATA_SET, ++count * 100
                           / size);
      int id = (int) cursor.next();
      com.zendeno.core.analysis.ObjectRecord record = this.session.getHeapItem(id);
      // Objects whose loader cannot be found share the -1 bucket.
      long currentId = -1L;
      if (record.getClassInfo() != null) {
        com.zendeno.core.model.ClassDump dump = (com.zendeno.core.model.ClassDump) this.session
            .getClassEntries().get(record.getClassInfo());
        if (dump != null && dump.getClassLoaderRef() != null)
          currentId = dump.getClassLoaderRef().getId().longValue();
      }
      com.zendeno.core.analysis.ObjectSet loaderset = (com.zendeno.core.analysis.ObjectSet) map
          .get(currentId);
      if (loaderset == null) {
        loaderset = this.session.addView(false);
        map.put(currentId, loaderset);
      }
      // Every object lands in exactly one loader view.
      loaderset.add(record, id);
    }
    for (com.zendeno.core.collections.api.maps.LongMapIterator cursor = map.entryIterator(); cursor.hasNext();) {
      cursor.next();
      String label = "Default class loader";
      // Other buckets are labelled with the loader object's class name and hex id; for example, id
      // 4096 gives "(0x1000)".
      if (cursor.key() != -1) {
        com.zendeno.core.analysis.ObjectRecord instance = this.session
            .getHeapItem((int) cursor.key());
        if (instance.getClassInfo() != null) label = instance.getClassInfo().getClassName() + " ";
        // The id is narrowed to int before hex formatting.
        label += "(0x" + Integer.toHexString((int) cursor.key()) + ')';
      }
      result.addEntryWithSize(label,
          (com.zendeno.core.analysis.ObjectSet) cursor.value(),
          cursor.key());
    }
    // Orders loader groups by descending total object count.
    Collections.sort(result.getEntries(),
        new SizeComparator(this));
    result.setSourceName("Class Loader");
    return result.withGroupsTitle("Class Loader");
  }
  public ProfilingData findDerivedInstances(com.zendeno.core.analysis.ObjectSet set, String name)
      throws IOException {
    Set classes = new HashSet();
    // Collects every indexed class that derives from name first, so each object needs only a set
    // lookup.
    for (Iterator iter = session.getClassIndex().values().iterator(); iter.hasNext();) {
      com.zendeno.core.model.HeapClassData cls = (com.zendeno.core.model.HeapClassData) iter.next();
      if (isDerivedFrom(cls, name)) classes.add(cls);
    }
    com.zendeno.core.analysis.ObjectSet result = session.addView(false);
    int size = set.getSize();
    long count = 0;
    for (com.zendeno.core.util.collections2.LongIterator cursor = set.getHeader(); cursor.hasNext();) {
      session.notifyProgressLong(com.zendeno.core.comm.event.ProgressState.CREATING_DATA_SET, ++count * 100 / size);
      int id = (int) cursor.next();
      com.zendeno.core.analysis.ObjectRecord record = session.getHeapItem(id);
      com.zendeno.core.model.HeapClassData cls = record.getClassInfo();
      // Class objects are matched as instances of java.lang.Class, not by the class they describe.
      if (record.getKind() == HeapItemType.CONCRETE_CLASS)
        cls = session.getJavaLangClass();
      if (classes.contains(cls)) result.add(record, id);
    }
    // An empty match yields a message collection instead of an empty set.
    if (result.isEmpty())
      return new com.zendeno.core.comm.response.HeapDumpSetCollection(
          "No instances derived from " + name + " in this set.");
    return new HeapDumpSetData(result);
  }

  /**
   * Checks name against the class itself, then recursively against its superclass chain and the
   * interfaces listed in its dump. A null class ends the walk.
   */
  private boolean isDerivedFrom(com.zendeno.core.model.HeapClassData cls, String name) {
    if (cls == null) return false;
    if (name.equals(cls.getClassName())) return true;
    if (isDerivedFrom(cls.getSuperClass(), name)) return true;
    com.zendeno.core.model.ClassDump dump = (com.zendeno.core.model.ClassDump) session.getClassEntries().get(cls);
    if (dump != null)
      for (Iterator iter = dump.getInterfaceRefs().iterator(); iter.hasNext();) {
        DefaultNode info = (DefaultNode) iter.next();
        // An interface reference to the class's own object id is skipped, so the check cannot
        // recurse into itself.
        if (info.getId().longValue() != dump.getObjectId()) {
          com.zendeno.core.model.ClassDump superInterface =
            (com.zendeno.core.model.ClassDump) session.getByObjectIdIndex().get(info
                               .getId().longValue());
          if (superInterface != null
              && isDerivedFrom(superInterface.getClassInfo(), name))
            return true;
        }
      }
    return false;
  }
}
