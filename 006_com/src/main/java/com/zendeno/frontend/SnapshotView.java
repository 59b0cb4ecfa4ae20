/*
 * Swing panel that shows a snapshot as a navigator list of section views beside a card panel. It
 * also holds the snapshot's model data, which the views read through the resolver and selector
 * interfaces. Data arrives in two ways: load swaps in finished model objects, and onResponse
 * receives load results, bookmark batches and time updates from the session controller. A
 * successful load response starts a chain of Runnables (LoadSnapshotTask, LoadCompleteTask, then
 * ReloadTask, or an ExportThread in console mode), while saving and opening snapshot files go
 * through onBeforeSave and onLoaded. initialize must run before any method that touches sections
 * or the navigator.
 */
package com.zendeno.frontend;

import com.google.common.collect.Lists;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ThreadInfoResponse;
import com.zendeno.core.comm.response.ExpansionInfo;
import com.zendeno.core.comm.response.ObjectTable;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.SessionStatusMessage;
import com.zendeno.core.comm.response.SnapshotLoadResponse;
import com.zendeno.core.comm.response.tree.PackageNode;
import com.zendeno.core.comm.response.StatusUpdateResponse;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.model2.SessionListener;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.lookup.ClassMap;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.CallFormatter;
import com.zendeno.frontend.export.DetailPanel;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.common.export.MethodNameResolver;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.export.SplitCardPanel;
import com.zendeno.frontend.tree.ProbeTypes;
import com.zendeno.frontend.ui.GlobalFilterPanel;
import com.zendeno.frontend.views.BaseView;
import com.zendeno.frontend.views.HeapWalkerView;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.views.LiveMemoryView;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.views.ProbesView;
import com.zendeno.frontend.views.TelemetryView;
import com.zendeno.frontend.views.ThreadsView;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;

import java.awt.Cursor;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.navtree.ViewSelector;

import net.miginfocom.swing.MigLayout;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class SnapshotView extends JPanel
    implements SessionListener, ExpansionInfo, ResponseListener, MethodNameResolver,
    com.zendeno.frontend.export.SelectorModel {
  public static final Icon expectingIcon = FrontendUtil.loadImage("expecting_view_data_16.png");
  public static final Icon detachedIcon = FrontendUtil
      .loadImage("detached_16.png");
  private static final Icon sectionsIcon = FrontendUtil.loadImage("sections.png");
  /**
   * Shared unmodifiable result that recordsBetween returns when nothing matches; adding to it
   * throws UnsupportedOperationException.
   */
  private static final List emptyList = Collections.unmodifiableList(new ArrayList());
  /**
   * Read directly by the task classes in this package, for example LoadErrorDialogTask and
   * LoadSnapshotTask.
   */
  FrontendFrame frontend;
  private ClassLookup objectStore;
  private Map methodNames;
  private Map classNames;
  private ObjectTable dataSource;
  private Map descriptions;
  private PackageNode leftStats;
  private PackageNode rightStats;
  /**
   * Bookmarks; null until initModels runs and replaced with a new list on every reset. The
   * synchronized methods below lock this view while using it.
   */
  private List records;
  private ProbeTypes rootNode;
  /**
   * Section views in navigator order, fixed by createSections; every fan-out method and
   * FinishLoadTask visit them in this order.
   */
  List sections;
  ViewSelector navigator;
  /**
   * Starts true; load queues ClearLoadingTask only while this flag is set.
   */
  private boolean active = true;
  /**
   * Session time at the last status update, set by handleTimeMessage and used as the base of
   * getCurrentTime.
   */
  private int startOffset;
  /**
   * Local clock divided by 10 at the last status update; getCurrentTime adds the ticks elapsed
   * since then.
   */
  private long startTime;

  public SnapshotView(FrontendFrame frontend) {
    this.frontend = frontend;
  }

  /**
   * Order matters: createLayout adds the navigator that createSections builds, and the listeners
   * are registered last, so responses only reach a fully built view.
   */
  public void initialize() {
    this.createSections();
    this.createLayout();
    this.registerListeners();
  }

  public ViewSelector getNavigator() {
    return this.navigator;
  }

  public String getTitle() {
    // Throws ClassCastException if the selected navigator item is not a SplitCardPanel.
    SplitCardPanel selected = (SplitCardPanel)this.navigator.getSelectedItem();
    return selected.getPanelTitle();
  }

  @Override
  public ClassLookup getIndex() {
    return this.objectStore;
  }

  @Override
  public Map getByIdentity() {
    return this.methodNames;
  }

  @Override
  public Map getByAddress() {
    return this.classNames;
  }

  @Override
  public Map getPrimaryMap() {
    // These three map getters return null while no ObjectTable exists, that is, before initModels
    // or load has run.
    return this.dataSource == null ? null : this.dataSource.getPrimaryMap();
  }

  @Override
  public Map getSecondaryMap() {
    return this.dataSource == null ? null : this.dataSource.getSecondaryMap();
  }

  @Override
  public Map getActiveMap() {
    return this.dataSource == null ? null : this.dataSource.getActiveMap();
  }

  @Override
  public PackageNode getRoot() {
    return this.leftStats;
  }

  @Override
  public PackageNode getArrayRoot() {
    return this.rightStats;
  }

  /** Type info for resolving class names in the selectors: the class index. */
  @Override
  public ClassLookup getCurrentTypeInfo() {
    return getIndex();
  }

  /** A snapshot is always selectable (as SnapshotPair). */
  @Override
  public boolean isSingleSelection() {
    return true;
  }

  @Override
  public boolean isCommunicationStopped() {
    return this.frontend.getSessionControl().isCommunicationStopped();
  }

  public Map getPropertyMap() {
    return this.frontend.getSessionControl().getStatistics();
  }

  public ProbeTypes getRootNode() {
    return this.rootNode;
  }

  /**
   * Collects bookmarks whose timestamp lies in the inclusive range from..to; the result list is
   * allocated only on the first hit. Example: with bookmarks at 90, 100 and 200,
   * recordsBetween(100, 200) returns the last two, and recordsBetween(300, 400) returns the shared
   * emptyList.
   */
  public synchronized List recordsBetween(long from, long to) {
    ArrayList result = null;
    if(this.records != null) {
      Iterator iterator = this.records.iterator();

      while(iterator.hasNext()) {
        Bookmark bookmark = (Bookmark)iterator.next();
        int timestamp = bookmark.getTimestamp();
        if((long)timestamp >= from && (long)timestamp <= to) {
          if(result == null) {
            result = new ArrayList();
          }

          result.add(bookmark);
        }
      }
    }

    return result == null ? emptyList : result;
  }

  public synchronized void addRecord(Bookmark bookmark, JComponent source) {
    this.records.add(bookmark);
    this.frontend.runLater(bookmark, source);
  }

  public synchronized void removeRecord(Bookmark bookmark, JComponent source) {
    this.records.remove(bookmark);
    this.frontend.runLater(bookmark, source);
  }

  /**
   * Sorts a copy, so records keeps insertion order; Collections.sort requires the bookmarks to be
   * mutually Comparable.
   */
  public synchronized ArrayList getSortedRecords() {
    ArrayList sorted = new ArrayList(this.records);
    Collections.sort(sorted);
    return sorted;
  }

  /**
   * Unboxes the id, so unlike findMethod a null id throws NullPointerException.
   */
  public HeapClassData findClass(Long id) {
    return (HeapClassData)this.objectStore.get(id.longValue());
  }

  public MethodInfo2 findMethod(Long id) {
    if(id == null) {
      return null;
    } else {
      // Id 1 resolves to MethodInfo2.EMPTY without a lookup; any other id is looked up in the data
      // source's primary map, and an unknown id yields whatever that map returns for it.
      return id.longValue() == 1L ? MethodInfo2.EMPTY
          : (MethodInfo2)this.getPrimaryMap().get(id);
    }
  }

  // Extrapolates the last reported session time in units of 10 ms
  public int getCurrentTime() {
    // Example: a status update reporting an elapsed time of 50000 sets startOffset to 5; if 300 ms
    // pass, the tick difference is 30 and this returns 35.
    return this.startOffset + (int)((System.currentTimeMillis() / 10L
        - this.startTime));
  }

  /** Session time (10 ms ticks) at the last status update; telemetry times are shifted by it. */
  public int getTimeOrigin() {
    return this.startOffset;
  }

  public int getTimeInSeconds() {
    return (int)(this.frontend.getSessionControl().getStartTime()
        / 10000L);
  }

  public boolean isActive() {
    return this.active;
  }

  /**
   * Passing true suspends the extra and view-menu actions; the new-session action is enabled only
   * when inactive and the controller's default-action flag is false. Only activation reloads the
   * session's filters, replaces all models through reset, and reselects the navigator item.
   */
  public void setActive(boolean active) {
    this.active = active;
    this.frontend.getExtraAction().setSuspended(active);
    this.frontend.getViewMenuAction().setSuspended(active);
    boolean defaultAction = this.frontend.getSessionControl().getDefaultAction();
    this.frontend.getNewSessionAction2().setEnabled(!active && !defaultAction);
    if(active) {
      GlobalFilterPanel.loadFilters(this.frontend.getSession2().getExtraSettings().getFilters(), this.frontend);
      this.reset();
      this.navigator.reselect();
    }

  }

  /**
   * initModels assigns new, empty model objects and leaves the old ones untouched, so maps handed
   * out earlier keep their contents; the describeMethod cache is emptied as well. Each view is
   * then told to clear, and the message dialog is blanked if one exists.
   */
  public void reset() {
    this.initModels();
    Iterator iterator = this.sections.iterator();

    while(iterator.hasNext()) {
      BaseView view = (BaseView)iterator.next();
      view.onClear();
    }

    DetailPanel detailPanel = this.frontend.getMessageDialog();
    if(detailPanel != null) {
      detailPanel.showDetails("");
    }

  }

  private void initModels() {
    this.objectStore = new ClassMap();
    this.methodNames = new HashMap();
    this.classNames = new HashMap();
    this.dataSource = new ObjectTable();
    this.descriptions = new HashMap();
    this.leftStats = new PackageNode();
    this.rightStats = new PackageNode();
    this.records = new ArrayList();
  }

  public void refreshNavigator() {
    FrontendUtil.invokeSafely(new RepaintNavigatorTask(this));
  }

  public void broadcastRefresh() {
    Iterator iterator = this.sections.iterator();

    while(iterator.hasNext()) {
      BaseView view = (BaseView)iterator.next();
      view.onShow();
    }

  }

  /**
   * Sections get onSessionStart only when the default-action flag is false; the navigator repaints
   * in either case.
   */
  public void refreshView() {
    if(!this.frontend.getSessionControl().getDefaultAction()) {
      this.pauseSections();
    }

    this.navigator.repaint();
  }

  /**
   * Each view unloads its snapshot first, then SetLoadingTask is queued to make the view active
   * again, the cursor is reset, and finally each view refreshes.
   */
  public void endLoading() {
    Iterator iterator = this.sections.iterator();

    while(iterator.hasNext()) {
      BaseView view = (BaseView)iterator.next();
      view.onSnapshotUnload();
    }

    FrontendUtil.invokeSafely(new SetLoadingTask(this));
    this.frontend.setCursor(Cursor.getDefaultCursor());
    iterator = this.sections.iterator();

    while(iterator.hasNext()) {
      BaseView view = (BaseView)iterator.next();
      view.onRefresh();
    }

  }

  public void scheduleUpdate() {
    FrontendUtil.invokeSafely(new FinishLoadTask(this));
  }

  final void pauseSections() {
    Iterator iterator = this.sections.iterator();

    while(iterator.hasNext()) {
      BaseView view = (BaseView)iterator.next();
      view.onSessionStart();
    }

  }

  public void finishUpdate() {
    this.frontend.setCursor(Cursor.getDefaultCursor());
    this.frontend.saveExternalKey();
    this.frontend.clearRequests();
    Iterator iterator = this.sections.iterator();

    while(iterator.hasNext()) {
      BaseView view = (BaseView)iterator.next();
      view.onRefresh();
    }

  }

  public void prepareSections() {
    Iterator iterator = this.sections.iterator();

    while(iterator.hasNext()) {
      BaseView view = (BaseView)iterator.next();
      view.onSessionStop();
    }

  }

  /**
   * Takes the model objects of a finished load. dataSource must be non-null because its secondary
   * map is read at once, and each descriptor's remote instance id is passed to getCachedValue.
   */
  public void load(ClassLookup objectStore, Map methodNames, Map classNames,
      ObjectTable dataSource, PackageNode leftStats, PackageNode rightStats) {
    this.objectStore = objectStore;
    this.methodNames = methodNames;
    this.classNames = classNames;
    this.dataSource = dataSource;
    Iterator iterator = dataSource.getSecondaryMap().values().iterator();

    while(iterator.hasNext()) {
      ExecutionSiteDescriptor descriptor = (ExecutionSiteDescriptor)iterator.next();
      FrontendApplication.getInstance().getCachedValue(descriptor.getRemoteInstanceId());
    }

    this.leftStats = leftStats;
    this.rightStats = rightStats;
    // The flag is read on the calling thread; ClearLoadingTask later clears it through
    // setActive(false).
    if(this.active) {
      FrontendUtil.invokeSafely(new ClearLoadingTask(this));
    }

  }

  @Override
  public void onResponse(ResponseEvent event) {
    // Dispatches the four response types registered in registerListeners: the load result goes to
    // handleLoadMessage, bookmark batches go to addRecords, and the status update goes to
    // handleTimeMessage. Any other response is ignored.
    ProfilingData response = event.getResponse();
    if(response instanceof SnapshotLoadResponse) {
      this.handleLoadMessage((SnapshotLoadResponse)response);
    } else if(response instanceof ThreadInfoResponse) {
      this.handleDataMessage((ThreadInfoResponse)response);
    } else if(response instanceof SessionStatusMessage) {
      this.handleRecordsMessage((SessionStatusMessage)response);
    } else if(response instanceof StatusUpdateResponse) {
      this.handleTimeMessage((StatusUpdateResponse)response);
    }

  }

  public void setPage(SplitCardPanel page) {
    this.navigator.selectItem(page);
  }

  /**
   * Compares the exact runtime class, so a subclass of type is never matched. Returns the first
   * match in section order, or null. With two ProbesView sections, this returns the DATABASES one.
   */
  public SectionContainer findSection(Class type) {
    Iterator iterator = this.sections.iterator();

    BaseView view;
    do {
      if(!iterator.hasNext()) {
        return null;
      }

      view = (BaseView)iterator.next();
    } while(view.getClass() != type);

    return (SectionContainer)type.cast(view);
  }

  /**
   * Uses the same exact-class test as findSection but collects every match, for example both
   * ProbesView sections.
   */
  public Collection findSections(Class type) {
    ArrayList result = Lists.newArrayList();
    Iterator iterator = this.sections.iterator();

    while(iterator.hasNext()) {
      BaseView view = (BaseView)iterator.next();
      if(view.getClass() == type) {
        result.add(type.cast(view));
      }
    }

    return result;
  }

  @Override
  public void onBeforeSave(ProfileData profileData) {
    // The label carries the session XML and the index carries the session id; onLoaded reads them
    // back from these same fields. After the controller and each view add their data, every record
    // is appended to the list returned by getEntries.
    profileData.setLabel(this.frontend.getSession2().toXmlString());
    profileData.setIndex(this.frontend.getSessionControl().getSessionId());
    this.frontend.getSessionControl().saveTo(profileData);
    Iterator iterator = this.sections.iterator();

    while(iterator.hasNext()) {
      BaseView view = (BaseView)iterator.next();
      view.addProfileData(profileData);
    }

    List bookmarks = profileData.getEntries();
    Iterator recordIterator = this.records.iterator();

    while(recordIterator.hasNext()) {
      Bookmark bookmark = (Bookmark)recordIterator.next();
      bookmarks.add(bookmark);
    }

  }

  @Override
  public void onLoaded(ProfileData profileData) {
    Session session = this.frontend.getSession2();
    // For a complete snapshot, this session's element is picked out of the label's XML by index,
    // and a missing or unparsable element leaves the session unchanged. Otherwise the whole label
    // is loaded as session XML and the saved bookmarks are added to records.
    if(profileData.isComplete()) {
      Element element = this
          .parseXml(profileData.getLabel(), profileData.getIndex());
      if(element != null) {
        session.readFrom(element);
      }
    } else {
      session.loadFromXml(profileData.getLabel());
      this.records.addAll(profileData.getEntries());
    }

    // The rest of the load runs in finishSnapshotLoad through ApplyLoadedSnapshotTask.
    FrontendUtil.invokeSafely(new ApplyLoadedSnapshotTask(this, profileData));
  }

  final void finishSnapshotLoad(ProfileData profileData) {
    this.frontend.getStatusBar().refresh();
    this.frontend.getSessionControl().loadFrom(profileData);
    Iterator iterator = this.sections.iterator();

    while(iterator.hasNext()) {
      BaseView view = (BaseView)iterator.next();
      view.removeProfileData(profileData);
    }

    // Only complete snapshots switch the heap walker to analyzing; findSection returns the single
    // HeapWalkerView added in createSections.
    if(profileData.isComplete()) {
      ((HeapWalkerView)this.findSection(HeapWalkerView.class))
          .getHeapWalker().setAnalyzing(true);
    }

    // In console mode the export application also receives this session.
    if(FrontendApplication.getInstance().isConsoleMode()) {
      FrontendExportApplication.setSession(this.frontend.getSession2());
    }

  }

  /**
   * Returns null for a null or empty string, and for a parse failure after printing its stack
   * trace. Otherwise it returns what ConfigStore.findSession finds under the root for the id in
   * decimal string form.
   */
  private Element parseXml(String xml, int sessionId) {
    if(xml != null && xml.length() != 0) {
      StringReader reader = new StringReader(xml);

      Object document;
      try {
        SAXBuilder builder = new SAXBuilder();
        // the configuration never needs external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        document = builder.build(reader);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }

      Element root = ((Document)document).getRootElement();
      return ConfigStore.findSession(root, String.valueOf(sessionId));
    } else {
      return null;
    }
  }

  public void onRefresh() {
    Iterator iterator = this.sections.iterator();

    while(iterator.hasNext()) {
      BaseView view = (BaseView)iterator.next();
      view.onRefresh();
    }

  }

  /**
   * The array order sets both the navigator order and the order in which every fan-out method
   * visits the views. LiveMemoryView gets the heap walker of the HeapWalkerView created here, so
   * both use the same instance. Arrays.asList gives a fixed-size list, so sections cannot be added
   * or removed later.
   */
  private void createSections() {
    this.rootNode = new ProbeTypes();
    HeapWalkerView heapWalkerView = new HeapWalkerView(this.frontend);
    this.sections = Arrays.asList(
        new BaseView[] { new LiveMemoryView(this.frontend,
            heapWalkerView.getHeapWalker()), heapWalkerView,
            new CpuView(this.frontend), new ThreadsView(this.frontend),
            new MonitorsView(this.frontend), new TelemetryView(this.frontend),
            new ProbesView(this.frontend, ConfigCategory.DATABASES),
            new ProbesView(this.frontend, ConfigCategory.PROBES) });
    this.navigator = new ViewSelector(190, sectionsIcon);
    this.navigator.addItems(this.sections);
  }

  private void createLayout() {
    // Three gapless columns (navigator, vertical separator, growing card panel) and two rows. The
    // horizontal separator spans the first row, wrap moves the rest to the second row, and that
    // row takes the extra height.
    this.setLayout(new MigLayout("insets 0, wrap", "[]0[]0[grow]",
        "[]0[grow]"));
    this.add(SwingUtils.horizontalSeparator(), "spanx, growx");
    this.add(this.navigator, "growy");
    this.add(SwingUtils.verticalSeparator(), "growy");
    this.add(this.navigator.getCardPanel(), "grow");
  }

  private void registerListeners() {
    ProfilingSessionController controller = this.frontend
        .getSessionControl();
    controller.addMessageHandler(SnapshotLoadResponse.class, this);
    controller.addMessageHandler(ThreadInfoResponse.class, this, 10);
    controller.addMessageHandler(SessionStatusMessage.class, this, 10);
    controller.addMessageHandler(StatusUpdateResponse.class, this);
  }

  private void handleLoadMessage(SnapshotLoadResponse response) {
    ProfilingSessionController controller = this.frontend
        .getSessionControl();
    // The load response ends the snapshot's opening: its progress dialog is closed either way.
    FrontendUtil.invokeSafely(new CloseWindowTask(controller));
    // A heap dump (HPROF, PHD) is read in this process and its load response carries no protocol version.
    if(!controller.isExternalSnapshot() && response.getProtocolVersion() <= SnapshotLoadResponse.STATUS_NONE) {
      FrontendUtil.invokeSafely(new LoadErrorDialogTask(this, response, controller));
    } else {
      // External snapshots always take this path, whatever version their response carries.
      FrontendUtil.invokeSafely(new LoadSnapshotTask(this, controller));
    }

  }

  /**
   * Returns the first section whose hasSection accepts the request, or null if none does.
   */
  public SectionContainer getSectionFor(ExportRequest feature) {
    Iterator iterator = this.sections.iterator();

    BaseView view;
    do {
      if(!iterator.hasNext()) {
        return null;
      }

      view = (BaseView)iterator.next();
    } while(!view.hasSection(feature));

    return view;
  }

  /**
   * Returns the first non-null ExportView that any section yields for the request, passing flag
   * through unchanged, or null if none does.
   */
  public ExportView findCollectionFor(ExportRequest feature, boolean flag) {
    Iterator iterator = this.sections.iterator();

    ExportView exportView;
    do {
      if(!iterator.hasNext()) {
        return null;
      }

      BaseView view = (BaseView)iterator.next();
      exportView = view.findSection(feature, flag);
    } while(exportView == null);

    return exportView;
  }

  /**
   * Console help output: for each export view found among every section's panels, prints its name
   * and its combined options.
   */
  public void printOptionsForAll() {
    Iterator iterator = this.sections.iterator();

    while(iterator.hasNext()) {
      BaseView view = (BaseView)iterator.next();
      Iterator panels = view.getSections(true).iterator();

      while(panels.hasNext()) {
        BaseViewPanel panel = (BaseViewPanel)panels.next();
        ExportView exportView = ExportView.exportViewOf(panel);
        if(exportView != null) {
          this.printOptionsFor(exportView, view.getExtraSections());
        }
      }
    }

  }

  private void printOptionsFor(ExportView exportView, List sectionOptions) {
    String commandName = exportView.getDefaultFileName();
    if(commandName != null) {
      System.out.println("* " + commandName);
      // Section-level options come first, then the view's own columns; a view without a default
      // file name prints nothing, and the options block appears only when the combined list is
      // non-empty.
      ArrayList options = new ArrayList();
      if(sectionOptions != null) {
        options.addAll(sectionOptions);
      }

      List viewOptions = exportView.getColumns2();
      if(viewOptions != null) {
        options.addAll(viewOptions);
      }

      if(options.size() > 0) {
        System.out.println("  options: ");
        CommandLineApplication.printOptionList(options);
        System.out.println();
      }

    }
  }

  /**
   * Synchronized on this view, like the record methods. Console mode runs the export on a new
   * thread; otherwise the views and navigator are refreshed through ReloadTask.
   */
  final synchronized void startExport() {
    if(FrontendApplication.getInstance().isConsoleMode()) {
      (new ExportThread(this)).start();
    } else {
      FrontendUtil.invokeSafely(new ReloadTask(this));
    }

  }

  private void handleTimeMessage(StatusUpdateResponse message) {
    // Besides syncing the stop action's recording state, this stores the reported elapsed time and
    // the local clock as ticks for getCurrentTime; for example, an elapsed time of 123456 gives a
    // startOffset of 12.
    this.frontend.getStopAction().setRecordingAsync(message.getState(), false);
    this.startOffset = (int)(message.getElapsedTime() / 10000L);
    this.startTime = System.currentTimeMillis() / 10L;
  }

  private void handleRecordsMessage(SessionStatusMessage message) {
    Bookmark[] bookmarks = message.getProbeData();
    this.addRecords(bookmarks);
  }

  private void handleDataMessage(ThreadInfoResponse message) {
    Bookmark[] bookmarks = message.getData();
    this.addRecords(bookmarks);
  }

  /**
   * An empty array causes no change and no notification. Otherwise all bookmarks are appended, and
   * frontend.runLater is called with a null bookmark and this view as the source.
   */
  private void addRecords(Bookmark[] bookmarks) {
    if(bookmarks.length > 0) {
      this.records.addAll(Arrays.asList(bookmarks));
      this.frontend.runLater(null, this);
    }

  }

  /**
   * Each successfully built description is cached by id until reset. The placeholders for an
   * unknown method or class are not cached, so the lookup repeats on later calls; a null id gives
   * the unknown-method placeholder.
   */
  public String describeMethod(Long id, GroupingType groupingType) {
    String description = (String)this.descriptions.get(id);
    if(description == null) {
      MethodInfo2 method = this.findMethod(id);
      if(method == null) {
        description = "<unknown method>";
      } else {
        HeapClassData classData = method.getDeclaringType();
        if(classData == null) {
          description = "<unknown class>";
        } else {
          StringBuilder builder = new StringBuilder();
          CallFormatter.appendCallSite(builder, classData, method, 0, groupingType, true, true,
              this);
          description = builder.toString();
          this.descriptions.put(id, description);
        }
      }
    }

    return description;
  }

}
