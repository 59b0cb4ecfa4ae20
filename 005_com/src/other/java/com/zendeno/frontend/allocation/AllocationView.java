/*
 * Collects per-class instance counts and shallow sizes from two snapshots and pairs them by name
 * into table rows. loadSettings reads the aggregation, the object scope and the liveness mode
 * (LIVE when unset). processSnapshot picks a data source by scope: recorded objects filtered by
 * liveness, all objects, or the classes of a heap dump. It then aggregates and resolves the
 * entries, merges same-named classes at class level, and stores the result in slot 0 (snapshot) or
 * slot 1 (reference). buildRows then matches slot 0 entries against slot 1 by name, and expects
 * slot 1 to be filled whenever slot 0 is.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.settings.SessionConfig2;
import com.zendeno.views.options.ObjectScope;
import com.zendeno.core.model.ClassAggregator;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.EventType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.protocol.request.heap.HeapDumpDataParams;
import com.zendeno.core.protocol.request.heap.HeapDumpParams;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.snapshot.ClassDescRegistry;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.IndexedEntry;
import com.zendeno.core.snapshot.ItemListResult;
import com.zendeno.core.snapshot.RecordedHeapUsageData;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.results.table.DiffView;
import com.zendeno.frontend.d.display.BasePanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class AllocationView extends AbstractComparisonView
{
  private Collection<? extends ClassData> snapshotRows;
  private Collection<? extends ClassData> referenceRows;
  private SessionConfig2 snapshotContext;
  private SessionConfig2 referenceContext;
  private ObjectScope objectsKind;
  private LivenessMode livenessMode;
  private AggregationLevel aggregation;
  private AllocationRecordingRateScaler helper;

  public AllocationView(ComparisonData data, ComparisonFrame frame){
    super(data, frame);
  }

  @Override
  protected BasePanel<ComparisonFrame> createContentView(){
    return new AllocationTableView(this);
  }

  @Override
  public int getStyleFlags(){
    int flags=super.getStyleFlags();
    // Bits 1 and 8 are always set. Bit 4 is added only for the heap snapshot scope.
    flags|=1|8;
    if(objectsKind==ObjectScope.HEAP_SNAPSHOT){
      flags|=4;
    }
    return flags;
  }

  @Override
  public boolean isSortable(){
    return false;
  }

  @Override
  public EnumSet<EventType> getRecordedTypes(){
    return EventType.ALLOCATION.toSet();
  }

  public AggregationLevel getAggregation(){
    return aggregation;
  }

  @Override
  public void loadSettings(){
    super.loadSettings();
    Map map=getData().getSettingsMap();
    aggregation=(AggregationLevel) getOption("aggregation", map);
    objectsKind=(ObjectScope) getOption("objects", map);
    livenessMode=(LivenessMode) getOptionOrDefault("livenessMode", map, LivenessMode.LIVE);
    // The scaler is fed only in the recorded-objects branch of processSnapshot.
    helper=new AllocationRecordingRateScaler(this);
  }

  @Override
  public void processSnapshot(int snapshotId, Snapshot snapshot) throws SnapshotException{
    super.processSnapshot(snapshotId, snapshot);

    ClassDescRegistry descriptionLookup=snapshot.getClassRegistry();
    Collection<? extends ClassData> filter;
    // Runs after loadSettings has set objectsKind. An unexpected scope throws AssertionError.
    switch(objectsKind){
      case RECORDED_OBJECTS:
        prepareRecordedData(snapshot);

        RecordedHeapUsageData data=(RecordedHeapUsageData) snapshot.query(CommandType.HEAP_USAGE, null);
        helper.update(data);
        // LIVE and GCED each pick one class list. ALL merges both via ClassData.combine. Any other
        // mode throws AssertionError.
        if(livenessMode==LivenessMode.LIVE){
          filter=data.getLiveClasses();
        }else if(livenessMode==LivenessMode.GCED){
          filter=data.getGcedClasses();
        }else if(livenessMode==LivenessMode.ALL){
          filter=ClassData.combine(data.getLiveClasses(), data.getGcedClasses());
        }else{
          throw new AssertionError(livenessMode);
        }
        break;
      case ALL_OBJECTS:
        IndexedEntry lookup=(IndexedEntry) snapshot.query(CommandType.TOTAL_HEAP_USAGE, null);
        filter=lookup.getEntries();
        break;
      case HEAP_SNAPSHOT:
        prepareHeapSnapshot(snapshot);

        // A snapshot without a heap dump contributes no classes, so its side of every row shows
        // zero.
        if(snapshot.hasHeapDump()){
          HeapDumpSetData dumpSet=(HeapDumpSetData) snapshot.query(CommandType.HEAP_DUMP,
                  new HeapDumpParams(false, false, false, true, true));

          // The class list is requested for the set number of the heap dump just queried.
          ItemListResult listResult=(ItemListResult) snapshot
                  .query(CommandType.HEAP_DUMP_DATA_CLASSES, new HeapDumpDataParams(dumpSet.getSetNumber(), false));
          filter=listResult.getEntries();
        }else{
          filter=Collections.emptyList();
        }
        break;
      default:
        throw new AssertionError(objectsKind);
    }

    Collection<? extends ClassData> collection=ClassAggregator.aggregate(filter, aggregation, descriptionLookup, null);
    // Names are resolved against the registry before merging and matching, both of which call
    // getName without a lookup.
    attachHeapContext(collection, descriptionLookup);
    // At class level, entries with equal names are folded together. For example, two entries named
    // "Foo" become one, whose counts are the first entry's plus the second's via addCounts.
    if(aggregation==AggregationLevel.CLASS){
      collection=mergeClassGroups(collection);
    }
    SessionConfig2 item=createSnapshotInfo(snapshot);
    // Only ids 0 and 1 are valid: 0 fills the snapshot side and 1 the reference side. Any other id
    // throws AssertionError.
    if(snapshotId==0){
      snapshotRows=collection;
      snapshotContext=item;
    }else if(snapshotId==1){
      referenceRows=collection;
      referenceContext=item;
    }else{
      throw new AssertionError(snapshotId);
    }
  }

  /**
   * Keeps the first entry for each name and adds later same-named entries' counts into it, so the
   * first entry object is changed in place. Each lookup is a linear scan of the groups found so
   * far.
   */
  private Collection<? extends ClassData> mergeClassGroups(Collection<? extends ClassData> classData){
    Collection groups=new ArrayList(classData.size());
    for(ClassData info : classData){
      ClassData collector=findMatch(info.getName((ClassDescLookup) null), groups);
      if(collector!=null){
        collector.addCounts(info);
      }else{
        groups.add(info);
      }
    }
    return groups;
  }

  private void attachHeapContext(Collection<? extends ClassData> rows, ClassDescRegistry classRegistry){
    for(ClassData row : rows){
      row.resolve(classRegistry);
    }
  }

  @Override
  public void reload() throws SnapshotException{
    super.reload();
  }

  /**
   * Returns an empty list until slot 0 is filled. For example, snapshot {A, B} against reference
   * {B, C} yields rows A (reference 0), B and C (snapshot 0). With show-common-only on, only B
   * remains.
   */
  public List<DiffView> buildRows(AllocationTableView view){
    if(snapshotRows==null){
      return new ArrayList<>();
    }

    List rows=new ArrayList(snapshotRows.size());
    // Works on a copy, so removing matched entries leaves referenceRows intact for later calls.
    // Removal also makes each reference entry pair with at most one snapshot entry.
    Collection other=new ArrayList(referenceRows);
    boolean commonOnly=view.getDisplayOptions().isShowCommonOnly();
    for(ClassData data : snapshotRows){
      String name=data.getName((ClassDescLookup) null);
      ClassData match=findMatch(name, other);
      if(match!=null){
        other.remove(match);
      }else if(commonOnly){
        continue;
      }
      // Rows found in the snapshot get the snapshot's info. Reference-only rows below get the
      // reference's info.
      rows.add(createRow(name, snapshotContext, data, match));
    }

    if(!commonOnly){
      for(ClassData extra : (Collection<ClassData>) other){
        rows.add(createRow(extra.getName((ClassDescLookup) null), referenceContext, null, extra));
      }
    }

    return rows;
  }

  /**
   * Each Delta receives the snapshot's value first and the reference's value second. Count becomes
   * the primary delta and size the secondary, which AllocationColumns2 swaps in size mode.
   */
  private AllocationRow createRow(String key, SessionConfig2 group, ClassData primary, ClassData secondary){
    Delta count=new Delta(instanceCountOf(primary), instanceCountOf(secondary));
    Delta size=new Delta(shallowSizeOf(primary), shallowSizeOf(secondary));
    return new AllocationRow(key, group, count, size);
  }

  /**
   * A missing side (null) counts as 0 instances, and shallowSizeOf treats it as 0 bytes in the
   * same way.
   */
  private long instanceCountOf(ClassData data){
    return data==null ? 0 : data.getInstanceCount();
  }

  private long shallowSizeOf(ClassData data){
    return data==null ? 0 : data.getShallowSize();
  }

  /**
   * Returns the first entry whose resolved name equals the given one exactly, or null if none
   * does.
   */
  private ClassData findMatch(String name, Collection<? extends ClassData> data){
    for(ClassData info : data){
      String otherName=info.getName((ClassDescLookup) null);
      if(name.equals(otherName)){
        return info;
      }
    }
    return null;
  }
}
