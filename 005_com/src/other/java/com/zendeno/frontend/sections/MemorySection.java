/*
 * Memory section of the profiler frontend: it listens on the event bus for heap-usage, live-class,
 * selected-class and probe-settings data and keeps the class sets that its views read back through
 * the getters. preBuild creates the record and reset actions, buildComponents wraps each view in a
 * LazyComponent, and layoutComponents registers them, so the actions and lazy fields stay null
 * until those build steps have run. Incoming events replace the class sets and reload the object
 * views. Refresh requests fan out to both the allocation call tree and the hot spot view.
 * Allocation recording is switched on the agent through SET_RECORD_ALLOC, and the last
 * ExecutionResult is kept for callers.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.LazyComponent;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.base.CommandExecution.ExecutionResult;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.client.ProfilerLoader;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.RecordAllocationRequest;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.IndexedEntry;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.RecordedHeapUsageData;
import com.zendeno.core.snapshot.SelectedClassesResponse;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree.actions.ResetRootAction;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.allocation2.AllObjectsView;
import com.zendeno.frontend.allocation2.JfrObjectListView;
import com.zendeno.frontend.allocation2.RecordingView;
import com.zendeno.frontend.actions2.MemoryRecordAction;
import com.zendeno.frontend.allocation3.AllocationCallTreeView;
import com.zendeno.frontend.allocation3.AllocationHotSpotsView;
import com.zendeno.frontend.allocation3.AllocationViewOptionsPanel;
import com.zendeno.frontend.sections.memory.tracker.ClassTrackerView;
import com.zendeno.frontend.d.display.AggregationLevelComboBox;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class MemorySection extends AbstractSection implements DataListener
{
   public static final String jfrMemoryTitle = FrontendMessages.getMessage( "jfr.memory.section.title" );
   public static final String memoryTitle = FrontendMessages.getMessage( "memory.section.title" );

   private static final String memoryId = "zendeno.memory";

   private static final Icon memoryIcon16 = DialogUtil.loadIcon( "memory_16.png" );
   private static final Icon memoryIcon32 = DialogUtil.loadIcon( "memory_32.png" );

   private LazyComponent<AllObjectsView> allObjectsView;
   private LazyComponent<RecordingView> recordedObjectsView;

   private LazyComponent<AllocationCallTreeView> allocationView;

   private LazyComponent<AllocationHotSpotsView> hotSpotView;

   private LazyComponent<ClassTrackerView> classTrackerView;

   // all classes with live objects
   private Set<ClassData> liveObjects = new HashSet<>();

   // all classes with recorded objects
   private Set<ClassData> recordedClasses = new HashSet<>();

   // all tracked classes
   private Set<ClassData> trackedClasses = new HashSet<>();

   /**
    * Replaced together with trackedClasses from the GC values of a RecordedHeapUsageData update,
    * and cleared on suspend.
    */
   private Set<ClassData> trackedPackages = new HashSet<>();

   private MemoryRecordAction objectTree;
   private ResetRootAction detailsPanel;
   private AllocationViewOptionsPanel allocationPanel;

   /**
    * Consulted by isAllowed; it is EMPTY at start and is reset to EMPTY on suspend, until
    * setRecordState installs another filter.
    */
   private ViewFilter recordState = ViewFilter.EMPTY;

   private ComboBoxModel<AggregationLevel> filterModel;

   /**
    * Volatile because setRecordAllocation writes it and getRecordAllocResult may read it from
    * another thread; it is null until the first command is sent.
    */
   private volatile ExecutionResult recordAllocResult;

   @Override
   public Icon getIcon( boolean selected )
   {
      return selected ? memoryIcon32 : memoryIcon16;
   }

   @Override
   public String getTitle()
   {
      // Returns the fixed section id, not the localized title that the constructor passes to
      // setSectionTitle.
      return memoryId;
   }

   public AllocationViewOptionsPanel getAllocationPanel()
   {
      if ( allocationPanel == null )
      {
         allocationPanel = new AllocationViewOptionsPanel( getFrontend() );
      }

      return allocationPanel;
   }

   public boolean isPanelBusy()
   {
      // True when no options panel has been created yet, or when the existing one reports idle.
      return allocationPanel == null || allocationPanel.isIdle();
   }

   public MemoryRecordAction getObjectTree()
   {
      return objectTree;
   }

   public ResetRootAction getDetailsPanel()
   {
      return detailsPanel;
   }

   public AllocationCallTreeView getAllocationView()
   {
      return allocationView.get();
   }

   public AllocationHotSpotsView getHotSpotView()
   {
      return hotSpotView.get();
   }

   public ClassTrackerView getClassTrackerView()
   {
      return classTrackerView.get();
   }

   @Override
   public void onProfileData( GcSnapshot gcSnapshot )
   {
      classTrackerView.ifCreated( cv -> cv.setProfileData( gcSnapshot ));
   }

   @Override
   public void onProfileDataUpdate( GcSnapshot gcSnapshot, ProfilerLoader loader )
   {
      classTrackerView.whenCreated( cv -> cv.updateProfileData( gcSnapshot ));
   }

   public MemorySection( FrontendContext frontend, ViewMode viewMode )
   {
      super( frontend, DEFAULT_POLICY, viewMode );

      // The JFR mode decides which localized title is shown; buildComponents and layoutComponents
      // switch views on the same flag.
      setSectionTitle( isJfr() ? jfrMemoryTitle : memoryTitle );

      EventBus eventBus = frontend.getEventBus();
      eventBus.addListener( RecordedHeapUsageData.class, this );
      eventBus.addListener( IndexedEntry.class, this );
      eventBus.addListener( SelectedClassesResponse.class, this );
      eventBus.addListener( ProbeSnapshot.class, this );
   }

   @Override
   public void suspendSection()
   {
      super.suspendSection();

      // Drops the filter and all four class sets so that a resumed session starts without stale
      // classes; each set is refilled by the next matching event.
      recordState = ViewFilter.EMPTY;

      liveObjects.clear();
      recordedClasses.clear();
      trackedClasses.clear();
      trackedPackages.clear();

      objectTree.resetStarted();
   }

   @Override
   public void resumeSection()
   {
      super.resumeSection();

      if ( allocationPanel != null )
      {
         allocationPanel.resetSelection();
      }

      FrontendContext frontend = getFrontend();
      boolean isReadOnly = frontend.getEventBus().isReadOnly();

      // In a read-only session the record action stays disabled, and its recording state is not
      // synced from the session configuration.
      objectTree.setEnabled( ! isReadOnly );
      if ( ! isReadOnly )
      {
         objectTree.setRecording( frontend.getSessionConf().isRecordAllocations() );
      }
   }

   @Override
   public void pauseSection()
   {
      super.pauseSection();

      objectTree.setEnabled( false );
      objectTree.setRecording( false );
   }

   @Override
   public void closeSection()
   {
      if ( allocationPanel != null )
      {
         allocationPanel.syncLiveness();
      }

      super.closeSection();

      // Only when the action still shows recording: its flag is cleared and SET_RECORD_ALLOC is
      // then sent with true.
      if ( objectTree.isRecording() )
      {
         objectTree.setRecording( false );

         setRecordAllocation( true );
      }
   }

   @Nullable
   public ExecutionResult getRecordAllocResult()
   {
      return recordAllocResult;
   }

   public void setRecordAllocation( boolean on )
   {
      // The result is stored before any caller can inspect it through getRecordAllocResult.
      recordAllocResult = getFrontend().getConnection().execute( CommandType.SET_RECORD_ALLOC,
            new RecordAllocationRequest( on ));
   }

   public Set<ClassData> getLiveObjects()
   {
      return liveObjects;
   }

   public Set<ClassData> getRecordedClasses()
   {
      return recordedClasses;
   }

   public Set<ClassData> getTrackedClasses()
   {
      return trackedClasses;
   }

   public Set<ClassData> getTrackedPackages()
   {
      return trackedPackages;
   }

   public void refreshAll()
   {
      // Deferred to the Swing event thread; calling get() on the lazy holders here may create the
      // views.
      SwingUtilities.invokeLater( () ->
      {
         allocationView.get().resetToDefault();
         hotSpotView.get().resetToDefault();
      });
   }

   /**
    * Synchronized so that events arriving on different threads replace the class sets one at a
    * time; data of any other type is ignored.
    */
   @Override
   public synchronized void handleMessage( final DataEvent event )
   {
      final ProfilingData data = event.getData();

      if ( data instanceof RecordedHeapUsageData )
      {
         handleTrackingUpdate( (RecordedHeapUsageData) data );
      }
      else if ( data instanceof IndexedEntry )
      {
         handleLiveObjectsUpdate( (IndexedEntry) data );
      }
      else if ( data instanceof ProbeSnapshot )
      {
         handleSettingsChange( (ProbeSnapshot) data );
      }
   }

   private void handleTrackingUpdate( RecordedHeapUsageData data )
   {
      FrontendContext frontend = getFrontend();
      // Usage is stored on every update, even when the class sets below are left unchanged.
      frontend.getSessionConf().setUsage( data.getUsage() );

      // The sets are replaced only if at least one is non-empty. For example, an update with an
      // empty tracked-class set and an empty GC-value set keeps the previous tracked classes and
      // packages.
      if ( ! data.getTrackedClasses().isEmpty() || ! data.getGcValues().isEmpty() )
      {
         trackedClasses = data.getTrackedClasses();
         trackedPackages = data.getGcValues();
      }

      recordedObjectsView.get().reloadData();
   }

   private void handleLiveObjectsUpdate( IndexedEntry indexedData )
   {
      // Live classes are replaced on every IndexedEntry, but recorded classes only when the entry
      // is a SelectedClassesResponse.
      liveObjects = indexedData.getLiveClasses();

      if ( indexedData instanceof SelectedClassesResponse )
      {
         recordedClasses = ((SelectedClassesResponse) indexedData).getSelectedClasses();
      }

      allObjectsView.get().reloadData();
   }

   private void handleSettingsChange( ProbeSnapshot data )
   {
      objectTree.applySettings( data );
   }

   @Override
   protected void preBuild()
   {
      super.preBuild();

      objectTree = new MemoryRecordAction( getFrontend() );
      // Resetting the call-tree root forces a recalculating refresh of both allocation views
      // through refreshViews(true).
      detailsPanel = new ResetRootAction()
      {
         @Override
         protected void onRootReset()
         {
            MemorySection.this.refreshViews( true );
         }
      };
   }

   @Override
   protected void buildComponents()
   {
      super.buildComponents();

      AggregationLevelComboBox levelCombo = new AggregationLevelComboBox( true, isJfr() );
      // Only the combo's model is kept; views read it through getFilterModel.
      filterModel = levelCombo.getModel();

      allocationView = new LazyComponent<>( () -> new AllocationCallTreeView( this ));
      hotSpotView = new LazyComponent<>( () -> new AllocationHotSpotsView( this ));

      recordedObjectsView = new LazyComponent<>( () -> new RecordingView( this ));

      // In JFR mode the all-objects slot holds a JfrObjectListView, and layoutComponents registers
      // it under JFR_LIVE_OBJECTS.
      if ( isJfr() )
      {
         allObjectsView = new LazyComponent<>( () -> new JfrObjectListView( this ));
      }
      else
      {
         allObjectsView = new LazyComponent<>( () -> new AllObjectsView( this ));
      }

      classTrackerView = new LazyComponent<>( () -> new ClassTrackerView( this ));
   }

   @Override
   protected void layoutComponents()
   {
      super.layoutComponents();

      addView( new ViewDescriptor( isJfr() ? ViewType.JFR_LIVE_OBJECTS : ViewType.ALL_OBJECTS, allObjectsView ));
      addView( new ViewDescriptor( ViewType.RECORDED_OBJECTS, recordedObjectsView ));

      addView( new ViewDescriptor( ViewType.ALLOCATION_CALL_TREE, allocationView ));
      addView( new ViewDescriptor( ViewType.ALLOCATION_HOT_SPOTS, hotSpotView ));

      // The class tracker is built in both modes but registered only outside JFR, so in JFR mode
      // it is never shown as a view.
      if ( ! isJfr() )
      {
         addView( new ViewDescriptor( ViewType.CLASS_TRACKER, classTrackerView ));
      }
   }

   public ComboBoxModel<AggregationLevel> getFilterModel()
   {
      return filterModel;
   }

   public void refreshViews( boolean force )
   {
      // Always refreshes with wait=false, so views that are not showing are skipped.
      SwingUtils.runLater(() -> refreshAllocation( force, false ));
   }

   public void refreshAllocation( boolean recalculate, boolean wait )
   {
      // Both views refresh their data first; the recalculation steps are then queued in barriers
      // and run together by runQueued.
      allocationView.get().refreshData();
      hotSpotView.get().refreshData();

      LinkedList barriers = new LinkedList<>();

      runWhenLoaded( allocationView, barriers, () -> refreshAllocationView( recalculate, wait ));
      // The hot spot step always passes wait=false, so with wait=true only the call tree is
      // refreshed even when it is hidden.
      runWhenLoaded( hotSpotView, barriers, () -> refreshHotSpots( recalculate, false ));

      runQueued( barriers );
   }

   protected void refreshHotSpots( boolean recalculate, boolean wait )
   {
      // A hidden view is left alone unless wait is set; for example, with wait=false and the hot
      // spot tab not showing, nothing happens.
      if ( wait || hotSpotView.get().isShowing() )
      {
         hotSpotView.get().setRefreshing( recalculate );
      }
   }

   protected void refreshAllocationView( boolean recalculate, boolean wait )
   {
      if ( wait || allocationView.get().isShowing() )
      {
         allocationView.get().setRefreshing( recalculate );
      }
   }

   public void setRecordState( ViewFilter recordState )
   {
      // Both object views are reloaded so that their rows are filtered again through isAllowed
      // with the new filter.
      this.recordState = recordState;

      allObjectsView.get().reloadData();
      recordedObjectsView.get().reloadData();
   }

   public boolean isAllowed( String prefix )
   {
      return recordState.accepts( prefix );
   }

   public void applyFilter( List<ObjectLocation> locations )
   {
      // The same location list is pushed into both allocation views so that they stay consistent.
      allocationView.get().setNodes( locations );
      hotSpotView.get().setNodes( locations );
   }

   public void applyRecordFilter( RemovalPlan ignoreModel )
   {
      allocationView.get().applyRemovalPlan( ignoreModel );
      hotSpotView.get().applyRemovalPlan( ignoreModel );
   }

   public void filterByName( String name )
   {
      // Only the hot spot view takes the search text; the call tree is not filtered by name.
      hotSpotView.get().setSearchText( name );
   }

   public List<ObjectLocation> getAllocationSamples()
   {
      // Returns whatever startWaiting yields on the allocation call tree, which creates that view
      // if needed.
      return allocationView.get().startWaiting();
   }

   public CallTreeView getAllocationSummary()
   {
      return allocationView.get().getCalculation();
   }
}
