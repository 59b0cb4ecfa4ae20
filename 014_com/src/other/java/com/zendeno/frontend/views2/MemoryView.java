/*
 * Live-memory view that groups five lazily built tabs (all objects, recorded objects, allocation
 * call tree, allocation hot spots, class tracker) and feeds them from profiling events. The
 * constructor subscribes to three data types, and profilingDataAvailable dispatches each one to a
 * handler that either updates the shared class sets or the recording panel and then refreshes the
 * matching tab. Session callbacks keep the allocation-recording panel in step with live versus
 * snapshot sessions. initExtras and createComponents must run before the session callbacks and
 * layoutPanels, since those dereference the fields they assign.
 */
package com.zendeno.frontend.views2;

import com.welneria.framework.lazy.LazyValue;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.comm.LoadConnection;
import com.zendeno.core.comm.events.ProfilingEvent;
import com.zendeno.core.comm.events.ProfilingListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.CountedSetResponse;
import com.zendeno.core.snapshot.HeapUsageRecord;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.data.DataSet;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.ui.widgets.AggregationLevelSelector;
import com.zendeno.frontend.views2.memory.AllObjectsView;
import com.zendeno.frontend.recordedobjects.RecordedObjectsView;
import com.zendeno.frontend.recordedobjects.actions.AllocationRecordingAction;
import com.zendeno.frontend.allocation2.AllocationListProvider;
import com.zendeno.frontend.allocation2.AllocationSessionModel2;
import com.zendeno.frontend.allocation2.AllocationTreeProvider;
import com.zendeno.frontend.classtracker.ClassTrackerView;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views2.shared.calltree2.actions.AllocationRefresher;
import com.zendeno.frontend.views2.shared.calltree2.config.TreeNodeModel;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class MemoryView    extends CpuViewBase
    implements ProfilingListener
{
  public static final String TITLE = "Live memory";

  private static final String ID = "zendeno.memory";

  private static final Icon ICON_SMALL = IconLoader.load("memory_16.png");
  private static final Icon ICON_LARGE = IconLoader.load("memory_32.png");

  private LazyValue<AllObjectsView> allObjectsHolder;
  private LazyValue<RecordedObjectsView> recordedObjectsHolder;
  private LazyValue<AllocationTreeProvider> allocationTreeHolder;
  private LazyValue<AllocationListProvider> hotSpotsHolder;
  private LazyValue<ClassTrackerView> classTrackerHolder;

  /**
   * Shared class sets read by the object tabs through the getters; the getters hand out the field
   * references, and the handlers replace or clear them.
   */
  private Set<ClassRef> liveObjects = new HashSet<>();
  private Set<ClassRef> trackedObjects = new HashSet<>();
  private Set<ClassRef> recordedObjects = new HashSet<>();

  private AllocationRecordingAction filterPanel;
  private AllocationRefresher refreshAction;
  private AllocationSessionModel2 summaryPanel;

  /**
   * Reset to ALL when a session stops; isAllowed tests class names against it.
   */
  private ClassSelection recordingMode = ClassSelection.ALL;

  private ComboBoxModel<AggregationLevel> modelCombo;

  public MemoryView(SessionFrame parent)
  {
    super(parent, availability);
    setTitle(TITLE);

    ProfilingController controller = parent.getController();
    controller.addCommandListener(HeapUsageRecord.class, this);
    controller.addCommandListener(CountedSetResponse.class, this);
    controller.addCommandListener(ProbeSettings.class, this);
  }

  @Override
  public Icon getIcon(boolean largeIcon)
  {
    return largeIcon ? ICON_LARGE : ICON_SMALL;
  }

  @Override
  public String getTitle()
  {
    return ID;
  }

  /**
   * Created on first call and cached; onSessionStopped resets it only if some caller has already
   * created it.
   */
  public AllocationSessionModel2 getSummaryPanel()
  {
    if(summaryPanel == null)
    {
      summaryPanel = new AllocationSessionModel2(getFrame());
    }
    return summaryPanel;
  }

  public AllocationRecordingAction getFilterPanel()
  {
    return filterPanel;
  }

  public AllocationRefresher getRefreshAction()
  {
    return refreshAction;
  }

  public AllocationTreeProvider getAllocationCallTree()
  {
    return allocationTreeHolder.get();
  }

  public AllocationListProvider getAllocationHotSpots()
  {
    return hotSpotsHolder.get();
  }

  public ClassTrackerView getClassTracker()
  {
    return classTrackerHolder.get();
  }

  public Set<ClassRef> getLiveObjects()
  {
    return liveObjects;
  }

  public Set<ClassRef> getTrackedObjects()
  {
    return trackedObjects;
  }

  public Set<ClassRef> getRecordedObjects()
  {
    return recordedObjects;
  }

  @Override
  public void onProfilingEvent(DataSet dataSet)
  {
    classTrackerHolder.ifLoaded(view -> view.exportValues(dataSet));
  }

  @Override
  public void onProfilingEventData(DataSet dataSet, LoadConnection connection)
  {
    classTrackerHolder.ifPresent(view -> view.importValues(dataSet));
  }

  @Override
  public void onSessionStopped()
  {
    super.onSessionStopped();
    recordingMode = ClassSelection.ALL;
    // Only the tracked and recorded sets are cleared here; liveObjects keeps its last content
    // until the next CountedSetResponse replaces it.
    trackedObjects.clear();
    recordedObjects.clear();
    filterPanel.clearRecordedFlag();
    if(summaryPanel != null)
    {
      summaryPanel.reset();
    }
  }

  @Override
  public void onSessionStarted()
  {
    super.onSessionStarted();
    // An open snapshot counts as offline: the filter panel is disabled and its recording flag is
    // left as it was, while a live session copies the record-allocations setting from the session
    // configuration.
    boolean offline = getFrame().getController().isSnapshotOpen();
    filterPanel.setEnabled(!offline);
    if(!offline)
    {
      filterPanel.setRecording(getFrame().getSessionConf().isRecordAllocations());
    }
  }

  @Override
  public void onSnapshotLoaded()
  {
    super.onSnapshotLoaded();
    filterPanel.setEnabled(false);
    filterPanel.setRecording(false);
  }

  @Override
  public void onSessionChanged()
  {
    super.onSessionChanged();
    // Re-sends the allocation-recording request to the controller after a session change whenever
    // the panel still shows recording as on.
    if(filterPanel.isRecording())
    {
      getFrame().getController().setRecordAlloc(true);
    }
  }

  public void refreshSnapshots()
  {
    // Runs on the Swing event thread; both get calls construct their providers if no tab has done
    // so yet.
    SwingUtilities.invokeLater(() -> {
      allocationTreeHolder.get().reload();
      hotSpotsHolder.get().reload();
    });
  }

  /**
   * Synchronized so event deliveries to this view run one at a time; data of any type other than
   * the three handled ones is ignored.
   */
  @Override
  public synchronized void profilingDataAvailable(ProfilingEvent profilingEvent)
  {
    ProfilingData data = profilingEvent.getData();
    if(data instanceof HeapUsageRecord)
    {
      handleObjectSnapshot((HeapUsageRecord) data);
    }
    else if(data instanceof CountedSetResponse)
    {
      handleLiveObjects((CountedSetResponse) data);
    }
    else if(data instanceof ProbeSettings)
    {
      handleAllocationEvent((ProbeSettings) data);
    }
  }

  private void handleObjectSnapshot(HeapUsageRecord statsRecord)
  {
    // A record with both sets empty keeps the previous sets; for example, after a record with
    // three tracked classes, an empty record leaves those three in place. The recorded-objects tab
    // is refreshed either way.
    if(statsRecord.getObjects().size() > 0 || statsRecord.getCollectedObjects().size() > 0)
    {
      trackedObjects = statsRecord.getObjects();
      recordedObjects = statsRecord.getCollectedObjects();
    }

    recordedObjectsHolder.get().refreshContent();
  }

  private void handleLiveObjects(CountedSetResponse object)
  {
    liveObjects = object.getObjects();
    allObjectsHolder.get().refreshContent();
  }

  private void handleAllocationEvent(ProbeSettings allocationEvent)
  {
    // The two probe flags drive the panel's allocation-recording and class-tracking state
    // respectively.
    boolean allocRecording = allocationEvent.isSpecialEnabled();
    boolean classTracking = allocationEvent.isCpuTracked();
    filterPanel.setRecordingState(allocRecording, classTracking);
  }

  @Override
  protected void initExtras()
  {
    super.initExtras();
    filterPanel = new AllocationRecordingAction(getFrame());
    // Goes through refreshAll(true), so it refreshes with ignoreFilters true and forceRefresh
    // false, and only the tabs currently showing reload.
    refreshAction = new AllocationRefresher()
    {
      @Override
      protected void onRefresh()
      {
        MemoryView.this.refreshAll(true);
      }
    };
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();
    modelCombo = new AggregationLevelSelector(true).getModel();
    // Each holder defers construction of its tab content until the first get; layoutPanels passes
    // these same holders to the tabs.
    allocationTreeHolder = new LazyValue<AllocationTreeProvider>(() -> new AllocationTreeProvider(this));
    hotSpotsHolder = new LazyValue<AllocationListProvider>(() -> new AllocationListProvider(this));
    recordedObjectsHolder = new LazyValue<RecordedObjectsView>(() -> new RecordedObjectsView(this));
    allObjectsHolder = new LazyValue<AllObjectsView>(() -> new AllObjectsView(this));
    classTrackerHolder = new LazyValue<ClassTrackerView>(() -> new ClassTrackerView(this));
  }

  @Override
  protected void layoutPanels()
  {
    super.layoutPanels();
    addTab(new ViewTab2(ViewType.ALL_OBJECTS, allObjectsHolder));
    addTab(new ViewTab2(ViewType.RECORDED_OBJECTS, recordedObjectsHolder));

    addTab(new ViewTab2(ViewType.ALLOCATION_CALL_TREE, allocationTreeHolder));
    addTab(new ViewTab2(ViewType.ALLOCATION_HOT_SPOTS, hotSpotsHolder));

    addTab(new ViewTab2(ViewType.CLASS_TRACKER, classTrackerHolder));
  }

  public ComboBoxModel<AggregationLevel> getAggregationLevelModel()
  {
    return modelCombo;
  }

  public void refreshAll(boolean ignoreFilters)
  {
    refreshViews(ignoreFilters, false);
  }

  public void refreshViews(boolean ignoreFilters, boolean forceRefresh)
  {
    // beginRefresh is called on both providers right away, which constructs them if needed, while
    // the actual refresh work is queued through runWhenLoaded and then executed by runQueued.
    allocationTreeHolder.get().beginRefresh();
    hotSpotsHolder.get().beginRefresh();

    LinkedList<Runnable> queue = new LinkedList<Runnable>();

    runWhenLoaded(allocationTreeHolder, queue, () -> refreshAllocationTree(ignoreFilters, forceRefresh));
    // Hot spots always receive forceRefresh false here, so when forceRefresh is true only the call
    // tree refreshes while hidden; hot spots still refresh only when showing.
    runWhenLoaded(hotSpotsHolder, queue, () -> refreshHotSpots(ignoreFilters, false));

    runQueued(queue);

  }

  protected void refreshHotSpots(boolean ignoreFilters, boolean forceRefresh)
  {
    // A tab that is not showing skips the refresh unless forced.
    if(forceRefresh || hotSpotsHolder.get().isShowing())
    {
      hotSpotsHolder.get().refresh(ignoreFilters);
    }
  }

  protected void refreshAllocationTree(boolean ignoreFilters, boolean forceRefresh)
  {
    if(forceRefresh || allocationTreeHolder.get().isShowing())
    {
      allocationTreeHolder.get().refresh(ignoreFilters);
    }
  }

  public void setRecordingMode(final ClassSelection selection)
  {
    // Both object tabs are refreshed immediately after the mode changes.
    this.recordingMode = selection;
    allObjectsHolder.get().refreshContent();
    recordedObjectsHolder.get().refreshContent();
  }

  public boolean isAllowed(String className)
  {
    return recordingMode.matches(className);
  }

  public void applyFilters(List<ObjectLocation> list)
  {
    // The same list goes to both providers; getAllocationList reads it back from the call-tree
    // provider only.
    allocationTreeHolder.get().setFilters(list);
    hotSpotsHolder.get().setFilters(list);
  }

  public void applyConfig(final TreeNodeModel config)
  {
    // The same config goes to both providers, creating them if needed.
    allocationTreeHolder.get().setConfig(config);
    hotSpotsHolder.get().setConfig(config);
  }

  public void setSearchText(String text)
  {
    // Search text filters only the hot-spots list.
    hotSpotsHolder.get().setFilterText(text);
  }

  public List<ObjectLocation> getAllocationList()
  {
    return allocationTreeHolder.get().getFilters();
  }

  public CallTreeContext getAllocationOptions()
  {
    return allocationTreeHolder.get().getContext();
  }
}
