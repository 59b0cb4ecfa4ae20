/*
 * Hosts the main window content: a list of section actions on the left and a card panel of section
 * views in the center, plus the shared model data those views read. The constructor only stores
 * the window, and initialize must then run once to build the views, lay them out and register this
 * panel for load results, thread infos and event commands. Incoming responses are routed by type
 * into the record list, the thread map or the snapshot reload path, while clearData, setData and
 * applyState replace or fill the lookup maps. The record methods are synchronized on this panel,
 * so additions, removals and range queries do not interleave.
 */
package com.zendeno.frontend;

import com.zendeno.app.ApplicationUtil;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.SwingLafUtils;
import com.app.ui.FillLayeredPane;
import com.app.ui.InsetCardLayout;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.messages.DataMessage;
import com.zendeno.core.comm.messages.EventCommand;
import com.zendeno.core.comm.messages.LoadResult;
import com.zendeno.core.comm.messages.ThreadInfosMessage;
import com.zendeno.core.comm.calltree.PathNode;
import com.zendeno.core.comm.settings.AggregationSettings;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodRef;
import com.zendeno.core.model.ProfileNode;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.state.TraceStream;
import com.zendeno.core.state.ViewStateHandler;
import com.zendeno.frontend.actions2.CallTreeAction;
import com.zendeno.frontend.actions2.HeapWalkerAction;
import com.zendeno.frontend.actions2.MainViewAction;
import com.zendeno.frontend.actions2.Model;
import com.zendeno.frontend.actions2.SectionAction;
import com.zendeno.frontend.actions2.ViewAction;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.view.ActionView;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.view.DockableView;
import com.zendeno.frontend.view.HeapWalkerView;
import com.zendeno.frontend.view.MemoryView;
import com.zendeno.frontend.view.ModelView;
import com.zendeno.frontend.view.SectionView;
import com.zendeno.frontend.view.ThreadsView;
import com.zendeno.frontend.detail.CallLabelFormatter;
import com.zendeno.frontend.detail.ViewFilterPanel;
import com.zendeno.frontend.detail.tree.AnnotationRegistry;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The main panel of the application that contains the left-most section view list as well as the current view in the
 * center.
 */
public class MainViewPanel extends JPanel implements ListSelectionListener, ResponseListener, ViewStateHandler,
DataMessage {
  public static final  Icon expectingDataIcon    = FrontendUtil.loadImage("expecting_view_data_16.png");
  private static final Icon sectionsIcon         = FrontendUtil.loadImage("sections.png");
  private static final Icon sectionsNbIcon       = FrontendUtil.loadImage("sections_nb.png");

  /**
   * Preferred and minimum size of the section list's scroll pane, and preferred size of the west
   * panel that holds it.
   */
  private static final Dimension               sectionListSize = new Dimension(130, 100);
  /**
   * Preferred size of every section cell, applied by SectionCellRenderer.
   */
  private static final Dimension               cellSize        = new Dimension(100, 70);
  /**
   * Shared unmodifiable result that getRecordsInRange returns when nothing matches, so callers
   * must not add to a returned list.
   */
  private static final List<ProfileNode>       emptyRecords    = Collections.unmodifiableList(new ArrayList<ProfileNode>());

  private MainWindow frame;

  // model
  private          Map<Long, ClassInfo>    classesById;
  /**
   * The lookup maps and call tree are replaced wholesale by clearData and setData, never cleared
   * in place; they stay null until one of those runs.
   */
  private          Map<Long, ClassInfo>    classesByKey;
  private          Map<Long, ClassInfo>    classesByName;
  private          Map<Long, MethodRef>    methodsById;
  /**
   * Formatted method labels keyed by method id, filled by getMethodDescription and reset only by
   * clearData.
   */
  private          Map<Long, String>       methodNameCache;
  private          PathNode                callTree;
  private          Map<Long, ThreadRecord> threadInfos;
  /**
   * Arrival-ordered profile nodes; null until clearData creates the list, which addRecord,
   * removeRecord and getSortedRecords rely on.
   */
  private          List<ProfileNode>       records;
  private          AnnotationRegistry      viewState;

  // UI
  private SectionView[]               views;
  /**
   * View whose card is showing; only createViews and showSection assign it.
   */
  private AbstractTabbedView<MainWindow> currentView;
  private SectionAction               defaultSection;
  private CardLayout                  cardLayout;
  private JPanel                      cardPanel;
  private JList                       sectionList;
  private JScrollPane                 sectionScroll;

  /**
   * Starts true, so the first setData call goes through setBusy(false) and enables saving and
   * detaching.
   */
  private boolean busy       = true;
  /**
   * Offset in 10 ms ticks between the wall clock and the profiled timeline; -1 means not yet
   * derived, and the first thread infos or event command that carries times sets it.
   */
  private long    timeOffset = -1;


  public MainViewPanel(MainWindow frame) {
    this.frame = frame;
  }

  /**
   * Order matters: createViews builds the views and section list that layoutComponents adds to the
   * card panel, and the selection listener comes last so that selecting the default section does
   * not run its action through valueChanged.
   */
  public void initialize() {
    createViews();
    layoutComponents();
    addListeners();
  }


  /**
   * Every selection change runs the newly selected section action, with the list as the event
   * source.
   */
  public void valueChanged(ListSelectionEvent event) {
    Action action = (Action)sectionList.getSelectedValue();
    action.actionPerformed(new ActionEvent(sectionList, 0, null));
  }

  /**
   * While the section list has focus the section key is the title; otherwise the current view's
   * selected tab name, falling back to the key when that is null.
   */
  public String getViewTitle() {
    if (sectionList.hasFocus()) {
      // show title of section if section list has focus
      return currentView.getKey();
    }

    String title = currentView.getSelectedName();
    if (title == null) {
      return currentView.getKey();
    }

    return title;
  }

  public Map<Long, ClassInfo> getClassesById() {
    return classesById;
  }

  public Map<Long, ClassInfo> getClassesByKey() {
    return classesByKey;
  }

  public Map<Long, ClassInfo> getClassesByName() {
    return classesByName;
  }

  public Map<Long, MethodRef> getMethodsById() {
    return methodsById;
  }

  public PathNode getCallTree() {
    return callTree;
  }

  public Map<Long, ThreadRecord> getThreadInfos() {
    return threadInfos;
  }

  public AnnotationRegistry getViewState() {
    return viewState;
  }

  /**
   * Bounds are inclusive: with startTime 100 and endTime 200, nodes with index 100, 150 or 200 are
   * kept and 201 is not. The list is allocated only at the first match, so no match returns the
   * shared empty list; matches keep the order of records.
   */
  public synchronized List<ProfileNode> getRecordsInRange(long startTime, long endTime) {
    if (records != null) {
      List<ProfileNode> filtered = null;

      for (ProfileNode node : records) {
        // The node index serves as its time stamp and is widened to long for the comparison.
        int time = node.getIndex();
        if (time >= startTime && time <= endTime) {
          if (filtered == null) {
            filtered = new ArrayList<ProfileNode>();
          }

          filtered.add(node);
        }
      }

      return filtered == null ? emptyRecords : filtered;
    }

    return emptyRecords;
  }

  /**
   * Requires clearData to have created the list first.
   */
  public synchronized void addRecord(ProfileNode record) {
    records.add(record);
  }

  public synchronized void removeRecord(ProfileNode record) {
    records.remove(record);
  }

  /**
   * Sorts a copy by ProfileNode's natural ordering, leaving arrival order in records untouched.
   */
  public synchronized List<ProfileNode> getSortedRecords() {
    List<ProfileNode> sorted = new ArrayList<ProfileNode>(records);
    Collections.sort(sorted);
    return sorted;
  }

  public ClassInfo findClass(final Long id) {
    return classesById.get(id);
  }

  /**
   * A null id gives null and id 1 maps to the fixed MethodRef.EMPTY without a lookup; every other
   * id goes through methodsById and yields null when unknown.
   */
  public MethodRef findMethod(final Long id) {
    if (id == null) {
      return null;
    }

    if (id.longValue() == 1) {
      return MethodRef.EMPTY;
    }

    return methodsById.get(id);
  }

  public int getCurrentTime() {
    // Shifts the wall clock in 10 ms ticks by timeOffset: with timeOffset -1000 and a clock of
    // 50000 ms this returns 5000 - 1000 = 4000. Right after updateEndTime it equals the latest
    // known end time and then advances with the clock.
    return (int) ((System.currentTimeMillis() / 10) + timeOffset);
  }

  public int getDuration() {
    // Converts the pending count into the duration unit by dividing by 10000, so 250000 gives 25.
    return (int) (frame.getMenuBarHolder().getPendingCount() / 10000L);
  }

  public boolean isBusy() {
    return busy;
  }

  /**
   * Pushes the flag to the busy indicator and toolbar, and enables save and detach only when idle
   * and outside snapshot mode.
   */
  public void setBusy(boolean busy) {
    this.busy = busy;
    frame.getBusyIndicator().setBusy(busy);
    frame.getToolBar().setBusy(busy);
    boolean snapshotMode = frame.getMenuBarHolder().isSnapshotMode();
    frame.getSaveAction().setEnabled(!busy && !snapshotMode);
    frame.getDetachAction().setEnabled(!busy && !snapshotMode);

    // Entering busy resets the view filters, sends onStop to every view and refreshes the visible
    // one.
    if (busy) {
      ViewFilterPanel.resetFilters(frame);

      for (SectionView view : views) {
        view.onStop();
      }

      currentView.refresh();
    }
  }

  public void refreshCurrentView() {
    currentView.refresh();
  }

  public void resetViews() {
    for (SectionView view : views) {
      view.onStart();
    }
  }

  /**
   * Fresh collections replace the old ones, so maps handed out earlier by the getters keep their
   * old contents. Resetting timeOffset to -1 makes the next thread infos or event command derive
   * it again.
   */
  public void clearData() {
    classesById = new HashMap<Long, ClassInfo>();
    classesByKey = new HashMap<Long, ClassInfo>();
    classesByName = new HashMap<Long, ClassInfo>();
    methodsById = new HashMap<Long, MethodRef>();
    methodNameCache = new HashMap<Long, String>();
    callTree = new PathNode();
    threadInfos = new HashMap<Long, ThreadRecord>();
    records = new ArrayList<ProfileNode>();
    timeOffset = -1;

    if (!frame.getMenuBarHolder().isSnapshotMode()) { // do not clear when loading new snapshots
      clearViews();
    }
  }

  private void clearViews() {
    for (SectionView view : views) {
      view.clear();
    }
  }

  /**
   * Restores the default cursor and saves the session key before calling onDeactivate on each
   * view.
   */
  public void onLoadFinished() {
    frame.setCursor(Cursor.getDefaultCursor());
    frame.saveSessionKey();

    for (SectionView view : views) {
      view.onDeactivate();
    }
  }

  /**
   * Forwards to onDispose on every view.
   */
  public void onViewsStarted() {
    for (SectionView view : views) {
      view.onDispose();
    }
  }

  /**
   * Forwards to onShow on every view.
   */
  public void onViewsStopped() {
    for (SectionView view : views) {
      view.onShow();
    }
  }

  /**
   * Forwards to onHide on every view.
   */
  public void onViewsDetached() {
    for (SectionView view : views) {
      view.onHide();
    }
  }

  /**
   * Stores the given references as they are; a first call while busy clears the busy state.
   */
  public void setData(Map<Long, ClassInfo> classesById, Map<Long, ClassInfo> classesByKey,
                      Map<Long, ClassInfo> classesByName, Map<Long, MethodRef> methodsById, PathNode callTree) {
    this.classesById = classesById;
    this.classesByKey = classesByKey;
    this.classesByName = classesByName;
    this.methodsById = methodsById;
    this.callTree = callTree;

    if (busy) {
      setBusy(false);
    }
  }

  /**
   * Only the three payload types registered in addListeners are handled; any other payload is
   * ignored.
   */
  public void responseReceived(ResponseEvent event) {
    MessagePayload response = event.getResponse();

    if (response instanceof LoadResult) {
      handleLoadResult((LoadResult)response);
    }
    else if (response instanceof ThreadInfosMessage) {
      handleThreadInfos((ThreadInfosMessage)response);
    }
    else if (response instanceof EventCommand) {
      handleRecords((EventCommand)response);
    }
  }

  /**
   * Picks the first section action whose view type is exactly the class of the view's section;
   * with no match nothing changes. Otherwise the section is shown, and the tab is selected only if
   * the view's license allows it for this window.
   */
  public void showViewOf(final DockableView<MainWindow> view) {
    SectionAction selectedAction = null;
    Class type = view.getSection().getClass();

    ListModel model = sectionList.getModel();
    for (int i = 0; i < model.getSize(); i++) {
      SectionAction action = (SectionAction)model.getElementAt(i);
      if (action.getViewType() == type) {
        selectedAction = action;
        break;
      }
    }

    if (selectedAction == null) {
      return;
    }

    showSection(type, selectedAction);

    if (view.getLicense().isAllowed(frame)) {
      currentView.showTab(view);
    }
  }

  /**
   * Matches the exact runtime class, not subclasses, and returns null when no view has that class.
   */
  public SectionView findView(final Class viewType) {
    for (SectionView view : views) {
      if (view.getClass() == viewType) {
        return view;
      }
    }

    return null;
  }

  /**
   * Selecting the action fires valueChanged once listeners exist, and the card key is the class
   * name that layoutComponents used. The view is refreshed only when it changes, and focus is
   * requested only outside headless mode.
   */
  public void showSection(final Class section, final SectionAction action) {
    sectionList.setSelectedValue(action, true); // update section selection
    cardLayout.show(cardPanel, section.getName());
    SectionView newView = findView(section);
    if (newView != currentView) {
      currentView = newView;
      currentView.refresh();
    }
    if (!SwingUtils.isHeadless()) {
      sectionList.requestFocus();
    }
  }

  /**
   * Fills the stream with the session config, elapsed seconds and each view's contribution through
   * onEventReceived, then appends every current record to the stream's own record list.
   */
  public void writeState(final TraceStream output) {
    output.setConfig(frame.getSession().getConfig());
    output.setElapsedSeconds(frame.getMenuBarHolder().getElapsedSeconds());

    for (SectionView view : views) {
      view.onEventReceived(output);
    }

    List outputRecords = output.getRecords();
    for (ProfileNode record : records) {
      outputRecords.add(record);
    }
  }

  /**
   * Defers applyState to the Swing event thread.
   */
  public void applyStateLater(final TraceStream output) {
    SwingLafUtils.runOnEdt(new Runnable() {
      public void run() {
        applyState(output);
      }
    });
  }

  /**
   * For a snapshot only the XML element matching the stream's element index is loaded into the
   * session config; otherwise the whole XML text is loaded and the stream's records are appended
   * to records. Every view then gets onEventRemoved.
   */
  private void applyState(TraceStream output) {
    // update the visible status
    frame.getStatusBar().setStatus(output.getStatus());
    SessionConfig2 config = frame.getSession();

    if (output.isSnapshot()) {
      String xmlText = output.getXmlText();
      int index = output.getElementIndex();
      Element element = parseElement(xmlText, index);
      if (element != null) {
        config.loadElement(element);
      }
    }
    else {
      config.loadText(output.getXmlText());
      records.addAll(output.getRecords());
    }

    for (SectionView view : views) {
      view.onEventRemoved(output);
    }

    // A snapshot enables the heap walker panel; its view class is looked up once and cached in a
    // static field.
    if (output.isSnapshot()) {
      Class heapWalkerType = heapWalkerViewClass;
      if (heapWalkerType == null) {
        // Derives HeapWalkerView.class as the component type of an empty array.
        heapWalkerType = new HeapWalkerView[0].getClass().getComponentType();
        heapWalkerViewClass = heapWalkerType;
      }

      HeapWalkerView heapWalkerView = (HeapWalkerView)findView(heapWalkerType);
      heapWalkerView.getPanel().setEnabled(true);
    }

    // In headless mode the loaded config is exported right away.
    if (SwingUtils.isHeadless()) {
      FrontendExportApplication.exportConfig(config);
    }
  }

  /**
   * Returns null for null text or any parse failure, after printing the stack trace. Otherwise the
   * decimal string of index, so 3 becomes "3", is passed with the root element to
   * AppServices.findElement.
   */
  private Element parseElement(String xmlText, int index) {
    if (xmlText == null) {
      return null;
    }

    StringReader reader = new StringReader(xmlText);
    Document root;

    try {
      SAXBuilder builder = new SAXBuilder();
      // do not resolve external entities from the loaded text
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      root = builder.build(reader);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    Element rootElement = root.getRootElement();
    return AppServices.findElement(rootElement, String.valueOf(index));
  }

  /**
   * Forwards to onUpdate on every view.
   */
  public void onViewsClosed() {
    for (SectionView sectionView : views) {
      sectionView.onUpdate();
    }
  }

  /**
   * The heap walker view is built first because the memory view takes its panel. The actions array
   * is given in the same order as the views, keeping both parallel.
   */
  private void createViews() {
    viewState = new AnnotationRegistry();

    CallTreeAction callTreeAction = frame.getCallTreeAction();
    HeapWalkerAction hotSpotAction = frame.getHotSpotAction();
    ViewAction viewAction = frame.getViewAction();
    MainViewAction mainViewAction = frame.getMainViewAction();
    Model modelAction = frame.getThreadAction();

    // create views
    HeapWalkerView heapWalkerView = new HeapWalkerView(frame, hotSpotAction);
    views = new SectionView[]{
      new MemoryView(frame, callTreeAction, heapWalkerView.getPanel()),
      heapWalkerView,
      new ActionView(frame, viewAction),
      new ThreadsView(frame, mainViewAction),
      new ModelView(frame, modelAction)
    };
    Object[] actions = new Object[]{callTreeAction, hotSpotAction, viewAction, mainViewAction, modelAction};

    // The first view and action form the default section that layoutComponents shows.
    currentView = views[0];
    defaultSection = (SectionAction)actions[0];

    cardLayout = new InsetCardLayout();
    cardPanel = new JPanel(cardLayout);
    // The list holds the action objects themselves; SectionCellRenderer draws each one from its
    // icon and name values.
    sectionList = new JList(actions);
    sectionList.setCellRenderer(new SectionCellRenderer());
    sectionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    sectionList.setOpaque(false);

    sectionScroll = new JScrollPane(sectionList);
    sectionScroll.getViewport().setOpaque(false);
    sectionScroll.setOpaque(false);
    sectionScroll.setBorder(BorderFactory.createEtchedBorder());
    sectionScroll.setPreferredSize(sectionListSize);
    sectionScroll.setMinimumSize(sectionListSize);
    sectionScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
  }

  /**
   * Each view goes into the card panel under its class name, the key showSection later uses to
   * flip cards.
   */
  private void layoutComponents() {
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(1, 2, 2, 1));

    for (SectionView view : views) {
      Class type = view.getClass();
      cardPanel.add(view, type.getName());
    }

    add(createWestPanel(), BorderLayout.WEST);
    add(cardPanel, BorderLayout.CENTER);
    showSection(currentView.getClass(), defaultSection);
  }

  /**
   * Registers this panel with the session controller for each of the three message types. Each
   * class comes from an empty array's component type and is cached in a static field on first use,
   * so later panels reuse it.
   */
  private void addListeners() {
    sectionList.getSelectionModel().addListSelectionListener(this);

    SessionController session = frame.getMenuBarHolder();

    Class loadResultType = MainViewPanel.loadResultClass;
    if (loadResultType == null) {
      loadResultType = new LoadResult[0].getClass().getComponentType();
      MainViewPanel.loadResultClass = loadResultType;
    }

    session.registerHandler(loadResultType, this);

    Class threadInfosType = MainViewPanel.threadInfosMessageClass;
    if (threadInfosType == null) {
      threadInfosType = new ThreadInfosMessage[0].getClass().getComponentType();
      MainViewPanel.threadInfosMessageClass = threadInfosType;
    }

    session.registerHandler(threadInfosType, this);

    Class eventCommandType = MainViewPanel.eventCommandClass;
    if (eventCommandType == null) {
      eventCommandType = new EventCommand[0].getClass().getComponentType();
      MainViewPanel.eventCommandClass = eventCommandType;
    }

    session.registerHandler(eventCommandType, this);
  }

  /**
   * Stacks the section list above the icon footer: the footer sits on the default layer and the
   * list's panel on the palette layer, and since the list, viewport, scroll pane and panel are
   * non-opaque the footer shows through.
   */
  private JComponent createWestPanel() {
    FillLayeredPane backPanel = new FillLayeredPane();
    backPanel.setPreferredSize(sectionListSize);

    IconFooterPanel iconPanel = new IconFooterPanel();

    JPanel optionPanel = new JPanel(new BorderLayout());
    optionPanel.setOpaque(false);
    optionPanel.add(sectionScroll, BorderLayout.CENTER);

    backPanel.add(iconPanel, JLayeredPane.DEFAULT_LAYER);
    backPanel.add(optionPanel, JLayeredPane.PALETTE_LAYER);

    return backPanel;
  }

  /**
   * On error the user sees a message and the session retries the connection. On success the views
   * are cleared and onViewsClosed runs on the event thread, and the snapshot reload is queued
   * until the session is idle.
   */
  private void handleLoadResult(LoadResult result) {
    final SessionController session = frame.getMenuBarHolder();

    if (result.isError()) {
      FrontendUtil.showMessage(frame.getFrame(), "An error occurred while loading the snapshot file.",
                                      JOptionPane.ERROR_MESSAGE);
      session.retryConnection();
    }
    else {
      SwingLafUtils.runOnEdt(new Runnable() {
        public void run() {
          clearViews();

          MainWindow window = getFrame(MainViewPanel.this);
          MainViewPanel mainPanel = window.getMainPanel();
          mainPanel.onViewsClosed();
          session.runWhenIdle(new Runnable() {
            public void run() {
              reloadSnapshot();
            }
          });
        }
      });
    }
  }

  /**
   * Finds an action in the views.
   * @param name The name of the action. The name is case-insensitive.
   * @return The action or null if no action could be found.
   */
  public BaseGraphPanel<MainWindow> findAction(String name) {
    // Lowercases both sides so matching ignores case; views are scanned in order and their tabs in
    // order, and the first match wins.
    name = name.toLowerCase();

    for (SectionView view : views) {
      for (DockableView<MainWindow> dockableView : view.getTabs()) {
        BaseGraphPanel<MainWindow> action = toAction(dockableView);
        if (action == null) {
          continue;
        }

        String actionName = action.getName();
        if (actionName != null && actionName.toLowerCase().equals(name)) {
          return action;
        }
      }
    }

    return null;
  }

  /**
   * Adapters are unwrapped to their graph panel before direct graph panels are checked; any other
   * tab yields null.
   */
  private BaseGraphPanel<MainWindow> toAction(final DockableView<MainWindow> dockableView) {
    if (dockableView instanceof BaseGraphPanel.Adapter) {
      BaseGraphPanel.Adapter adapter = (BaseGraphPanel.Adapter)dockableView;
      return adapter.getGraphPanel();
    }
    else if (dockableView instanceof BaseGraphPanel) {
      return (BaseGraphPanel)dockableView;
    }
    else {
      return null;
    }
  }

  /** Prints the name of all actions available from all views. */
  public void dumpActions() {
    for (SectionView view : views) {
      for (DockableView<MainWindow> dockableView : view.getTabs()) {
        // Uses the same tab-to-panel mapping as findAction, so the printed names are exactly the
        // ones findAction can match.
        BaseGraphPanel<MainWindow> action = toAction(dockableView);
        if (action == null) {
          continue;
        }

        printAction(action);
      }
    }
  }

  /**
   * Unnamed panels print nothing; named ones print a bullet line and, when options exist, an
   * options heading, the options through ViewNames and a blank line.
   */
  private void printAction(final BaseGraphPanel<MainWindow> action) {
    String name = action.getName();
    if (name == null) {
      return;
    }

    System.out.println("* " + name);

    List options = action.getOptions();
    if (options != null) {
      System.out.println("  options: ");
      ViewNames.printOptions(options);

      System.out.println();
    }
  }

  /**
   * Headless runs start the export on a new thread; otherwise the status dialog is closed and the
   * current view refreshed on the event thread.
   */
  private synchronized void reloadSnapshot() {
    if (SwingUtils.isHeadless()) {
      new Thread() {
        public void run() {
          FrontendExportApplication.runExport();
        }
      }.start();
    }
    else {
      SwingLafUtils.runOnEdt(new Runnable() {
        public void run() {
          MainWindow frame = getFrame(MainViewPanel.this);
          SessionController menuBarHolder = frame.getMenuBarHolder();
          menuBarHolder.closeStatusDialog();
          refreshCurrentView();
        }
      });
    }
  }

  /**
   * Adds each node through the synchronized addRecord, then derives timeOffset from the command's
   * sample times only while it is still unset.
   */
  private void handleRecords(EventCommand command) {
    ProfileNode[] nodes = command.getNodes();
    for (ProfileNode node : nodes) {
      addRecord(node);
    }

    if (timeOffset == -1) {
      updateEndTimeFromSamples(command);
    }
  }

  /**
   * Stores each thread info by its thread id, replacing any earlier entry with the same id.
   */
  private void handleThreadInfos(ThreadInfosMessage message) {
    for (ThreadInfo threadInfo : message.getThreadInfos()) {
      threadInfos.put(threadInfo.getThreadId(), (ThreadRecord)threadInfo);
    }

    if (timeOffset == -1) {
      updateEndTime();
    }
  }

  /**
   * Takes the largest of each thread's end time divided by 10000 and its last state time; an end
   * time of 5000000 gives 500, so a last state time of 700 wins. With no thread infos end stays at
   * Integer.MIN_VALUE and timeOffset remains -1.
   */
  private void updateEndTime() {
    long end = Integer.MIN_VALUE;

    for (ThreadRecord record : threadInfos.values()) {
      end = Math.max(record.getThreadEndTime() / 10000, end);

      int[] samples = record.getStateTimes();
      if (samples.length > 0) end = Math.max(end, samples[samples.length - 1]);
    }

    if (end != Integer.MIN_VALUE) {
      // Stores the offset that maps the current clock onto that end time, which getCurrentTime
      // adds back.
      timeOffset = (int)(end - System.currentTimeMillis() / 10);
    }
  }

  /**
   * The last sample time is taken as the current end; an empty array leaves timeOffset unset. With
   * a last sample of 9000 and a clock of 100000 ms the offset is 9000 - 10000 = -1000.
   */
  private void updateEndTimeFromSamples(EventCommand command) {
    int[] samples = command.getSampleTimes();

    if (samples.length > 0) {
      timeOffset = (int)(samples[samples.length - 1] - System.currentTimeMillis() / 10);
    }
  }


  /**
   * Only formatted labels are cached, so unknown methods or classes are looked up again on each
   * call and return placeholder text. The cache key is the method id alone, so the label built
   * with the settings of the first call is returned for that id until clearData.
   */
  public String getMethodDescription(Long methodId, AggregationSettings aggregationSettings) {
    String description = methodNameCache.get(methodId);

    if (description == null) {
      MethodRef methodRef = findMethod(methodId);
      if (methodRef != null) {
        ClassInfo classInfo = methodRef.getDeclaringClassInfo();
        if (classInfo != null) {
          StringBuffer buffer = new StringBuffer();
          CallLabelFormatter.appendLabel(buffer, classInfo, methodRef, 0, aggregationSettings, true, true, this);
          description = buffer.toString();
          methodNameCache.put(methodId, description);
        }
        else {
          description = "<unknown class>";
        }
      }
      else {
        description = "<unknown method>";
      }
    }

    return description;
  }


  /**
   * White footer showing the sections icon; embedded mode uses the alternative icon and viewlet
   * mode shows none.
   */
  private class IconFooterPanel extends JPanel {
    private JLabel label;
    private int iconHeight;
    private int bottomY = -1;

    private IconFooterPanel() {
      Icon icon;

      if (ApplicationUtil.isEmbedded()) {
        icon = getSectionsNbIcon();
      }
      else if (FrontendApplication.isViewletMode()) {
        icon = null;
      }
      else {
        icon = getSectionsIcon();
      }

      label = new JLabel(icon);
      iconHeight = label.getPreferredSize().height;

      setBackground(Color.white);
      add(label);
    }

    public void doLayout() {
      // keep the icon at its initial bottom position unless the panel grows
      if (bottomY == -1 && !ApplicationUtil.isEmbedded()) {
        // bottomY is captured at the first layout outside embedded mode; in embedded mode it stays
        // -1 and the icon always follows the bottom edge.
        bottomY = getHeight() - iconHeight;
      }

      // A first height of 400 with a 50 px icon fixes bottomY at 350; a later height of 300 still
      // draws at 350, while a height of 500 moves the icon to 450.
      int iconY = Math.max(bottomY, getHeight() - iconHeight);
      label.setBounds(0, iconY, getWidth(), iconHeight);
    }
  }

  /**
   * Centers each action's large icon above its name; only selected cells are opaque, so unselected
   * cells let the footer behind the list show through.
   */
  private class SectionCellRenderer extends DefaultListCellRenderer {
    private SectionCellRenderer() {
      setVerticalTextPosition(SwingConstants.BOTTOM);
      setHorizontalTextPosition(SwingConstants.CENTER);
      setHorizontalAlignment(SwingConstants.CENTER);
      setPreferredSize(cellSize);
    }


    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
      boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      setOpaque(isSelected);

      SectionAction action = (SectionAction)value;
      SectionView view = findView(action.getViewType());

      // Sections whose view license is not allowed for this window get the grayed icon.
      if (view.getLicense().isAllowed(frame)) {
        setIcon((Icon)action.getValue("largeIcon"));
      }
      else {
        setIcon((Icon)action.getValue("largeGrayedIcon"));
      }

      setText((String)action.getValue(Action.NAME));

      return this;
    }
  }

  /**
   * Message and view classes cached on first use by addListeners and applyState and shared by
   * every panel.
   */
  static         Class          loadResultClass;
  static         Class          threadInfosMessageClass;
  static         Class          eventCommandClass;
  static         Class          heapWalkerViewClass;


  /**
   * Static entry points into private members of a given panel.
   */
  static void applyStateOn(MainViewPanel o, TraceStream output) {
    o.applyState(output);
  }

  static void clearViewsOn(MainViewPanel o) {
    o.clearViews();
  }


  static MainWindow getFrame(MainViewPanel o) {
    return o.frame;
  }

  static void reloadOn(MainViewPanel o) {
    o.reloadSnapshot();
  }


  static Dimension getCellSize() {
    return cellSize;
  }

  static Icon getSectionsNbIcon() {
    return sectionsNbIcon;
  }

  static Icon getSectionsIcon() {
    return sectionsIcon;
  }
}
