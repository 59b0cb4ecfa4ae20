/*
 * Comparison view that loads an allocation hotspot tree for each compared snapshot. loadSettings
 * reads the class selection, the liveness mode (LIVE when unset) and the hotspot options from the
 * comparison settings map, and creates a new rate scaler. processSnapshot builds an
 * AllocTreeRequest from those fields, queries the snapshot, passes the result to the scaler and
 * stores a NodeContext under the set number. loadSettings must therefore run before
 * processSnapshot, or hotSpotOptions and hotSpotUpdater are still null.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.EventType;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.alloctree.AllocTreeRequest;
import com.zendeno.core.snapshot.AllocationHotspotsData;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.view.model.NodeContext;
import com.zendeno.frontend.results.table.CallTreeViewBase;
import com.zendeno.frontend.comparison.views.model.table.ResultsTableBase;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.SummationMode;
import com.zendeno.frontend.d.display.BasePanel;

import java.util.EnumSet;
import java.util.Map;

public class AllocationHotspotView extends ResultsTableBase
{
  private LivenessMode livenessMode;
  private ClassFilter firstClassSelection;
  private HotSpotConfig hotSpotOptions;
  private AllocationRecordingRateScaler hotSpotUpdater;

  public AllocationHotspotView(ComparisonData data, ComparisonFrame frame){
    super(data, frame);
  }

  @Override
  protected CallTreeViewBase createTableModel(){
    return new AllocationTreeTableModel(this);
  }

  @Override
  public int getStyleFlags(){
    int f=super.getStyleFlags();
    // ORs bits 1, 8 and 2 onto the inherited flags, while AllocationView sets only 1 and 8, plus 4
    // for heap snapshots.
    f|=1|8|2;
    return f;
  }

  @Override
  public EnumSet<EventType> getRecordedTypes(){
    return EventType.ALLOCATION.toSet();
  }

  @Override
  public void loadSettings(){
    super.loadSettings();
    Map map=getData().getSettingsMap();
    firstClassSelection=(ClassFilter) getOption("firstClassSelection", map);
    livenessMode=(LivenessMode) getOptionOrDefault("livenessMode", map, LivenessMode.LIVE);
    hotSpotOptions=(HotSpotConfig) getOption("hotSpotOptions", map);
    // A new scaler is built on every settings load, so any state from the previous scaler is
    // dropped.
    hotSpotUpdater=new AllocationRecordingRateScaler(this);
  }

  @Override
  public void processSnapshot(int setNumber, Snapshot snapshot) throws SnapshotException{
    super.processSnapshot(setNumber, snapshot);
    prepareRecordedData(snapshot);
    // The stored class selection is resolved separately against each snapshot, because
    // resolveClassSelection takes the snapshot it applies to.
    AllocTreeRequest request=new AllocTreeRequest(true, getAggregationLevel(), livenessMode, null,
            AllocationClassResolver.resolveClassSelection(snapshot, firstClassSelection), hotSpotOptions.getHotSpotType(), false, null);
    // Live objects are included only when the summation mode is TOTAL. Any other mode leaves them
    // out.
    request.setIncludeLive(hotSpotOptions.getSummationMode()==SummationMode.TOTAL);
    AllocationHotspotsData data=(AllocationHotspotsData) snapshot.query(CommandType.ALLOCATION_HOTSPOT_UPDATE, request);
    NodeContext nodeContext=new NodeContext(data.getRootNode(), snapshot.getClassRegistry(), snapshot.getMethodRegistry(), snapshot.getThreadRegistry(),
            createSnapshotInfo(snapshot), snapshot.getSettings(), snapshot.getTimeline());
    // The scaler sees each snapshot's hotspot data before the tree for that set number is stored.
    hotSpotUpdater.update(data);
    setResult(setNumber, nodeContext);
  }

  @Override
  public boolean isSortable(){
    return false;
  }

  @Override
  protected BasePanel createContentView(){
    // The tree table model itself serves as the content panel.
    return createTableModel();
  }
}
