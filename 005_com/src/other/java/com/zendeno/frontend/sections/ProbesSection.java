/*
 * Shows one probe category in the view tree. For every probe it keeps a ProbeModel, a lazily built
 * ProbePanel and a ProbeHandler2, indexed by id and by name. Probe config, telemetry and snapshot
 * data from the event bus is handed to the Swing thread and routed to the matching panels. Config
 * data also initializes probes and adds panels for custom probes and GC probes. Predefined probes
 * are registered up front, except in JFR mode, where probes appear only as the snapshot shows them
 * and the tree is cleared on suspend. Panels run call-tree queries against a data source that is
 * swapped under a lock.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.LazyComponent;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.nodes.ItemHost;
import com.welneria.framework.gui.nodes.Node2;
import com.welneria.framework.gui.nodes.TreeBase;
import com.welneria.framework.gui.nodes.TreeNodeInfo;
import com.welneria.framework.listener.LazyValue;
import com.welneria.framework.listener.ValueProvider;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.cli.CliOption;
import com.zendeno.cli.CommandLine;
import com.zendeno.core.client.ProfilerLoader;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.ProbeConfigData;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.snapshot.ProbeTelemetryData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.model.CallTreeBuilder;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.HotspotValue;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.ExportTarget;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProbeNode;
import com.zendeno.frontend.probes2.ProbePanel;
import com.zendeno.frontend.sections.probes.ProbeTabView;
import com.zendeno.frontend.probes2.TelemetryIcons;
import com.zendeno.frontend.sections.probes.support.ProbeHandler2;
import com.zendeno.frontend.sections.probes.support.TelemetryTab;
import com.zendeno.frontend.sections.probes.support.TrackerTab;
import com.zendeno.frontend.probe.telemetry.TelemetryGroupView;
import com.zendeno.frontend.probetracker.ProbeTrackerView;
import com.zendeno.settings.Probe2;
import com.zendeno.settings.ProbeCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.Icon;

public class ProbesSection extends AbstractSection implements DataListener {
  private static final String PROBES_SECTION_ID = "zendeno.probes"; // no L10N

  public static final String PROBE_ID_PARAM = "probeid"; // no L10N
  public static final CliOption PROBE_ID_OPTION = new CliOption( PROBE_ID_PARAM, "<id>", //$NON-NLS-1$
    FrontendMessages.getText("probe.id.help.console", "jpexport --listProbes") ); //$NON-NLS-1$
  public static final String JFR_TITLE = FrontendMessages.getMessage("jfr.probes.section.title"); // no L10N //$NON-NLS-1$

  /**
   * Both maps point to the same LazyComponent instances and are filled together in registerProbe;
   * updateProbes relies on a known id always having a view.
   */
  private Map<Integer, LazyComponent<ProbePanel>> viewsById = new HashMap<>();
  private Map<String, LazyComponent<ProbePanel>> viewsByName = new HashMap<>();

  /**
   * Private monitor used only to guard dataSource between setDataSource and the three query
   * methods.
   */
  private final Object lock = new Object(){};
  private CallTreeBuilder dataSource; // protected by lock

  private ProbeCategory category;
  private Map<Integer, ProbeModel> probesById = new LinkedHashMap<>();
  /**
   * Also holds the handler of createDummyView's throwaway probe, which has no entry in the id or
   * name maps.
   */
  private Map<ProbeModel, ProbeHandler2> probeHandlers = new LinkedHashMap<>();
  /**
   * Subscriptions from onProfileDataUpdate, kept so reloadSection can remove them.
   */
  private List<LazyValue.Subscription> subscriptions = new ArrayList<>();

  public ProbesSection(FrontendContext frontend, ProbeCategory category, ViewMode mode) {
    super(frontend, DEFAULT_POLICY, mode);
    this.category = category;

    setTitle( isJfr() ? JFR_TITLE : category.getTitle() );

    /*
      Note:
      
      For JFR, we cannot pre-populate with default probes as we do in the
      other modes, because we do not know whether a probe has been recorded.
      Probe tabs are created dynamically as needed in updateProbes().
     */
    if (!isJfr())
      addDefaultProbes();

    EventBus eventBus = frontend.getEventBus();
    // The section listens for three data types; profilingDataAvailable ignores any other data it
    // receives.
    eventBus.addListener(ProbeConfigData.class, this);
    eventBus.addListener(ProbeTelemetryData.class, this);
    eventBus.addListener(ProbeSnapshot.class, this);
  }
  
  public ProbeCategory getCategory() {
    return category;
  }

  public Collection<ProbeModel> getProbes() {
    return probesById.values();
  }
  
  /**
   * Each update is deferred to the Swing thread with SwingUtils.runLater, so the maps and panels
   * are only changed there.
   */
  @Override public void profilingDataAvailable(final DataEvent event) {
    final ProfilingData data = event.getData();

    if (data instanceof ProbeConfigData) {
      SwingUtils.runLater( () -> updateProbes((ProbeConfigData) data) );
    }
    else if (data instanceof ProbeTelemetryData) {
      SwingUtils.runLater( () -> applyStatusUpdate((ProbeTelemetryData) data) );
    }
    else if (data instanceof ProbeSnapshot) {
      SwingUtils.runLater( () -> applyRecordingData((ProbeSnapshot) data) );
    }
  }
  
  private void updateProbes(ProbeConfigData data) {
    for (FrontendProbeMetaData probeConfig : data.getProbeConfigs().values()) {
      int id = probeConfig.getId();
      ProbeModel probe = probesById.get( id );

      // An unknown id is passed to findPanelFor, which adds a panel only for a custom probe in a
      // JVM-and-custom category.
      if (probe == null) {
        /* not known yet, this may be a custom probe */
        findPanelFor( probeConfig );
        continue;
      }

      // When initProbe reports true, the probe's nodes are built right away if its panel exists,
      // otherwise once the panel is first created.
      if (probe.initProbe(probeConfig)) {
        LazyComponent<ProbePanel> view = viewsById.get( id );
        view.whenCreated( probe::buildNodes );
      }
    }

    /*
      At least for GC-related probes, we must display the GC probe tabs even
      if there is no data.
     */
    for (Probe2 probe2 : Probe2.values()) {
      if (!probe2.isGc())
        continue;

      if (this.category != probe2.getCategory())
        continue;

      // Initializing with the probe's unsupported config makes GC tabs appear even when the
      // snapshot has no data for them; showSection returns null outside JFR for a probe this
      // section never registered.
      ProbeModel probe = showSection(probe2);

      if ( (probe != null) && probe.initProbe(probe.getUnsupportedProbe()) ) {
        LazyComponent<ProbePanel> view = viewsById.get( probe2.getId() );
        view.whenCreated( probe::buildNodes );
      }
    }
  }

  private ProbeModel showSection(Probe2 probe2) {
    ProbeModel probe = probesById.get( probe2.getId() );

    /* for JFR, we must add this probe to the tree dynamically */
    if (isJfr() && (probe == null)) {
      // Registered with showInTree set, so the probe gets a tree node under this section and its
      // handler joins the custom group in RecordingManager.
      ProbeNode probeNode = new ProbeNode( probe2, getContext() );
      LazyComponent<ProbePanel> view = registerProbe(probeNode, true);  // N.B. true for JFR !
      viewsById.put(probe2.getId() , view);
      probe = probeNode;
    }

    return probe;
  }

  /**
   * Adds a new panel for the given probe if it is a custom probe
   * that is not one of the predefined probes.
   */
  private void findPanelFor(FrontendProbeMetaData probeConfig) {
    // custom probe added
    if (category.isJvmAndCustom() && Probe2.forName(probeConfig.getName()) == null) {
      // The new probe is shown in the tree and its nodes are built once its panel is created.
      ProbeModel probe = new ProbeModel(probeConfig, getContext());
      registerProbe(probe, true).whenCreated( probe::buildNodes );
    }
  }

  /**
   * The whole telemetry message goes to each probe it names. Calling viewCx.get() builds that
   * probe's panel if needed, and either tab may be missing.
   */
  private void applyStatusUpdate(ProbeTelemetryData data) {
    for (ProbeTelemetryData.SingleProbeData probeData : data.getProbeData()) {
      String probeName = probeData.getProbeName();
      LazyComponent<ProbePanel> viewCx = viewsByName.get(probeName);

      if (viewCx != null) {
        ProbePanel probeView = viewCx.get();
        GcTabContainer tabContainer = probeView.getTabContainer();

        if (tabContainer != null) {
          TelemetryGroupView telemetryView = (TelemetryGroupView) tabContainer.getTab( TelemetryTab.class );
          if (telemetryView != null)
            telemetryView.applyFilter( data );

          ProbeTrackerView probeTracker = (ProbeTrackerView) tabContainer.getTab( TrackerTab.class );
          if (probeTracker != null)
            probeTracker.applyTelemetry( data );
        }
      }
    }
  }

  /**
   * Like applyStatusUpdate, this builds each named probe's panel on demand and hands it the full
   * snapshot.
   */
  private void applyRecordingData(ProbeSnapshot data) {
    for (String probeName : data.getDataByProbe().keySet()) {
      LazyComponent<ProbePanel> viewCx = viewsByName.get(probeName);

      if (viewCx != null) {
        ProbePanel probeView = viewCx.get();
        probeView.applySnapshot(data);
      }
    }
  }
  
  /**
   * The data source is dropped first. Only live panels are checked, and those whose probe is not a
   * predefined ProbeNode are removed; custom probes whose panel was never built stay registered.
   * In JFR mode all tree children and index maps are then cleared so the next snapshot can
   * repopulate them.
   */
  @Override public void suspendSection() {
    setDataSource(null);

    List<ProbePanel> toRemove = new ArrayList<>();

    for (ProbePanel probeView : getLiveViews())
      if ( !(probeView.getProbe() instanceof ProbeNode) )
        toRemove.add( probeView );

    for (ProbePanel probeView : toRemove)
      removeView( probeView );

    for (ProbeHandler2 handler : probeHandlers.values()) {
      handler.suspend();
    }

    // JFR tree must be rebuilt for every snapshot
    if (isJfr()) {
      TreeBase viewSelector = getViewSelector();
      viewSelector.removeChildren( getSectionNode() );

      probesById.clear();
      viewsByName.clear();
      viewsById.clear();
    }

    super.suspendSection();
  }
  
  @Override public void pauseSection() {
    super.pauseSection();
    for (ProbeHandler2 handler : probeHandlers.values())
      handler.pause();
  }
  
  /**
   * Filters on isCreated before get, so walking live views never builds a panel.
   */
  private Collection<ProbePanel> getLiveViews() {
    return viewsById.values().stream()
      .filter( LazyValue::isCreated )
      .map( LazyValue::get )
      .collect( Collectors.toList() );
  }

  /**
   * Registers the predefined probes of this section's category
   * without adding them to the tree.
   */
  private void addDefaultProbes() {
    // Predefined probes get a tab but, with showInTree false, no tree node and no group
    // registration.
    for (Probe2 probe2 : Probe2.values())
      if (this.category == probe2.getCategory())
        registerProbe(new ProbeNode(probe2, getContext()), false);
  }

  /**
   * A probe whose id or name is already known replaces the earlier view in that map; the tab is
   * always added, the tree node and RecordingManager group entry only when showInTree is true.
   */
  private LazyComponent<ProbePanel> registerProbe(ProbeModel probe, boolean showInTree) {
    ProbeHandler2 handler = new ProbeHandler2(probe, this);
    probeHandlers.put(probe, handler);

    LazyComponent<ProbePanel> view = new LazyComponent<>( () -> new ProbePanel(this, probe) );
    viewsById.put(probe.getId(), view);
    viewsByName.put(probe.getName(), view);
    probesById.put(probe.getId(), probe);

    ViewTab tab = new ViewTab(probe.getTitle(), ProbePanel.class, view);

    TreeBase viewSelector = getViewSelector();

    if (showInTree) {
      viewSelector.addChild(tab, getSectionNode());
      getContext().getRecordingManager().registerProbeGroup( handler );
    }

    addTab(tab);

    return view;
  }

  /** Removes a probe panel from this section and from the tree. */
  private void removeView(ProbePanel view) {
    int probeId = view.getProbe().getId();
    viewsById.remove( probeId );
    probesById.remove( probeId );
    viewsByName.remove( view.getProbe().getName() );

    // The node is looked up before dispose, since findTreeNode matches the created panel by
    // identity.
    TreeNodeInfo node = findTreeNode(view);

    removeItem((ItemHost) view);
    view.dispose();

    if (node != null) {
      TreeBase viewSelector = getViewSelector();
      viewSelector.removeNode(node);
    }
  }

  /**
   * Scans only direct children of this section's node. ItemHost nodes whose item was never created
   * are skipped, because such a node cannot hold the given panel.
   */
  private TreeNodeInfo findTreeNode(ProbePanel view) {
    Enumeration e = getSectionNode().children();

    while (e.hasMoreElements()) {
      TreeNodeInfo node = (TreeNodeInfo) e.nextElement();
      Node2 nodeItem = node.getItem();
      Object item = nodeItem;

      if (nodeItem instanceof ItemHost) {
        ItemHost holder = (ItemHost) nodeItem;

        if (!holder.isItemCreated())
          continue;
        
        item = holder.getItem();
      }

      if (item == view) {
        return node;
      }
    }

    return null;
  }
  
  /**
   * Matches nodes by this object's runtime class and category, and throws if the section is not in
   * the view selector.
   */
  private TreeNodeInfo getSectionNode( ) {
    TreeBase viewSelector = getViewSelector();

    for( TreeNodeInfo node : viewSelector.getNodes(getClass()) ) {
      ProbesSection section = (ProbesSection) node.getItem();

      if (section.getCategory() == this.category)
        return node;
    }

    throw new RuntimeException( "Probes section with category " + this.category +
        " is not registered in view selector" ); //$NON-NLS-1$
  }
  
  private TreeBase getViewSelector( ) {
    return getContext().getMainWindow().getViewSelector();
  }

  @Override public Icon getIcon(boolean selected) {
    return selected ? TelemetryIcons.getSelectedIcon(category) : TelemetryIcons.getIcon(category);
  }

  /**
   * Returns the constant section id for every category, not the value passed to setTitle in the
   * constructor.
   */
  @Override public String getTitle() {
    return PROBES_SECTION_ID;
  }
  
  @Override public void onProfileData(GcSnapshot profileData) {
    for ( ProbePanel probeView : getLiveViews() )
      probeView.setProfileData(profileData);
  }
  
  /**
   * Each lazy view gets a subscription with the value 100 that hands it the new data via
   * updateProfileData; only non-null subscriptions are kept for reloadSection to remove.
   */
  @Override public void onProfileDataUpdate(GcSnapshot data, ProfilerLoader loader) {
    setDataSource( loader.getProbeDataSource() );
    for (LazyComponent<ProbePanel> view : viewsById.values()) {
      LazyValue.Subscription subscription =
        view.subscribe(100, (probePanel) -> { probePanel.updateProfileData(data); });
      if (subscription != null) {
        subscriptions.add(subscription);
      }
    }
  }
  
  @Override public void reloadSection() {
    super.reloadSection();
    for (LazyValue.Subscription subscription : subscriptions) {
      subscription.remove();
    }
    subscriptions.clear();
  }
  
  public void refreshSelectedView() {
    ProbePanel panel = getSelectedView();
    if (panel != null)
      panel.refresh();
  }

  private ProbePanel getSelectedView() {
    Object item = getViewSelector().getSelectedItem();
    
    if (item instanceof ProbePanel) {
      return (ProbePanel) item;
    }
    else {
      return null;
    }
  }
  
  /**
   * The selected panel is left out; refreshSelectedView handles it.
   */
  public void refreshActiveViews() {
    ProbePanel panel = getSelectedView();
    
    for ( ProbePanel probeView : getLiveViews() )
      if ( probeView.isActive() && (probeView != panel) )
        probeView.refresh();
  }
  
  /**
   * Only JVM-and-custom categories list view types, read from a throwaway panel built with every
   * feature on. Its handler stays in probeHandlers, so getProbeHandlers and the suspend and pause
   * loops include it.
   */
  @Override public List<ViewPanel<FrontendContext>> getSections() {
    if (category.isJvmAndCustom()) {
      // create a dummy view and get custom view types out
      GcTabContainer container = createDummyView();

      List<ViewPanel<FrontendContext>> sections = container.getViews();

      TelemetryGroupView telemetryView = (TelemetryGroupView) container.getTab( TelemetryTab.class );
      telemetryView.resetGroups();

      return sections;
    }
    
    return Collections. <ViewPanel<FrontendContext>>emptyList();
  }

  /**
   * Precondition: the selected tree item is a ProbePanel; with assertions off a different
   * selection fails with NullPointerException.
   */
  @Override public List<? extends ValueProvider<ViewPanel<FrontendContext>>> getSectionItems() {
    ProbePanel probePanel = getSelectedView();
    assert probePanel != null;

    return probePanel.getTabContainer().getViews();
  }

  /**
   * Matches the probeid option case-insensitively against registered names, as given or in
   * internal form. A match counts as false if the snapshot state is available, has probes and
   * reports the probe as not recorded. With no match, only JVM-and-custom categories accept the
   * id; without the option the answer is false.
   */
  @Override public boolean hasPanelFor(ExportTarget exportTarget) {
    String probeName = exportTarget.getOptions().getProperty( PROBE_ID_PARAM );
    
    if (probeName != null) {
      String internalName = FrontendProbeMetaData.toInternalName(probeName);
      
      for (String existingProbeName : viewsByName.keySet()) {
        if (  existingProbeName.equalsIgnoreCase(probeName)
           || existingProbeName.equalsIgnoreCase(internalName) ) {
          EventBus eventBus = getContext().getEventBus();
          
          // in offline mode, need to be sure the probe hasn't been disabled
          SnapshotReader.RecordedState state = eventBus.getRecordedState();
          
          if (  state.isAvailable() && state.hasAnyProbe()
             && isProbeDisabled( probeName, internalName, state ) ) {
            System.err.println( state.getLastFailure()
                                     .getMessage( eventBus.getSnapshotFile().getName()) );
            return false;
          }

          return true;
        }
      }

      return category.isJvmAndCustom();
    }
    else {
      return false;
    }
  }
  
  private GcTabContainer createDummyView() {
    // Anonymous metadata named "dummy" with custom types, control-object view, one plain custom
    // telemetry, payload and events switched on, so the container offers every view type.
    FrontendProbeMetaData probeConfig = new FrontendProbeMetaData() {
      @Override public String getName() {
        return "dummy";
      }
    };

    probeConfig.customTypeNames();
    probeConfig.controlObjectView( true );
    probeConfig.telemetry( true );
    probeConfig.addCustomTelemetry("dummy", Unit.PLAIN, 0, "", false);
    probeConfig.payload( true );
    probeConfig.events( true );

    ProbeModel probe = new ProbeModel(probeConfig, getContext());
    probeHandlers.put(probe, new ProbeHandler2(probe, this));

    ProbePanel probeView = new ProbePanel(this, probe);
    probe.buildNodes(probeView);
    return new GcTabContainer(probe, probeView);
  }

  /**
   * Tries the given name, then the internal form; a probe with no recorded state in either form
   * counts as disabled.
   */
  private boolean isProbeDisabled(String probeName, String internalName, SnapshotReader.RecordedState state) {
    SnapshotReader.ProbeRecordedState probeState = state.getProbeState(probeName);
    
    if ( probeState == null )
      probeState = state.getProbeState( internalName );
    
    if ( probeState == null )
      return true;
    
    return !probeState.isRecorded();
  }

  @Override public List<CliOption> getCliOptions() {
    return Collections.singletonList( PROBE_ID_OPTION );
  }
  
  /**
   * Resolves the probeid option (as given, then internal form) to a panel, selects it in the tree,
   * then selects the named view, applies the options to it, activates it and refreshes the
   * session. Each lookup failure prints an error and returns false, and a false from setOptions
   * ends the call with no message of its own.
   */
  @Override public boolean applyProperties(Properties properties, String viewName) {
    String probeName = properties.getProperty( PROBE_ID_PARAM );

    if ( (probeName == null) || probeName.isEmpty() ) {
      CommandLine.printError(
        FrontendMessages.getMessage("specify.view.option.0.to.select.probe.console", PROBE_ID_PARAM) ); //$NON-NLS-1$
      return false;
    }
    
    ProbePanel selectedProbeView = findViewByName( probeName );

    if (selectedProbeView == null) {
      // try the internal probe name
      String altProbeName = FrontendProbeMetaData.toInternalName(probeName);
      selectedProbeView = findViewByName(altProbeName);
    }

    if (selectedProbeView == null) {
      CommandLine.printError(FrontendMessages.getMessage("probe.id.0.not.found.in.snapshot.console", probeName)); //$NON-NLS-1$
      return false;
    }

    // The cast assumes every ProbePanel is also a tree Node2.
    getViewSelector().select( (Node2) selectedProbeView );

    GcTabContainer tabContainer = selectedProbeView.getTabContainer();

    if (!tabContainer.selectView(viewName)) {
      CommandLine.printError(FrontendMessages.getMessage("view.name.0.not.found.for.probe.id.1.console", viewName, probeName)); //$NON-NLS-1$
      return false;
    }

    ProbeTabView viewSection = tabContainer.getSelectedView();

    if (!viewSection.setOptions(properties))
      return false;

    viewSection.activate();
    getContext().getSession().refresh();

    return true;
  }
  
  /**
   * Calling get() builds the panel on first lookup; null only for an unregistered name.
   */
  public ProbePanel findViewByName(String name) {
    LazyComponent<ProbePanel> view = viewsByName.get(name);

    return (view != null) ? view.get() : null;
  }

  public ProbePanel findViewById(int id) {
    LazyComponent<ProbePanel> view = viewsById.get(id);

    return (view != null) ? view.get() : null;
  }

  /**
   * Takes the same lock as the query methods, so a query never sees the source change partway
   * through.
   */
  public void setDataSource(CallTreeBuilder source) {
    synchronized (lock) {
      this.dataSource = source;
    }
  }
  
  /**
   * Requires a source set through setDataSource; after suspendSection clears it, queries have no
   * source until the next profile data update.
   */
  public List<ObjectLocation> getProbeData(ProbeEvent listener) {
    synchronized (lock) {
      return dataSource.getLocations(listener);
    }
  }
  
  public CallTreeNode getProbeRecords( Iterator<ProbeEvent> it,
                                       boolean cumulate, boolean splitPerId ) {
    synchronized (lock) {
      return dataSource.buildCallTree(it, cumulate, splitPerId);
    }
  }
  
  public Collection<HotspotValue> getProbeSummaries( Iterator<ProbeEvent> it ) {
    synchronized (lock) {
      return dataSource.getHotspots(it);
    }
  }

  /**
   * Only looks up the handler registered for the probe; it creates nothing and returns null for an
   * unknown probe.
   */
  public ProbeHandler2 addSection(ProbeModel probe) {
    return probeHandlers.get(probe);
  }

  public Collection<ProbeHandler2> getProbeHandlers() {
    return probeHandlers.values();
  }
}
