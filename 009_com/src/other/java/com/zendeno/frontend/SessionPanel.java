/*
 * Hosts a session's view tree beside its view area and ties both to the profiling controller. It
 * listens for call-tree and status events, holds the session model, a method-description cache and
 * a list of timeline labels, and forwards class, method, thread and filter lookups to the model,
 * its adapter or the frame's data source. The connection callbacks set connectionState and then
 * pass the change to every view in the current list. The view list depends on the file format and
 * is rebuilt by updateViewMode only when the mode changes. initialize must run before most other
 * calls, since it creates mainPanel and the views.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.ShortcutSupport;
import com.welneria.framework.gui.views.NavigableView;
import com.welneria.framework.gui.views.ViewNode;
import com.welneria.framework.gui.views.ViewRegistry;
import com.welneria.framework.gui.views.ViewVisitor;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.cli.ExportItem;
import com.zendeno.model.Configuration;
import com.zendeno.model.SessionConfig;
import com.zendeno.core.heap.CallInfo;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.ColoredLabel;
import com.zendeno.core.heap.MatchContext;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.heap.ThreadSnapshot;
import com.zendeno.core.source.FileFormat;
import com.zendeno.core.session.FilterResolver;
import com.zendeno.core.session.events.EventHolder;
import com.zendeno.core.session.events.EventSink;
import com.zendeno.core.source.browser.FilterSpec;
import com.zendeno.core.session.format.NameFormat;
import com.zendeno.core.session.model.CallTreeEvent;
import com.zendeno.core.session.model.ModelAdapter;
import com.zendeno.core.session.model.SessionEvent;
import com.zendeno.core.session.model.SessionInfo;
import com.zendeno.core.session.model.SessionListener;
import com.zendeno.core.session.model.SessionModel;
import com.zendeno.core.session.model.StatusEvent;
import com.zendeno.core.session.model.stats.Statistics;
import com.zendeno.core.session.ZendeNoSource;
import com.zendeno.core.state.SessionState;
import com.zendeno.core.state.SessionStateParticipant;
import com.zendeno.core.util.collections.cache.Cache;
import com.zendeno.core.util.collections.cache.LongTreeMap;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.CategoryView;
import com.zendeno.frontend.sections.ConnectionState;
import com.zendeno.frontend.probe.DetailRequest;
import com.zendeno.frontend.probe.DetailView;
import com.zendeno.frontend.toplevel.common.EventPopupMenu;
import com.zendeno.frontend.ui.OverviewPanel;
import com.zendeno.frontend.ui.view.AbstractSectionView;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.ui.view.MessageView;
import com.zendeno.frontend.stacktrace.StackFrameFormatter;
import com.zendeno.frontend.ui.view.TitledView;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.ui.view.labels.LabelProvider;
import com.zendeno.frontend.ui.window.ViewWindow;

import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class SessionPanel extends JPanel implements SessionListener, EventSink, FilterResolver, SessionStateParticipant {
   public static final Icon expectingIcon = Resources.loadIcon("expecting_view_data_16.png");
   public static final Icon detachedIcon = Resources.loadIcon("detached_16.png");
   /**
    * Shared immutable result for getEventsInRange when nothing matches, so empty queries allocate
    * nothing.
    */
   private static final List<ColoredLabel> emptyList = Collections.unmodifiableList(new ArrayList());
   private MainFrame frame;
   private SessionModel model = new SessionModel();
   private ModelAdapter modelAdapter;
   private Cache<String> methodNameCache;
   /**
    * Stays null until resetModel runs; getEventsInRange copes with null, but the other event
    * methods expect a list.
    */
   private List<ColoredLabel> events;
   private LabelProvider panelHolder;
   private List<BaseView> views;
   private ViewRegistry mainPanel;
   private boolean connected = true;
   /**
    * timeOffset and startTime are re-based on each status event so getElapsedTime can extrapolate
    * between updates.
    */
   private int timeOffset;
   private long startTime;
   private ConnectionState connectionState;
   /**
    * Volatile so that a flag set by ignoreNextUpdate on one thread is seen by the thread handling
    * status events.
    */
   private volatile boolean ignoreNextSync;
   /**
    * Null until the first updateViewMode call, which is how that method tells first setup from a
    * mode switch.
    */
   private ViewMode viewMode;

   /**
    * Only the model and its adapter exist after construction; mainPanel and the views are created
    * by initialize.
    */
   public SessionPanel(MainFrame frame) {
      this.connectionState = ConnectionState.UNINITIALIZED;
      this.modelAdapter = new ModelAdapter(this.model);
      this.frame = frame;
   }

   /**
    * createMainPanel must come first, because layoutComponents adds mainPanel and
    * registerListeners attaches a selection listener to it.
    */
   public void initialize() {
      this.createMainPanel();
      this.layoutComponents();
      this.registerListeners();
   }

   public ViewRegistry getMainPanel() {
      return this.mainPanel;
   }

   public MainFrame getFrame() {
      return this.frame;
   }

   public String getSnapshotTitle() {
      // Walks from the selected node up through its parents and returns the first non-null title,
      // or null when no node on the path has one.
      for(ViewNode node = this.mainPanel.getCurrentNode(); node != null; node = node.getParent()) {
         String title = ((TitledView)((TitledView)node.getView().resolveDelegate())).getTitleText();
         if (title != null) {
            return title;
         }
      }

      return null;
   }

   public ConnectionState getConnectionState() {
      return this.connectionState;
   }

   @Override
   public ClassDescriptor2 findClass(Predicate<ClassDescriptor2> test) {
      return this.model.findClass(test);
   }

   @Override
   public ClassDescriptor2 lookupClass(long id) {
      return this.model.lookupClass(id);
   }

   @Override
   public CallInfo findMethod(Predicate<CallInfo> test) {
      return this.modelAdapter.findMethod(test);
   }

   @Override
   public void forEachThread(Consumer<ThreadInfo2> action) {
      this.modelAdapter.forEachThread(action);
   }

   @Override
   public ThreadInfo2 getThread(long id) {
      return this.modelAdapter.getThread(id);
   }

   @Override
   public CallInfo getCallInfo(long id) {
      return this.modelAdapter.getCallInfo(id);
   }

   @Override
   public Statistics getStatistics() {
      return this.model.getStatistics();
   }

   public boolean isAgentAttached() {
      return this.frame.getDataSource().isAttached();
   }

   @Override
   public ThreadSnapshot resolveBlock(long threadSnapshotId) {
      return this.frame.getDataSource().getThreadSnapshot(threadSnapshotId);
   }

   public LabelProvider getPanelHolder() {
      return this.panelHolder;
   }

   /**
    * Linear scan with inclusive bounds: for start 100 and end 200, labels at times 100 and 200 are
    * both returned. The result list is created only on the first match.
    */
   public synchronized List<ColoredLabel> getEventsInRange(long start, long end) {
      ArrayList selectedEvents = null;
      if (this.events != null) {
         Iterator iterator = this.events.iterator();

         while(iterator.hasNext()) {
            ColoredLabel event = (ColoredLabel)iterator.next();
            int eventTime = event.getTime();
            if (eventTime >= start && eventTime <= end) {
               if (selectedEvents == null) {
                  selectedEvents = new ArrayList();
               }

               selectedEvents.add(event);
            }
         }
      }

      return (List)(selectedEvents == null ? emptyList : selectedEvents);
   }

   /**
    * The frame is notified after the change, and the forwarder is passed through to it unchanged.
    */
   public synchronized void addEvent(ColoredLabel event, JComponent notificationForwarder) {
      this.events.add(event);
      this.frame.fireEventsChanged(event, notificationForwarder);
   }

   public synchronized void removeEvent(ColoredLabel event, JComponent notificationForwarder) {
      this.events.remove(event);
      this.frame.fireEventsChanged(event, notificationForwarder);
   }

   /**
    * Returns a sorted copy in ColoredLabel's natural order, so callers can modify it without
    * affecting the stored list.
    */
   public synchronized List<ColoredLabel> getSortedEvents() {
      List<ColoredLabel> copy = new ArrayList(this.events);
      Collections.sort(copy);
      return copy;
   }

   @Override
   public ClassDescriptor2 getClassDesc(long classId) {
      return this.model.getClassDesc(classId);
   }

   @Override
   public CallInfo getMethod(long methodId) {
      // An id of 0 is treated as no method and yields null without any lookup.
      if (methodId == 0L) {
         return null;
      } else {
         CallInfo methodInfo = this.modelAdapter.getMethod(methodId);
         if (methodInfo == null) {
            // fall back to the data source's root method
            CallInfo methodCall = this.frame.getDataSource().getRootMethod();
            // The root method is returned only when its id equals the one requested; otherwise the
            // result stays null.
            if (methodId == methodCall.getId()) {
               methodInfo = methodCall;
            }
         }

         return methodInfo;
      }
   }

   public int getElapsedTime() {
      ProfilingController controller = this.frame.getController();
      // Snapshots report their recording time divided by 10000. Live sessions add the ticks since
      // the last status event to its offset, where currentTimeMillis/10 counts ten-millisecond
      // ticks. Example: offset 500, startTime 100000, now 100150 gives 650.
      if (controller != null && controller.isSnapshot()) {
         return (int)(controller.getSnapshotInfo().getRecordingTime() / 10000L);
      } else {
         return this.timeOffset + (int)(System.currentTimeMillis() / 10L - this.startTime);
      }
   }

   public int getTotalTime() {
      // Uses the same divisor as the snapshot branch of getElapsedTime, so both values share one
      // unit.
      return (int)(this.frame.getDataSource().getDuration() / 10000L);
   }

   public boolean isConnected() {
      return this.connected;
   }

   /**
    * The primary and secondary actions follow the flag directly. The start control is touched only
    * when the snapshot file or the remote target is missing, and is enabled only when the flag is
    * false and the controller is not in snapshot mode.
    */
   public void setConnected(boolean connected) {
      this.connected = connected;
      this.frame.getPrimaryAction().setIdle(connected);
      this.frame.getSecondaryAction().setIdle(connected);
      boolean opening = this.frame.getController().isSnapshot();
      if (this.frame.getSnapshotFile() == null || this.frame.getRemoteTarget() == null) {
         this.frame.getStartControl().setEnabled(!connected && !opening);
      }

      // A true value hides event popups and resets the whole session, which ends in
      // DISCONNECTED_AND_WAITING. A false value only sets CONNECTED.
      if (connected) {
         EventPopupMenu.hideAll(this.frame);
         this.connectionState = ConnectionState.UNINITIALIZED;
         this.resetSession();
         this.mainPanel.updateSelection();
      } else {
         this.connectionState = ConnectionState.CONNECTED;
      }

   }

   public void resetSession() {
      // The view mode is updated first, so the reset loop below runs over the views of the new
      // mode.
      this.updateViewMode();
      this.connectionState = ConnectionState.DISCONNECTED_AND_WAITING;
      this.frame.setBusy(false);
      // Replaces the model, adapter, name cache and event list, dropping all data from the
      // previous session.
      this.resetModel();
      Iterator iterator = this.views.iterator();

      BaseView view;
      while(iterator.hasNext()) {
         view = (BaseView)iterator.next();
         view.resetView();
      }

      MessageView messageView = this.frame.getMessageView();
      if (messageView != null) {
         messageView.setMessage("");
      }

      SessionController2 sessionController = this.frame.getSessionController();
      sessionController.reset();
      // The session controller is reset and then left with no session info.
      sessionController.setSessionInfo((SessionInfo)null);
   }

   public void updateCurrentView() {
      NavigableView component = this.mainPanel.getCurrentView();
      // Only views implementing TitledView are updated; any other current view is left unchanged.
      if (component instanceof TitledView) {
         ((TitledView)component).updateView();
      }

   }

   private ViewMode determineViewMode() {
      // JFR files get the JFR view set; every other format uses DEFAULT.
      return this.frame.getController().getFileFormat() == FileFormat.JFR ? ViewMode.JFR : ViewMode.DEFAULT;
   }

   private void resetModel() {
      this.model = new SessionModel();
      this.modelAdapter = new ModelAdapter(this.model);
      this.methodNameCache = new LongTreeMap();
      this.events = new ArrayList();
   }

   public void refreshViews() {
      // The whole refresh runs through EdtRunner, so component access happens on the Swing event
      // thread.
      EdtRunner.runOnEdt(() -> {
         this.mainPanel.visitViews((ViewVisitor)(component) -> {
            // Only active ViewPanels reload their data; inactive panels keep their old contents.
            if (component instanceof ViewPanel && ((ViewPanel)component).isActiveView()) {
               ((ViewPanel)component).refreshData();
            }

         });
         // When an overview window is active, only the overview is refreshed and the main panel is
         // neither reselected nor repainted.
         if (!this.refreshOverview()) {
            this.mainPanel.updateSelection();
            this.mainPanel.repaint();
         }

      });
   }

   private boolean refreshOverview() {
      if (AppFrame.getActiveFrame() instanceof ViewWindow window && window.getContentPanel() instanceof OverviewPanel) {
         ((OverviewPanel)window.getContentPanel()).getOverviewView().refreshData();
         return true;
      } else {
         return false;
      }
   }

   public void releaseViews() {
      Iterator iterator = this.views.iterator();

      while(iterator.hasNext()) {
         BaseView view = (BaseView)iterator.next();
         view.release();
      }

   }

   /**
    * Snapshot sessions skip prepareViews here; for them it runs when the call tree arrives
    * instead.
    */
   public void onConnectedAndWaiting() {
      this.connectionState = ConnectionState.CONNECTED_AND_WAITING;
      ProfilingController controller = this.frame.getController();
      if (!controller.isSnapshot()) {
         this.prepareViews();
      }

      this.mainPanel.repaint();
   }

   public void onConnectionClosed() {
      // Views hear of the closed connection before setConnected(true) is queued, and updateState
      // runs over the views afterwards.
      Iterator iterator = this.views.iterator();

      while(iterator.hasNext()) {
         BaseView view = (BaseView)iterator.next();
         view.connectionClosed();
      }

      EdtRunner.runOnEdt(() -> {
         this.setConnected(true);
      });
      this.frame.applyCursor(Cursor.getDefaultCursor());
      iterator = this.views.iterator();

      while(iterator.hasNext()) {
         BaseView view = (BaseView)iterator.next();
         view.updateState();
      }

   }

   public void onReconnected() {
      // Both the state change to CONNECTED and the reconnect notices run on the event thread, in
      // that order.
      EdtRunner.runOnEdt(() -> {
         this.setConnected(false);
         Iterator iterator = this.views.iterator();

         while(iterator.hasNext()) {
            BaseView view = (BaseView)iterator.next();
            view.reconnected();
         }

      });
   }

   private void prepareViews() {
      Iterator iterator = this.views.iterator();

      while(iterator.hasNext()) {
         BaseView view = (BaseView)iterator.next();
         view.prepare();
      }

   }

   public void onDisconnected() {
      this.connectionState = ConnectionState.DISCONNECTED;
      this.frame.applyCursor(Cursor.getDefaultCursor());
      // Configuration is written only when the frame reports unsaved changes.
      if (this.frame.hasUnsavedConfig()) {
         Configuration.getInstance().save();
      }

      this.frame.updateTitle();
      Iterator iterator = this.views.iterator();

      while(iterator.hasNext()) {
         BaseView view = (BaseView)iterator.next();
         view.updateState();
      }

   }

   public void onDetached() {
      // Views are told of the detach before the session controller detaches.
      this.connectionState = ConnectionState.DETACHED;
      Iterator iterator = this.views.iterator();

      while(iterator.hasNext()) {
         BaseView view = (BaseView)iterator.next();
         view.detached();
      }

      this.frame.getSessionController().detach();
   }

   /**
    * Replaces the model pair but keeps the event list and name cache. If the flag is still true,
    * setConnected(false) is queued to move the state to CONNECTED.
    */
   public void setModel(SessionModel model, ModelAdapter modelAdapter) {
      this.model = model;
      this.modelAdapter = modelAdapter;
      // Session names are resolved by asking the application for sessions that share the given
      // session's configuration.
      modelAdapter.setNameResolver((sessionInfo) -> FrontendApplication.getInstance().findSessionsByConfig(sessionInfo.getConfig()));
      if (this.connected) {
         EdtRunner.runOnEdt(() -> {
            this.setConnected(false);
         });
      }

   }

   @Override
   public void handleEvent(EventHolder holder) {
      // Only call-tree and status events are handled; events of any other type are ignored.
      SessionEvent event = holder.getEvent();
      if (event instanceof CallTreeEvent) {
         this.handleCallTreeEvent((CallTreeEvent)event);
      } else if (event instanceof StatusEvent) {
         this.handleStatusEvent((StatusEvent)event);
      }

   }

   public void addView(TitledView<MainFrame> view) {
      this.mainPanel.showView((NavigableView)view);
   }

   /**
    * Matches the exact class, so subclasses are not found, and returns the first match in list
    * order, or null.
    */
   public <C extends AbstractSectionView<MainFrame>> C findView(Class<C> viewClazz) {
      Iterator iterator = this.views.iterator();

      BaseView view;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         view = (BaseView)iterator.next();
      } while(view.getClass() != viewClazz);

      return (C)viewClazz.cast(view);
   }

   /**
    * Same exact-class rule as findView, but collects every match in list order and returns an
    * empty list when none match.
    */
   public <C extends AbstractSectionView<MainFrame>> Collection<C> findViews(Class<C> viewClazz) {
      ArrayList result = new ArrayList();
      Iterator iterator = this.views.iterator();

      while(iterator.hasNext()) {
         BaseView view = (BaseView)iterator.next();
         if (view.getClass() == viewClazz) {
            result.add((C)viewClazz.cast(view));
         }
      }

      return result;
   }

   @Override
   public void saveState(SessionState sessionState) {
      sessionState.setConfigXml(this.frame.getSessionConf().exportConfigXml());
      sessionState.setControllerState(this.frame.getController().getControllerState());
      Iterator iterator = this.views.iterator();

      while(iterator.hasNext()) {
         BaseView view = (BaseView)iterator.next();
         view.saveState(sessionState);
      }

      sessionState.getEvents().addAll(this.events);
   }

   @Override
   public void restoreState(SessionState oldState, ZendeNoSource oldSource) {
      SessionConfig sessionConf = this.frame.getSessionConf();
      if (oldState.isVersioned()) {
         Element sessionTag = this.parseSessionXml(oldState.getConfigXml(), oldState.getVersion());
         if (sessionTag != null) {
            sessionConf.load(sessionTag);
            sessionConf.applySnapshotSettings(oldState.getSnapshotSettings(), oldSource.getSourceFile(), oldSource.getSourceName());
         }
      } else {
         sessionConf.loadXml(oldState.getConfigXml());
         this.events.addAll(oldState.getEvents());
      }

      EdtRunner.runOnEdt(() -> {
         this.restoreViewStates(oldState, oldSource);
      });
   }

   private void restoreViewStates(SessionState oldState, ZendeNoSource oldSource) {
      // History is restored before the views, so their state is applied after navigation history
      // is back in place.
      this.frame.getHistory().restore(oldState.getHistoryState());
      Iterator iterator = this.views.iterator();

      while(iterator.hasNext()) {
         BaseView view = (BaseView)iterator.next();
         view.restoreState(oldState, oldSource);
      }

   }

   /**
    * Returns null for a null or empty string, and also when parsing throws, after printing the
    * stack trace. Otherwise the root element is migrated from the given version, passed as a
    * string.
    */
   private Element parseSessionXml(String s, int version) {
      if (s != null && !s.isEmpty()) {
         StringReader reader = new StringReader(s);

         Document document;
         try {
            SAXBuilder builder = new SAXBuilder();
            // external entities and DTDs are not resolved
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = builder.build(reader);
         } catch (Exception ex) {
            ex.printStackTrace();
            return null;
         }

         return Configuration.migrate(document.getRootElement(), String.valueOf(version));
      } else {
         return null;
      }
   }

   public void finishViews() {
      Iterator iterator = this.views.iterator();

      while(iterator.hasNext()) {
         BaseView view = (BaseView)iterator.next();
         view.finish();
      }

   }

   private void createMainPanel() {
      this.panelHolder = new LabelProvider();
      // The delay computed from 200 is handed to the registry's constructor.
      int delay = ViewRegistry.computeDelay(200);
      this.mainPanel = new ViewRegistry(delay) {
         @Override
         public boolean isReadOnly() {
            return SessionPanel.this.frame.getController().isSnapshot();
         }
      };
      this.mainPanel.setUp();
      this.mainPanel.getTreeComponent().addKeyListener(new KeyAdapter() {
         @Override
         public void keyPressed(KeyEvent e) {
            // Enter key
            if (e.getKeyCode() == 10) {
               SessionPanel.this.frame.openSelectedView();
            }

         }
      });
      // First call sets viewMode and builds the initial view list.
      this.updateViewMode();
   }

   private void updateViewMode() {
      // Nothing happens when the mode is unchanged. On a switch, the old views are released, a new
      // list is built and installed, navigation is rebuilt and the selection restored. Example:
      // DEFAULT to JFR releases ten views and installs seven.
      ViewMode newViewMode = this.determineViewMode();
      boolean init = this.viewMode == null;
      if (this.viewMode != newViewMode) {
         if (!init) {
            this.releaseViews();
         }

         this.viewMode = newViewMode;
         // The list comes from Arrays.asList, so its size is fixed.
         this.views = this.viewMode.createViews(this.frame);
         this.mainPanel.clearViews();
         this.mainPanel.setViews(this.views);
         if (!init) {
            this.frame.getNavigation().rebuild();
            this.mainPanel.restoreSelection();
         }
      }

   }

   private void layoutComponents() {
      // One wrapping column set: a horizontal separator spans the first row, and the second row
      // holds the tree, a vertical separator and the growing view area.
      this.setLayout(new MigLayout("insets 0, wrap", "[]0[]0[grow]", "[]0[grow]"));
      this.add(EdtRunner.createHorizontalSeparator(), "spanx, growx");
      this.add(this.mainPanel, "growy");
      this.add(EdtRunner.createVerticalSeparator(), "growy");
      this.add(this.mainPanel.getViewArea(), "grow");
      this.updateNavigationActions();
   }

   private void registerListeners() {
      ProfilingController controller = this.frame.getController();
      // This panel receives both event types through handleEvent.
      controller.addEventListener(CallTreeEvent.class, this);
      controller.addEventListener(StatusEvent.class, this);
      // Back and forward availability is recomputed on each selection change.
      this.mainPanel.addSelectionListener((e) -> {
         this.updateNavigationActions();
      });
      // The shortcut is routed to the session controller's handleShortcut.
      ShortcutSupport.register(1, this, this, (e) -> this.frame.getSessionController().handleShortcut(), SessionController2.SHORTCUT);
   }

   protected void updateNavigationActions() {
      // Each action is available only when the registry has a target in that direction.
      this.frame.getNavigationActions().setAvailable(this.mainPanel.getBackTarget() != null, this.mainPanel.getForwardTarget() != null);
   }

   private void handleCallTreeEvent(CallTreeEvent ev) {
      ProfilingController controller = this.frame.getController();
      // Intermediate call trees are skipped; only the final one updates the views.
      if (!ev.isIntermediate()) {
         EdtRunner.runOnEdt(() -> {
            // When a loader is still active, the event is dropped without preparing views or
            // adding labels.
            if (controller.getActiveLoader() == null) {
               this.prepareViews();
               this.frame.getRecordingPanel().reset();
               this.frame.getNavigation().refresh();
               this.frame.getSessionController().applyRecordingState(ev.getRecording().getState());
               // onCallTreeReady is deferred until the controller is ready, while the labels below
               // are added right after scheduling it.
               controller.invokeWhenReady(() -> {
                  this.onCallTreeReady(ev);
               });
               this.addEvents(ev.getLabels());
            }

         });
      }

   }

   /**
    * Returns the first view whose handles accepts the key, or null.
    */
   public AbstractSectionView<MainFrame> findViewFor(ViewKey id) {
      Iterator iterator = this.views.iterator();

      BaseView view;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         view = (BaseView)iterator.next();
      } while(!view.handles(id));

      return view;
   }

   /**
    * Asks each view in list order and returns the first non-null exportable view, or null.
    */
   public ExportableView<MainFrame> findActionView(ViewKey id) {
      Iterator iterator = this.views.iterator();

      while(iterator.hasNext()) {
         BaseView view = (BaseView)iterator.next();
         ExportableView<MainFrame> actionView = view.findExportableView(id);
         if (actionView != null) {
            return actionView;
         }
      }

      return null;
   }

   /**
    * Every panel of every view that has an exporter contributes one entry keyed by its entity
    * name.
    */
   public void collectExportData(Map<String, List<ExportItem>> data) {
      Iterator viewIterator = this.views.iterator();

      while(viewIterator.hasNext()) {
         BaseView view = (BaseView)viewIterator.next();
         Iterator panelIterator = view.getPanels().iterator();

         while(panelIterator.hasNext()) {
            ViewPanel viewPanel = (ViewPanel)panelIterator.next();
            ExportableView<MainFrame> exporter = ExportableView.of(viewPanel);
            if (exporter != null) {
               this.addExportEntry(exporter, view.getExportFilters(), data);
            }
         }
      }

   }

   /**
    * Exporters without an entity name are skipped. The view's filters come first, then the
    * exporter's selection filters. Map.put replaces any earlier list under the same name, so for
    * two panels named A the later one wins.
    */
   private void addExportEntry(ExportableView<MainFrame> exporter, List<ExportItem> filters, Map<String, List<ExportItem>> data) {
      String entityName = exporter.getEntityName();
      if (entityName != null) {
         List<ExportItem> exportItems = new ArrayList();
         if (filters != null) {
            exportItems.addAll(filters);
         }

         List<ExportItem> selectionFilters = exporter.getSelectionFilters();
         if (selectionFilters != null) {
            exportItems.addAll(selectionFilters);
         }

         data.put(entityName, exportItems);
      }

   }

   /**
    * Synchronized on this panel, like the event-list methods. In export mode, the export runs on a
    * new thread and the views are not refreshed.
    */
   private synchronized void onCallTreeReady(CallTreeEvent result) {
      if (FrontendApplication.getInstance().isExportMode()) {
         (new Thread(FrontendExportApplication::runExport)).start();
      } else {
         EdtRunner.runOnEdt(() -> {
            this.frame.getController().finishLoading();
            this.refreshViews();
            // Call-tree settings are applied only when the event carries them.
            if (result.hasCallTreeSettings()) {
               this.frame.getController().applyCallTreeSettings(null, result.getCallTreeSelection(), result.getCallTreeMode(), true);
            }

         });
      }

   }

   private void handleStatusEvent(StatusEvent newStatus) {
      // The status bar is updated on every status event, whether or not the sync below is skipped.
      this.frame.getStatusBar().update(newStatus);
      SessionInfo sessionInfo = newStatus.getSessionInfo();
      // one update is skipped after ignoreNextUpdate()
      if (this.ignoreNextSync) {
         // Clearing the flag means only the first status event after ignoreNextUpdate skips the
         // merge; the timing, settings and labels below are still applied.
         this.ignoreNextSync = false;
      } else {
         this.frame.getSessionConf().merge(sessionInfo.getConfig());
         this.frame.getSessionController().setSessionInfo(sessionInfo);
      }

      // Re-bases the live clock: the reported elapsed time becomes the offset, and now, in
      // ten-millisecond ticks, becomes the start.
      this.timeOffset = (int)(newStatus.getElapsedTime() / 10000L);
      this.startTime = System.currentTimeMillis() / 10L;
      this.frame.getSessionConf().applySettings(newStatus.getSessionSettings());
      this.addEvents(newStatus.getLabels());
      if (newStatus.isSaveRequested()) {
         try {
            // The temp file is created on the calling thread; if creation fails, the stack trace
            // is printed and nothing is saved.
            File snapshotFile = File.createTempFile("zendeno", ".jps", AgentEnvironment.getTempDir());
            EdtRunner.runOnEdt(() -> {
               this.frame.getController().saveSnapshot(snapshotFile);
            });
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   private void addEvents(List<ColoredLabel> newEvents) {
      // Empty lists cause no change event. Otherwise one event is fired with a null label and this
      // panel as the forwarder.
      if (!newEvents.isEmpty()) {
         this.events.addAll(newEvents);
         this.frame.fireEventsChanged((ColoredLabel)null, this);
      }

   }

   /**
    * The cache is keyed by method id alone, so a stored description is returned for later calls
    * with that id regardless of bci and params. Unknown methods or classes get placeholder text
    * that is never cached, so they are looked up again on each call.
    */
   public String getMethodDescription(long methodId, int bci, NameFormat params) {
      String description = (String)this.methodNameCache.get(methodId);
      if (description == null) {
         CallInfo methodInfo = this.getMethod(methodId);
         if (methodInfo == null) {
            description = "<unknown method>";
         } else {
            ClassDescriptor2 classDesc = methodInfo.getClassDescriptor();
            if (classDesc == null) {
               description = "<unknown class>";
            } else {
               StringBuilder buf = new StringBuilder();
               StackFrameFormatter.appendNodeLabels(buf, classDesc, methodInfo, StackFrameFormatter.syntheticNodeLine(methodInfo, bci), params, true, true, this);
               description = buf.toString();
               this.methodNameCache.put(methodId, description);
            }
         }
      }

      return description;
   }

   @Override
   public List<Object> resolveFilters(String baseName) {
      return this.frame.getDataSource().getFilterSupport().lookupFilters(baseName);
   }

   @Override
   public String resolveFilter(String baseName, FilterSpec filterSpec) {
      return this.frame.getDataSource().getFilterSupport().lookupFilter(baseName, filterSpec);
   }

   @Override
   public MatchContext getMatchContext() {
      return this.frame.getDataSource().createMatchContext();
   }

   /**
    * One-shot: affects only the next status event.
    */
   public void ignoreNextUpdate() {
      this.ignoreNextSync = true;
   }

   public void showDetail(DetailRequest request) {
      // Does nothing when no category view can supply a detail view.
      DetailView view = this.findDetailView(request);
      if (view != null) {
         this.mainPanel.showView((NavigableView)view);
      }

   }

   public DetailView findDetailView(DetailRequest request) {
      // Searches CategoryView instances in list order and returns the first non-null detail view
      // for the request's target, or null.
      Iterator iterator = this.findViews(CategoryView.class).iterator();

      DetailView view;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         CategoryView categoryView = (CategoryView)iterator.next();
         view = categoryView.findDetailView(request.getTarget());
      } while(view == null);

      return view;
   }
}
