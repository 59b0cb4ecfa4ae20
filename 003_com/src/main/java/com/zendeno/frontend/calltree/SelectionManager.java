/*
 * Keeps the thread, status, metric and aggregation selectors of several call-tree control panels
 * in step and tells registered TreeUpdateListeners when a selection changes. The manager holds the
 * models the panels share: one aggregation model, one thread-group model, one status model per
 * scope, and one metric model per probe config. Each panel forwards its selector action events
 * here. A thread change is stored in the shared selection and sent to listeners. A metric or
 * status change clears listener caches, and an aggregation change refreshes them. Thread lists
 * from the data source reach the group model on the EDT. The clearing and suppressEvents flags
 * keep programmatic changes from being treated as user input.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.ComponentHost;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HelpButton;
import com.welneria.framework.gui.models.EmptyComboBoxModel;
import com.zendeno.agent.probe.structures.ProbeTarget;
import com.zendeno.config.AgentConfig;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.model.DumpFormat;
import com.zendeno.core.model.data.DataItem;
import com.zendeno.core.model.data.ThreadListData;
import com.zendeno.core.model.events.DataEvent;
import com.zendeno.core.model.events.DataListener;
import com.zendeno.core.model.types.AggregationLevel;
import com.zendeno.core.model.types.InstrumentationMode;
import com.zendeno.core.model.types.ProbeValueScope;
import com.zendeno.core.settings.StatusFilter;
import com.zendeno.core.snapshot.CallTreeRoot;
import com.zendeno.core.snapshot.ThreadInfo;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.components.selectors.AggregationLevelComboBox;
import com.zendeno.frontend.components.selectors.threads.MetricComboBox;
import com.zendeno.frontend.components.selectors.threads.MetricEntry;
import com.zendeno.frontend.threads.ThreadGroup;
import com.zendeno.frontend.threads.ThreadGroupListModel;
import com.zendeno.frontend.components.selectors.threads.ThreadSelection;
import com.zendeno.frontend.components.selectors.threads.ThreadSelectorComboBox;
import com.zendeno.frontend.threads.ThreadStatusComboBox;
import com.zendeno.frontend.probeview.SessionProbeConfig;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.views.probes.calltree.state.TreeState;
import com.zendeno.frontend.threadview.ThreadDataView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.ComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The selection manager coordinates the thread, status, metric and aggregation selections
 * of the control panels of a session.
 */
public class SelectionManager implements DataListener {

  /**
   * Is true only while reset runs. During that time panel action events only record the thread
   * selection and return, so clearing the shared models fires no listener.
   */
  private volatile boolean clearing = false;
  // aggregation level model is shared among selections
  private final ComboBoxModel<AggregationLevel> metricModel;

  // thread group model is shared among selections
  private final ThreadGroupListModel groupModel;
  /**
   * Holds the last thread selection seen by any panel, so a panel event that does not change the
   * group is dropped. resetSelection sets it to NO_GROUP, so it is never null after construction.
   */
  private Object defaultGroup;

  // status models are shared among selections
  private final Map<ProbeValueScope, ComboBoxModel<ProbeValueScope>> stateModels = new EnumMap<>(ProbeValueScope.class);
  /**
   * Holds one metric model per probe config, created lazily in createComponents, so panels of the
   * same config share their metric choice. Entries have weak keys and are dropped on reset.
   */
  private final WeakHashMap<SessionProbeConfig, MetricComboBox.MetricModel> probeModels = new WeakHashMap<>();

  /**
   * Holds the panels registered by createPanel. dispose or removePanel take them out, and every
   * broadcast method iterates over this set.
   */
  private Set<ControlPanel> panels = new HashSet<ControlPanel>();
  /**
   * Holds the timestamp of the last handled action event. Zero means none, so the next event is
   * always processed. The filter methods zero it before selecting.
   */
  private long lastEventWhen;
  /**
   * Is a field of the manager, not of a panel, so one panel's programmatic update mutes the events
   * of all panels until it is reset.
   */
  private boolean suppressEvents;

  /**
   * Swing panel for one ThreadDataView. It holds that view's selectors and the optional root,
   * removed-node and filter sections, and it reports selector events to the manager.
   */
  public class ControlPanel extends JPanel implements ActionListener {
    private ThreadDataView  probe;
    private ComponentHost frame;
    private MetricComboBox metricSelector;
    // each view has its own thread selector
    private ThreadSelectorComboBox threadSelector;
    private ThreadStatusComboBox statusSelector;
    private AggregationLevelComboBox aggregationSelector;
    private CallTreeRootPanel rootTree;
    private RemovedNodesPanel removedNodes;
    private ViewFiltersPanel filterPanel;
    private SidePanelHelper sideHelper;

    /**
     * The order matters: layoutComponents adds the components that createComponents built,
     * listeners are attached only after layout, and load sets the status filter and help last.
     * createPanel later swaps in the shared models.
     */
    public ControlPanel (ThreadDataView  probe, ComponentHost frame) {
      this.probe = probe;
      this.frame = frame;
      createComponents();
      layoutComponents();
      addListeners();
      load();
    }

    /**
     * Toggles only the four selectors. The panel itself and its optional sections keep their
     * state, and the superclass is not called.
     */
    @Override
    public void setEnabled (boolean flag) {
      metricSelector.setEnabled(flag);
      threadSelector.setEnabled(flag);
      statusSelector.setEnabled(flag);
      aggregationSelector.setEnabled(flag);
    }

    public ThreadStatusComboBox getStatusSelector () {
      return statusSelector;
    }

    /**
     * Filters the threads.
     *
     * @param group  the group to select
     * @param thread the thread to select
     */
    public boolean filterThreads (String group, String thread) {
      // Zeroing the timestamp ensures the action event fired by this selection is not dropped as a
      // repeat of the last event.
      lastEventWhen = 0;
      return threadSelector.selectThread(group, thread);
    }
    
    public boolean filterStatus(String status) {
      lastEventWhen = 0;
      return statusSelector.selectStatusByName(status);
    }
    
    public boolean filterAggregation(String name) {
      lastEventWhen = 0;
      return aggregationSelector.selectByName(name);
    }

    @Override
    public void actionPerformed (ActionEvent e) {
      // Keeps defaultGroup in line with programmatic changes, so the next user event is compared
      // against the current group and no listener fires.
      if (clearing || suppressEvents) {
        defaultGroup = threadSelector.getThreadSelection();
        return;
      }

      // ignore repeated events with the same timestamp
      if (lastEventWhen != 0 && e.getWhen() == lastEventWhen) return;
      // Is stored only after the duplicate check, so a later event with a different timestamp
      // still passes.
      lastEventWhen = e.getWhen();

      Object source = e.getSource();
      if (source == threadSelector) {
        // If the group is unchanged, listeners are not notified again.
        if (defaultGroup.equals(threadSelector.getThreadSelection())) return;
        defaultGroup = threadSelector.getThreadSelection();
        // Writes the manager's selection, which all panels share, before listeners receive it.
        selection = threadSelector.getThreadSelection();
        notifyListeners();
      } else if (source == metricSelector || source == statusSelector) {
        // Iterates over a copy, so a listener that adds or removes listeners during the callback
        // does not break the loop. A metric or status change clears cached trees, while an
        // aggregation change only refreshes them.
        for (TreeUpdateListener listener : new ArrayList<>(listeners)) {
          listener.clearCache();
        }
      } else if (source == aggregationSelector) {
        for (TreeUpdateListener listener : new ArrayList<>(listeners)) {
          listener.refresh();
        }
      }
    }

    private void createComponents () {
      // Starts with a model from the data source. createPanel replaces it with the shared group
      // model.
      threadSelector = new ThreadSelectorComboBox(sessionFrame.getDataSource());
      
      // Keyed by probe config, so a second panel for the same config reuses the first panel's
      // model and its selected metric.
      MetricComboBox.MetricModel model = probeModels.computeIfAbsent(probe.getProbeConfig(),
              (config) -> new MetricComboBox.MetricModel(probe.getDefaultMetric(), probe.getMetrics()));
      metricSelector = new MetricComboBox(probe.getMetrics(), model);
      statusSelector = new ThreadStatusComboBox();
      // Preselects the manager's default scope. createPanel later installs the shared model for
      // the probe's own scope.
      statusSelector.setSelectedItem(defaultState);

      aggregationSelector = new AggregationLevelComboBox(true, probe.getSnapshotInfo().isJfr());
      
      // Without a node value, none of the root, removed-node or filter sections exist. The setters
      // further down check for null for this reason.
      NodeValue node = probe.getNodeValue();
      if (node != null) {
        rootTree = new CallTreeRootPanel(sessionFrame, node.getRoots(), true);
        removedNodes = new RemovedNodesPanel(node.getRemovedNodeSettings(), true);
        rootTree.setVisible(false);
        if (probe.hasViewFilters()) {
          filterPanel = new ViewFiltersPanel(node, true);
        }
      }
      // Is always created, but is installed only for selectable probes. dispose uninstalls it in
      // every case.
      sideHelper = new SidePanelHelper(probe, sessionFrame);
    }

    private void layoutComponents () {
      // hidemode 3 makes hidden components take no space, for example the status selector while a
      // metric is chosen. The second column grows.
      setLayout(new MigLayout(SwingLafUtils.insetsConstraint(SwingLafUtils.BuilderSettings.TOP) + ", wrap, hidemode 3", 
              "[][grow]"));
      add(SwingLafUtils.labeledWithHelp(metricSelector, FrontendMessages.getMessage("metric.label"),
                FrontendMessages.getText("metric.choser.info", "This probe records multiple different metrics. The hot spots and the hot paths in the call tree change according to the selected metric.\nThe scales for the displayed measurements are separatly adjustable in the view settings.\n")),
              "spanx, split");
      if (probe.hasThreadStatus()) {
        add(SwingLafUtils.labeledWithHelp(statusSelector, FrontendMessages.getMessage("thread.status.label"), ""));
        // Must run after labeledWithHelp, because refreshHelp finds the help button through a
        // client property that this call sets.
        refreshHelp();
      }
      add(SwingLafUtils.labeled(threadSelector, FrontendMessages.getMessage("thread.selection.label")), "growx, spanx, split");
      if (probe.isAggregatable()) {
        add(SwingLafUtils.labeled(aggregationSelector, FrontendMessages.getMessage("aggregation.level.label")));
      }

      // The panel is added to the host before the optional root, removed-node and filter rows are
      // laid out.
      if (frame != null) frame.add(this);

      if (rootTree != null) {
        add(SwingLafUtils.labelFor(new JLabel(FrontendMessages.getMessage("call.tree.root.label")), rootTree), "newline");
        add(rootTree, "spanx, growx");
      }
      if (removedNodes != null) {
        add(SwingLafUtils.labelFor(new JLabel(FrontendMessages.getMessage("removed.nodes.label")), removedNodes), "newline");
        add(removedNodes, "spanx, growx");
      }
      if (filterPanel != null) {
        add(SwingLafUtils.labelFor(new JLabel(FrontendMessages.getMessage("call.tree.view.filters.label")), filterPanel), "newline");
        add(filterPanel, "spanx, growx");
      }
      if (probe.isSelectable()) {
        sideHelper.install(this);
      }
      setBackground(SwingLafUtils.getPanelBackground());
    }

    private void refreshHelp() {
      // Is null when the status selector was never added with help, which happens when the probe
      // has no thread status.
      HelpButton helper = (HelpButton)statusSelector.getClientProperty(SwingLafUtils.HELP_PROPERTY);
      if (helper != null) {
        helper.setHelpText(buildThreadStatusHelp());
      }
    }
    private String buildThreadStatusHelp() {
      // Picks one of three texts. A status filter gives the threshold text, async-only sampling
      // gives the async text, and any other case gives the general text.
      StatusFilter minTimes = statusSelector.getFilter();
      if (minTimes != null) {
        // Placeholders 2 and 4 take the waiting and blocked thresholds, 6 takes the socket/file
        // thresholds from formatIoTimes, and 8 takes the throttle values from formatIoThresholds.
        return CommonMessages.buildHtml("thread.status.jfr.help", "JFR snapshots do not include wall clock times. The \"{0,comment:running}\" thread status is sampled, and other thread states are constructed from JFR events.<p>The following <b>minimum event thresholds</b> were set for the current snapshot:</p><ul><li>{1,comment:waiting}: <b>{2}</b></li><li>{3,comment:blocked}: <b>{4}</b></li><li>{5,comment:IOThresholds}: <b>{6}</b></li><li>{7,comment:IOThrottles}: <b>{8}</b></li></ul>")
                .format(FrontendMessages.getMessage("thread.status.running"),
                        ProbeValueScope.SLEEPING, formatDuration(minTimes.getSleepingThreshold()),
                        ProbeValueScope.BLOCKING, formatDuration(minTimes.getBlockingThreshold()),
                        CoreMessages.getString("socket.and.file.io.thresholds.label"), formatIoTimes(minTimes),
                        CoreMessages.getString("socket.and.file.io.throttle.label"), formatIoThresholds(minTimes));
      } else {
      if (statusSelector.isAsyncOnly()) {
        return CommonMessages.buildHtml("thread.status.async.help", "There is no way to measure wall clock times with async sampling, only the \"{0,comment:running}\" thread status is available.<p>Other thread states can only be measured when the method call recording type is set to \"{1,comment:sampling}\" or \"{2,comment:instrumentation}\".</p>")
                .format(FrontendMessages.getMessage("thread.status.running"), InstrumentationMode.SAMPLING, InstrumentationMode.INSTRUMENTATION);
      }
      return CommonMessages.buildHtml("thread.status.help", "Only the \"{0,comment:all states}\" thread status shows wall clock times, the <b>other thread states just show a part of the total time</b>.<p>The \"{1,comment:runnable}\" thread status only includes times when the thread is scheduled to run by the operating system. This means that the time spent waiting on network sockets or on other threads is not included.</p><p>To analyze the times that the application is waiting on external resources such as databases or REST services, switch to the \"{2,comment:net IO}\" thread status. The \"{3,comment:blocked}\" and \"{4,comment:waiting}\" thread states are useful for analyzing inter-thread communication.</p>")
                .format(ProbeValueScope.ALL, ProbeValueScope.RUNNING, ProbeValueScope.NET_IO, ProbeValueScope.BLOCKING, ProbeValueScope.SLEEPING);
      }
    }
    
    /**
     * Builds text such as "5 ms sockets / 200 µs files" from a socket value of 5000 and a file
     * value of 200, with localized labels.
     */
    private String formatIoTimes(StatusFilter minTimes) {
      StringBuilder str = new StringBuilder();
      appendDuration(minTimes.getSocketThreshold(), str);
      str.append(" ").append(CommonMessages.getString("sockets.label")).append(" / ");
      appendDuration(minTimes.getFileThreshold(), str);
      str.append(" ").append(CommonMessages.getString("files.label"));
      return str.toString();
    }
    
    /**
     * Returns a single "not available" text when both throttles are null. If only one is null,
     * only that side shows the text.
     */
    private String formatIoThresholds(StatusFilter minTimes) {
      String sockets = minTimes.getSocketThrottle();
      String files = minTimes.getFileThrottle();
      if (sockets == null && files == null) {
        return CommonMessages.getString("not.available");
      }
      StringBuilder str = new StringBuilder();
      str.append(sockets != null ? sockets : CommonMessages.getString("not.available"));
      str.append(" ").append(CommonMessages.getString("sockets.label")).append(" / ");
      str.append(files != null ? files : CommonMessages.getString("not.available"));
      str.append(" ").append(CommonMessages.getString("files.label"));
      return str.toString();
    }

    private String formatDuration(long micros) {
      StringBuilder str = new StringBuilder();
      appendDuration(micros, str);
      return str.toString();
    }
    /**
     * Long.MAX_VALUE prints "0 ms". Values above 1000 are divided by 1000 and truncated, so 2500
     * becomes "2 ms". 1000 itself prints "1000 µs" because the test is strict.
     */
    private void appendDuration(long micros, StringBuilder str) {
      if (micros == Long.MAX_VALUE) {
        str.append("0 ms");
      } else if (micros > 1000) {
        str.append(micros / 1000).append(" ms");
      } else {
        str.append(micros).append(" µs");
      }
    }

    /**
     * One handler serves all four selectors, and actionPerformed tells them apart by event source.
     */
    private void addListeners () {
      threadSelector.addActionListener(this);
      metricSelector.addActionListener(this);
      statusSelector.addActionListener(this);
      aggregationSelector.addActionListener(this);
    }
    
    public ProbeValueScope getStatus() {
      return statusSelector.getStatus();
    }
    
    /**
     * A selected metric wins. Without one, the status scope is returned, since ProbeValueScope
     * serves as a ProbeTarget.
     */
    public ProbeTarget getSelectedTarget() {
      ProbeTarget target = metricSelector.getSelectedMetric();
      if (target != null) return target;
      
      return getStatus();
    }
    
    /**
     * A status scope clears the metric to NONE and shows the status selector. Any other target
     * selects that metric and hides the status selector. Events stay suppressed throughout, so
     * listener caches are not cleared.
     */
    public void setTarget(ProbeTarget target) {
      suppressEvents = true;
      if (target instanceof ProbeValueScope) {
        metricSelector.setSelectedItem(MetricEntry.NONE);
      
        ProbeValueScope state = (ProbeValueScope)target;
        statusSelector.setSelectedItem(state);
        setStatusVisible(true);
      } else {
        metricSelector.setSelectedItem(target);
        setStatusVisible(false);
      }
      suppressEvents = false;
    }
    
    public void setStatus(ProbeValueScope status) {
      suppressEvents = true;
      statusSelector.setSelectedItem(status);
      suppressEvents = false;
    }

    public void setAggregation(AggregationLevel type) {
      suppressEvents = true;
      aggregationSelector.setSelectedItem(type);
      suppressEvents = false;
    }

    /**
     * Sets the shared selection directly but passes only its group to the selector. Listeners are
     * not notified.
     */
    public void setThread(ThreadSelection selection) {
      suppressEvents = true;
      SelectionManager.this.selection = selection;
      threadSelector.setSelectedItem(selection.getGroup());
      suppressEvents = false;
    }
    
    /**
     * Uses the manager's shared aggregation level, so root labels follow the same aggregation in
     * every panel.
     */
    public void setRootThreads(List<CallTreeRoot> list) {
      if (rootTree != null) rootTree.setRoots(list, getAggregation());
    }

    public void setRemovedNodeConfig(TreeState config) {
      if (removedNodes != null) removedNodes.setConfig(config, getAggregation());
    }
    
    public void setFilterText(String text) {
      if (filterPanel != null) {
        filterPanel.setFilterText(text);
      }
    }
    
    public void setStatusVisible(boolean flag) {
      statusSelector.setVisible(flag);
    }
    
    /**
     * Reapplies the rule that the status selector shows only while no metric is selected, then
     * asks the host to refresh this panel.
     */
    public void refresh() {
      if (probe.hasThreadStatus()) {
        // the status selector is only shown if no metric is selected
       statusSelector.setVisible(metricSelector.getSelectedMetric() == null);
      }

      if (frame != null) frame.refreshComponents(this);
    }
    
    /**
     * Reads the status filter from the data source on each call, so reloadPanels picks up a new
     * snapshot's thresholds. setShowAll is muted, and the help text is rebuilt because it depends
     * on the filter.
     */
    public void load() {
      StatusFilter minTimes = sessionFrame.getDataSource().getStatusFilter();
      statusSelector.setFilter(minTimes);
      
      suppressEvents = true;
      statusSelector.setShowAll(isAsyncSampling());
      suppressEvents = false;
      
      refreshHelp();
    }

    /**
     * Giving each selector an empty model detaches it from the shared models that other panels
     * still use.
     */
    public void dispose () {
      sideHelper.uninstall();
      panels.remove(this);
      metricSelector.setModel(new EmptyComboBoxModel<>());
      threadSelector.setModel(new EmptyComboBoxModel<>());
      aggregationSelector.setModel(new EmptyComboBoxModel<>());
      statusSelector.setModel(new EmptyComboBoxModel<>());
    }

  }

  /**
   * Starts true and is set back to true by reset. handleSessionData sets it to false.
   * notifyListeners delivers only while it is false.
   */
  private boolean ready = true;
  private Set<TreeUpdateListener> listeners = new HashSet<TreeUpdateListener>();

  /**
   * Is the current thread selection, written by panels and setSelection and passed to every
   * listener.
   */
  private ThreadSelection selection;
  private Set<ThreadInfo> selectedEntries;
  private FrontendSession sessionFrame;
  private ProbeValueScope defaultState;
  private boolean asyncSupported;
  /**
   * This field and config are kept so that panels created later by createPanel get the same roots
   * and removed-node state.
   */
  private List<CallTreeRoot> threadInfos;
  private TreeState config;

  /**
   * Registers for ThreadListData events and starts with the NO_GROUP selection. The aggregation
   * model is taken from a temporary combo box built for the data source's format.
   */
  public SelectionManager (FrontendSession sessionFrame, ProbeValueScope defaultState, boolean asyncSupported) {
    this.sessionFrame = sessionFrame;
    this.defaultState = defaultState;
    this.asyncSupported = asyncSupported;
    groupModel = new ThreadGroupListModel(true, false, sessionFrame.getDataSource());
    metricModel = new AggregationLevelComboBox(true, sessionFrame.getDataSource().getFormat() == DumpFormat.JFR).getModel();

    sessionFrame.getDataSource().addListener(ThreadListData.class, this);
    resetSelection();
  }

  public void addListener (TreeUpdateListener listener) {
    listeners.add(listener);
  }

  public void removeListener (TreeUpdateListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void dataChanged(final DataEvent event) {
    final DataItem data = event.getData();
    // While the session config is frozen, thread list updates are ignored.
    if (sessionFrame.getSessionConf().isFrozen()) return;
    
    if (data instanceof ThreadListData && groupModel != null) {
      handleSessionData((ThreadListData)data);
    }
  }
  /**
   * Runs on the EDT. It marks the manager not ready, then loads the threads into the group model.
   * It skips the loading only when async sampling is active and supported and thread tracking is
   * off, but it still clears ready in that case.
   */
  private void handleSessionData(ThreadListData sessionData) {
    SwingLafUtils.runOnEdt(() -> {
      ready = false;
      
      AgentConfig config = sessionFrame.getSessionConf();
      if (!(config.getRecordingMode() == InstrumentationMode.ASYNC_SAMPLING && asyncSupported)
              || config.isThreadTrackingEnabled()) {
        // no async sampling or thread tracking enabled
        selectedEntries = sessionData.getThreads();
        groupModel.setThreads(selectedEntries);
      }
    });
  }

  public ThreadSelection getSelection () {
    return selection;
  }

  /**
   * Builds the panel, then replaces its selector models with the shared ones, so every panel shows
   * the same group and aggregation choices. It also passes the stored roots and removed-node
   * config.
   */
  public ControlPanel createPanel (ThreadDataView probe, ComponentHost frame) {
    ControlPanel panel = new ControlPanel(probe, frame);
    panel.threadSelector.setModel(groupModel);
    panel.aggregationSelector.setModel(metricModel);
    panel.statusSelector.setModel(getStateModel(probe.getStatusScope()));
    panel.setRootThreads(threadInfos);
    panel.setRemovedNodeConfig(config);
    
    panels.add(panel);

    return panel;
  }
  
  /**
   * Creates one model per scope on first use. preferExpensive is computed on every call but only
   * affects a model when it is first created.
   */
  public ComboBoxModel<ProbeValueScope> getStateModel(ProbeValueScope statuses) {
    final boolean preferExpensive = sessionFrame.getDataSource().getFormat() == DumpFormat.JFR || isAsyncSampling();
    
    return stateModels.computeIfAbsent(statuses, 
            (key) -> new ThreadStatusComboBox(key, preferExpensive).getListModel());
  }

  public List<?> getGroupItems() {
    return groupModel.getItems();
  }

  /**
   * Compares by identity. Passing the group that is already selected changes nothing and notifies
   * no one.
   */
  public void setSelection (ThreadSelection selection) {
    Object group = selection.getGroup();

    if (groupModel.getSelectedItem() == group) return;

    this.selection = selection;
    groupModel.setSelectedItem(group);
    notifyListeners();
  }

  public int getSelectedIndex () {
    return groupModel.getFirstThreadIndex();
  }

  public AggregationLevel getAggregation () {
    return (AggregationLevel) metricModel.getSelectedItem();
  }

  public Object getSelectedItem2 () {
    return groupModel.getSelectedItem();
  }
  
  /**
   * Reads the model for the default scope, not the scope of any particular panel.
   */
  public ProbeValueScope getSelectedState() {
    return (ProbeValueScope)getStateModel(defaultState).getSelectedItem();
  }

  public void setPanelsEnabled (boolean flag) {
    for (ControlPanel os : panels) os.setEnabled(flag);
  }
  
  /**
   * Sets clearing first, so panel events caused by clearing and reselecting the shared models do
   * not notify. The cleared state and metric maps only affect panels created later. Listeners are
   * notified before ready returns to true, so they are told only if thread data arrived since the
   * last reset.
   */
  public void reset () {
    clearing = true;
    stateModels.clear();
    probeModels.clear();

    groupModel.clear();
    resetSelection();
    groupModel.setSelectedItem(ThreadGroup.NO_GROUP);
    metricModel.setSelectedItem(AggregationLevel.METHOD);

    AgentConfig config = sessionFrame.getSessionConf();
    boolean instr = config != null && config.getRecordingMode() == InstrumentationMode.INSTRUMENTATION;
    // Status selectors are enabled only when the session records with instrumentation. A null
    // config disables them.
    for (ControlPanel panel : panels) panel.statusSelector.setEnabled(instr);

    notifyListeners();
    clearing = false;
    ready = true;
  }

  private void resetSelection () {
    defaultGroup = ThreadGroup.NO_GROUP;
    selection = new ThreadSelection(ThreadGroup.NO_GROUP);
  }

  /**
   * Stops data events and drops listeners. Registered panels stay in the panel set.
   */
  public void unregister() {
    sessionFrame.getDataSource().removeListener(this);
    listeners.clear();
  }

  /**
   * Is stored for future panels and pushed to existing panels on the EDT.
   */
  public void setThreadInfos(List<CallTreeRoot> threadInfos) {
    this.threadInfos = threadInfos;
    SwingLafUtils.runOnEdt(() -> {
      for (ControlPanel panel : panels) {
        panel.setRootThreads(threadInfos);
      }
    });
  }

  public void setConfig(TreeState config) {
    this.config = config;
    SwingLafUtils.runOnEdt(() -> {
      for (ControlPanel panel : panels) {
        panel.setRemovedNodeConfig(config);
      }
    });
  }
  
  /**
   * Unlike the roots and config, the filter text is not stored, so panels created later do not
   * receive it.
   */
  public void applyFilter(String text) {
    SwingLafUtils.runOnEdt(() -> {
      for (ControlPanel panel : panels) {
        panel.setFilterText(text);
      }
    });
  }

  public void removePanel(ControlPanel panel) {
    panels.remove(panel);
  }
  
  public void refreshPanels() {
    for (ControlPanel panel : panels) panel.refresh();
  }
  
  public void reloadPanels() {
    for (ControlPanel panel : panels) panel.load();
  }
  
  /**
   * Works on a copy of the listener set so callbacks can change it. Nothing is delivered while
   * ready is true.
   */
  private void notifyListeners () {
    if (!ready) {
      // avoid CME
      for (TreeUpdateListener listener : new ArrayList<>(listeners)) {
        listener.accept(selection);
      }
    }
  }

  /**
   * All three must hold: no status filter, async sampling in the profiling settings, and async
   * support given to the constructor.
   */
  private boolean isAsyncSampling() {
    return sessionFrame.getDataSource().getStatusFilter() == null 
            && sessionFrame.getProfilingSettings().getRecordingMode() == InstrumentationMode.ASYNC_SAMPLING 
            && asyncSupported;
  }
  
}
