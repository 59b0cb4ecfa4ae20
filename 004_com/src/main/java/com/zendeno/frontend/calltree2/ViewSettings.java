/*
 * Holds the thread, thread-status and aggregation-level selections shared by every ThreadViewPanel
 * it creates, and passes selection changes on to registered PayloadListeners. It listens for
 * DataSnapshot data from the frontend's data source and refills the shared thread list on the
 * event dispatch thread. All panels share one thread model and one level model, and each default
 * status gets one cached status model. The panels are inner instances that read and write the
 * outer fields (selection, lastSelection, syncing, resetting, lastEventTime), so a choice made in
 * one panel is seen by all of them. Call unregister when the settings are discarded, so the
 * data-source listener and the payload listeners are released.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.TreeEditSupport;
import com.welneria.framework.gui.TypedComboBoxModel;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.comm.listener.EventDataPayload;
import com.zendeno.core.comm.listener.ProfilingDataListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.request.RecordingType;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.comm.response.DataSnapshot;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.AggregationLevelChooser;
import com.zendeno.frontend.threadselector.SelectionFilter;
import com.zendeno.frontend.threadselector.ThreadChooser;
import com.zendeno.frontend.threadselector.ThreadGroup;
import com.zendeno.frontend.threadselector.ThreadListModel;
import com.zendeno.frontend.threadselector.ThreadStatusChooser;
import com.zendeno.frontend.views.analysis.calltree.removal.RemovedNodes;
import com.zendeno.frontend.threadtree.AbstractTimelineView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ViewSettings implements ProfilingDataListener {
    /**
     * Last thread selection seen by the choosers. A thread-selector event that equals it is
     * ignored.
     */
    private Object lastSelection;
    /**
     * True only while reset runs. It makes panel action events just record lastSelection instead
     * of notifying listeners.
     */
    private volatile boolean resetting = false;
    private final ThreadListModel threadModel;
    /**
     * One status model per default ThreadStatus2, filled lazily by getStateModel and shared by
     * panels that have the same default.
     */
    private final Map<ThreadStatus2, ComboBoxModel<ThreadStatus2>> modelsByState = new EnumMap<>(ThreadStatus2.class);
    private final ComboBoxModel<AggregationLevel> levelModel;
    private Set<ThreadViewPanel> panels = new HashSet<>();
    /**
     * When the last handled action event happened. Zero means no event has been handled, so the
     * next one is always accepted.
     */
    private long lastEventTime;
    /**
     * Set around programmatic chooser updates so the action events they raise are not treated as
     * user input.
     */
    private boolean syncing;
    private SelectionFilter selection;
    private Set<ThreadInfo2> dataSets;
    private Set<PayloadListener> listeners = new HashSet<>();
    private MainWindow frontend;
    /**
     * notifyListeners fires only while this is false. handleData clears it when a snapshot
     * arrives, and reset sets it again at its end.
     */
    private boolean ready = true;
    private ThreadStatus2 initialState;
    private boolean asyncAllowed;
    /**
     * Kept so that panels created later receive the same nodes that existing panels already got.
     */
    private List<FrameLocation> treeNodes;
    private RemovedNodes nodeFilter;

    public ViewSettings(MainWindow frontend, ThreadStatus2 initialState, boolean asyncAllowed) {
        this.frontend = frontend;
        this.initialState = initialState;
        this.asyncAllowed = asyncAllowed;
        threadModel = new ThreadListModel(true, false);
        // The JFR flag is read once here. A later change of snapshot format does not rebuild this
        // level model.
        levelModel = new AggregationLevelChooser(true, frontend.getDataSource().getSnapshotFormat() == SnapshotFormat.JFR).getModel();
        frontend.getDataSource().addDataListener(DataSnapshot.class, this);
        // Ensures that selection is never null before the first snapshot or user choice arrives.
        resetSelection();
    }

    public void addListener(PayloadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PayloadListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void profilingDataAvailable(EventDataPayload event) {
        ProfilingData response = event.getResponse();
        // While the session view is frozen, incoming snapshots are dropped, so the thread list
        // keeps its current contents.
        if (frontend.getSessionConf().isViewFrozen()) return;
        if (response instanceof DataSnapshot) {
            if (threadModel != null) {
                handleData((DataSnapshot) response);
            }
        }
    }

    private void handleData(DataSnapshot snapshot) {
        // All work on the thread model and the ready flag runs on the event dispatch thread,
        // whatever thread delivered the snapshot.
        GuiUtils.invokeInEdt(() -> {
            ready = false;
            SessionConfig sessionConf = frontend.getSessionConf();
            // The thread list is replaced unless this view allows async sampling, the session uses
            // async sampling and no thread status is recorded. In that case only the ready flag
            // changes.
            if (sessionConf.getRecordingType() != RecordingType.ASYNC_SAMPLING || !asyncAllowed || sessionConf.isThreadStatusRecorded()) {
                dataSets = snapshot.getThreads();
                threadModel.setThreads(dataSets);
            }
        });
    }

    public SelectionFilter getSelection() {
        return selection;
    }

    /**
     * The thread and level models passed in here are shared with every other panel, so changing
     * one panel's chooser also changes what the others show.
     */
    public ThreadViewPanel createPanel(AbstractTimelineView thread, ComponentGroup container) {
        ThreadViewPanel panel = new ThreadViewPanel(thread, container);
        panel.threadSelector.setModel(threadModel);
        panel.levelSelector.setModel(levelModel);
        panel.stateSelector.setModel(getStateModel(thread.getDefaultThreadStatus()));
        panel.setNodes(treeNodes);
        panel.setNodeFilterView(nodeFilter);
        panels.add(panel);
        return panel;
    }

    public ComboBoxModel<ThreadStatus2> getStateModel(ThreadStatus2 state) {
        boolean jfr = frontend.getDataSource().getSnapshotFormat() == SnapshotFormat.JFR;
        // computeIfAbsent creates at most one model per state. The JFR flag is taken from the data
        // source at the time that model is created.
        return modelsByState.computeIfAbsent(state, key -> new ThreadStatusChooser(key, jfr).getStatusModel());
    }

    /**
     * Returns the shared thread model's items.
     */
    public ArrayList getStateItems() {
        return threadModel.getItems();
    }

    /**
     * Compares by identity. Passing the object that is already selected changes nothing and
     * notifies no listener.
     */
    public void setSelection(SelectionFilter filter) {
        Object value = filter.getValue();
        if (threadModel.getSelectedItem() == value) return;
        selection = filter;
        threadModel.setSelectedItem(value);
        notifyListeners();
    }

    private void notifyListeners() {
        if (!ready) {
            // The listener set is copied, so a listener can add or remove listeners during the
            // callback without breaking the loop.
            for (PayloadListener listener : new ArrayList<>(listeners)) {
                listener.onSelection(selection);
            }
        }
    }

    /**
     * Returns the shared thread model's group start, not an index into getStateItems.
     */
    public int getSelectedIndex() {
        return threadModel.getGroupStart();
    }

    public AggregationLevel getLevel() {
        return (AggregationLevel) levelModel.getSelectedItem();
    }

    public Object getSelectedState() {
        return threadModel.getSelectedItem();
    }

    public ThreadStatus2 getSelectedThreadState() {
        // Reads the status model for the initialState given to the constructor, which may differ
        // from the model a panel got for its own default status.
        return (ThreadStatus2) getStateModel(initialState).getSelectedItem();
    }

    public void setPanelsEnabled(boolean enabled) {
        for (ThreadViewPanel panel : panels) {
            panel.setEnabled(enabled);
        }
    }

    public void reset() {
        // Action events that the chooser updates below fire while this is set only record
        // lastSelection and notify nobody.
        resetting = true; // avoid event submission during reset time
        threadModel.clearAll();
        resetSelection();
        threadModel.setSelectedItem(ThreadGroup.ALL_THREADS_MARKER);
        levelModel.setSelectedItem(AggregationLevel.METHOD);

        SessionConfig sessionConf = frontend.getSessionConf();
        // A null session config counts as not instrumentation, so every state selector is then
        // disabled.
        boolean instrumentation = sessionConf != null && sessionConf.getRecordingType() == RecordingType.INSTRUMENTATION;
        for (ThreadViewPanel panel : panels) {
            panel.stateSelector.setEnabled(instrumentation);
        }
        // This notifies only if a snapshot has cleared ready since the last reset. The flag is
        // then set back to true.
        notifyListeners();
        resetting = false;
        ready = true;
    }

    private void resetSelection() {
        // Setting lastSelection too means the next user pick of "all threads" is seen as no
        // change.
        selection = new SelectionFilter(lastSelection = ThreadGroup.ALL_THREADS_MARKER);
    }

    public void unregister() {
        frontend.getDataSource().removeDataListener(this);
        listeners.clear();
    }

    public void setTreeNodes(List<FrameLocation> nodes) {
        treeNodes = nodes;
        // The list is stored right away for future panels, and existing panels are updated on the
        // event dispatch thread.
        GuiUtils.invokeInEdt(() -> {
            for (ThreadViewPanel panel : panels) {
                panel.setNodes(nodes);
            }
        });
    }

    public void setNodeFilter(RemovedNodes filter) {
        nodeFilter = filter;
        GuiUtils.invokeInEdt(() -> {
            for (ThreadViewPanel panel : panels) {
                panel.setNodeFilterView(filter);
            }
        });
    }

    /**
     * The filter text is not stored, so only panels that exist now receive it.
     */
    public void setFilter(String filter) {
        GuiUtils.invokeInEdt(() -> {
            for (ThreadViewPanel panel : panels) {
                panel.setFilter(filter);
            }
        });
    }

    public void removePanel(ThreadViewPanel panel) {
        panels.remove(panel);
    }

    public void refreshComponents() {
        for (ThreadViewPanel panel : panels) {
            panel.refreshComponents();
        }
    }

    public void reloadData() {
        for (ThreadViewPanel panel : panels) {
            panel.loadData();
        }
    }

    /**
     * A panel of choosers for one timeline view. It reports user changes through the outer
     * listeners, and can also show call-tree root, removed-node, view-filter and async-tracking
     * views.
     */
    public class ThreadViewPanel extends JPanel implements ActionListener {
        private AbstractTimelineView thread;
        private ComponentGroup container;
        private ThreadChooser threadSelector;
        private ThreadStatusChooser stateSelector;
        private AggregationLevelChooser levelSelector;
        private ResetRootPanel callTreeView;
        private RemovedNodesPanel removedNodesView;
        private FilterSelector filtersView;
        private AsyncTrackingPanel optionsPanel;

        public ThreadViewPanel(AbstractTimelineView thread, ComponentGroup container) {
            this.thread = thread;
            this.container = container;
            // Components must exist before layout and listener registration. loadData runs last
            // because it configures the state selector and its help label.
            initComponents();
            layoutComponents();
            addListeners();
            loadData();
        }

        @Override
        public void setEnabled(boolean enabled) {
            threadSelector.setEnabled(enabled);
            stateSelector.setEnabled(enabled);
            levelSelector.setEnabled(enabled);
        }

        public ThreadStatusChooser getStateSelector() {
            return stateSelector;
        }

        public boolean filterThreads(String text, String threadGroup) {
            // Clearing the timestamp makes sure the event raised by the selection below is not
            // dropped as a duplicate of the previous event.
            lastEventTime = 0;
            return threadSelector.selectThread(text, threadGroup);
        }

        public boolean filterStates(String state) {
            lastEventTime = 0;
            return stateSelector.selectByName(state);
        }

        public boolean filterLevels(String level) {
            lastEventTime = 0;
            return levelSelector.selectByName(level);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (resetting || syncing) {
                // Programmatic changes still update lastSelection, so a later user event with the
                // same value is ignored.
                lastSelection = threadSelector.getSelection();
                return;
            }

            // Events with the same timestamp as the last handled one are dropped, so an action
            // that reaches this listener twice with one timestamp is processed once.
            if (lastEventTime == 0 || e.getWhen() != lastEventTime) {
                lastEventTime = e.getWhen();
            } else {
                return;
            }

            Object source = e.getSource();
            if (source == threadSelector) {
                if (lastSelection.equals(threadSelector.getSelection())) return;
                lastSelection = threadSelector.getSelection();
                selection = threadSelector.getSelection();
                notifyListeners();
            } else if (source == stateSelector) {
                for (PayloadListener listener : new ArrayList<>(listeners)) {
                    listener.onClose();
                }
            } else if (source == levelSelector) {
                for (PayloadListener listener : new ArrayList<>(listeners)) {
                    listener.onRefresh();
                }
            }
        }

        private void initComponents() {
            threadSelector = GuiUtils.styleTextField(new ThreadChooser());

            stateSelector = GuiUtils.styleTextField(new ThreadStatusChooser());
            // Uses the outer initialState, not the view's default status. createPanel later
            // replaces this chooser's model.
            stateSelector.setSelectedItem(initialState);
            levelSelector = GuiUtils.styleTextField(new AggregationLevelChooser(true, thread.getSessionInfo().isJfr()));

            CallTreeContext state = thread.getCallTreeContext();
            // Without a call-tree context, the root, removed-nodes and filter views stay null, and
            // every method that uses them checks for null first.
            if (state != null) {
                callTreeView = new ResetRootPanel(frontend, state.getButtonFactory(), true);
                removedNodesView = new RemovedNodesPanel(state.getRemovalFactory(), true);
                // Starts hidden. With MigLayout's hidemode 3, a hidden view takes no space.
                callTreeView.setVisible(false);

                if (thread.hasViewFilters()) {
                    filtersView = new FilterSelector(state, true);
                }
            }

            optionsPanel = new AsyncTrackingPanel(thread, frontend);
        }

        private void layoutComponents() {
            setLayout(new MigLayout(GuiUtils.withSmallFont(GuiUtils.InsetSide.TOP) + ", wrap, hidemode 3", "[][grow]"));
            // The status chooser is laid out only for views that have a thread status. Otherwise
            // it is created and wired but never added.
            if (thread.hasThreadStatus()) {
                add(GuiUtils.createLabeledPanelWithHint(stateSelector, FrontendMessages.getMessage("thread.status.label"), ""), "spanx, split");
                updateStatusHelp();
            }
            add(GuiUtils.createLabeledPanel(threadSelector, FrontendMessages.getMessage("thread.selection.label")), "growx, spanx, split");
            add(GuiUtils.createLabeledPanel(levelSelector, FrontendMessages.getMessage("aggregation.level.label")));
            if (container != null) {
                // The panel adds itself to the given group during layout, so a null group just
                // leaves it unregistered.
                container.add(this);
            }
            if (callTreeView != null) {
                add(GuiUtils.bindEnabledAndVisible(new JLabel(FrontendMessages.getMessage("call.tree.root.label")), callTreeView), "newline");
                add(callTreeView, "spanx, growx");
            }
            if (removedNodesView != null) {
                add(GuiUtils.bindEnabledAndVisible(new JLabel(FrontendMessages.getMessage("removed.nodes.label")), removedNodesView), "newline");
                add(removedNodesView, "spanx, growx");
            }
            if (filtersView != null) {
                add(GuiUtils.bindEnabledAndVisible(new JLabel(FrontendMessages.getMessage("call.tree.view.filters.label")), filtersView), "newline");
                add(filtersView, "spanx, growx");
            }
            if (thread.hasAsyncTrackingOptions()) {
                optionsPanel.addTo(this);
            }
        }

        private void updateStatusHelp() {
            // The help label is looked up as a client property on the chooser. When it is absent,
            // no help text is set.
            TreeEditSupport helpLabel = (TreeEditSupport) stateSelector.getClientProperty(GuiUtils.TOOL_TIP_HELP_LABEL_KEY);
            if (helpLabel != null) {
                helpLabel.setHelpText(buildStatusHelp());
            }
        }

        private String buildStatusHelp() {
            // The JFR threshold case is checked first, then the async not-available case, and
            // otherwise general help is returned. Arguments are passed in the order of the
            // numbered placeholders.
            ThresholdSettings filter = stateSelector.getFilter();
            if (filter != null) {
                return FrontendMessages.buildHtml("thread.status.jfr.help",
                                "JFR snapshots do not include wall clock times. The \"{0,comment:running}\" thread status is sampled and other thread states are constructed from JFR events." +
                                        "<p>The following <b>minimum event thresholds</b> were set for the current snapshot:</p>" +
                                        "<ul><li>{1,comment:waiting}: <b>{2}</b></li><li>{3,comment:blocked}: <b>{4}</b></li><li>{5,comment:io}: <b>{6}</b></li></ul>")
                        .format(FrontendMessages.getMessage("thread.status.running"),
                                ThreadStatus2.SLEEPING, formatDuration(filter.getThreadParkThreshold()),
                                ThreadStatus2.BLOCKING, formatDuration(filter.getMonitorEnterThreshold()),
                                CoreMessages.getString("socket.and.file.io.label"), formatIoSummary(filter));
            }
            if (stateSelector.isNotAvailable()) {
                return FrontendMessages.buildHtml("thread.status.async.help",
                                "There is no way to measure wall clock times with async sampling, only the \"{0,comment:running}\" thread status is available." +
                                        "<p>Other thread states can only be measured when the method call recording type is set to " +
                                        "\"{1,comment:sampling}\" or \"{2,comment:instrumentation}\".</p>")
                        .format(FrontendMessages.getMessage("thread.status.running"), RecordingType.SAMPLING, RecordingType.INSTRUMENTATION);
            }
            return FrontendMessages.buildHtml("thread.status.help",
                            "Only the \"{0,comment:all states}\" thread status shows wall clock times, the <b>other thread states just show a part of the total time</b>." +
                                    "<p>The \"{1,comment:runnable}\" thread status only includes times when the thread is scheduled to run by the operating system. " +
                                    "This means that the time that is spent waiting on network sockets or on other threads is not included.</p>" +
                                    "<p>To analyze the times that the application is waiting on external resources such as databases or REST services, " +
                                    "switch to the \"{2,comment:net IO}\" thread status. " +
                                    "The \"{3,comment:blocked}\" and \"{4,comment:waiting}\" thread states are useful for analyzing inter-thread communication.</p>")
                    .format(ThreadStatus2.ALL, ThreadStatus2.RUNNING, ThreadStatus2.NET_IO, ThreadStatus2.BLOCKING, ThreadStatus2.SLEEPING);
        }

        /**
         * For example, a 2000 µs socket threshold and a 500 µs file threshold give "2 ms" plus the
         * sockets label, then " / ", then "500 µs" plus the files label.
         */
        private String formatIoSummary(ThresholdSettings filter) {
            StringBuilder sb = new StringBuilder();
            appendDuration(filter.getSocketIoThreshold(), sb);
            sb.append(" ").append(FrontendMessages.getMessage("sockets.label")).append(" / ");
            appendDuration(filter.getFileIoThreshold(), sb);
            sb.append(" ").append(FrontendMessages.getMessage("files.label"));
            return sb.toString();
        }

        private String formatDuration(long micros) {
            StringBuilder sb = new StringBuilder();
            appendDuration(micros, sb);
            return sb.toString();
        }

        private void appendDuration(long micros, StringBuilder sb) {
            // Values strictly above 1000 µs are shown in whole milliseconds, truncated: 1999 gives
            // "1 ms", while exactly 1000 gives "1000 µs".
            if (micros > 1000) {
                sb.append(micros / 1000).append(" ms");
            } else {
                sb.append(micros).append(" \u00B5s");
            }
        }

        /**
         * One listener serves all three choosers, and actionPerformed tells them apart by the
         * event source.
         */
        private void addListeners() {
            threadSelector.addActionListener(this);
            stateSelector.addActionListener(this);
            levelSelector.addActionListener(this);
        }

        public ThreadStatus2 getSelectedState() {
            return stateSelector.getValue();
        }

        public void setSelectedState(ThreadStatus2 state) {
            // syncing is shared by all panels. It makes the resulting action event only record
            // lastSelection.
            syncing = true;
            stateSelector.setSelectedItem(state);
            syncing = false;
        }

        public void setSelectedLevel(AggregationLevel level) {
            syncing = true;
            levelSelector.setSelectedItem(level);
            syncing = false;
        }

        public void setSelectedThread(SelectionFilter filter) {
            syncing = true;
            // Updates the shared selection directly, because the action event raised by the
            // chooser is ignored while syncing.
            selection = filter;
            threadSelector.setSelectedItem(filter.getValue());
            syncing = false;
        }

        public void setNodes(List<FrameLocation> nodes) {
            if (callTreeView != null) {
                // Uses the shared aggregation level, so nodes are shown at the level currently
                // selected in any panel.
                callTreeView.updateNodes(nodes, getLevel());
            }
        }

        public void setNodeFilterView(RemovedNodes nodeFilter) {
            if (removedNodesView != null) {
                removedNodesView.update(nodeFilter, getLevel());
            }
        }

        public void setFilter(String filter) {
            if (filtersView != null) {
                filtersView.setFilter(filter);
            }
        }

        public void setStateVisible(boolean visible) {
            stateSelector.setVisible(visible);
        }

        public void refreshComponents() {
            if (container != null) {
                container.refreshComponents(this);
            }
        }

        public void loadData() {
            // Threshold settings come from the data source's chunk reader. A non-null value
            // selects the JFR help text.
            ThresholdSettings filter = frontend.getDataSource().getChunkReader();
            stateSelector.setFilter(filter);

            // Statuses are marked unavailable only when there are no thresholds, the recording is
            // async sampling and this view allows async sampling.
            boolean notAvailable = filter == null && frontend.getDataSource().getRecordingType() == RecordingType.ASYNC_SAMPLING && asyncAllowed;
            stateSelector.setNotAvailable(notAvailable);

            updateStatusHelp();
        }

        public void dispose() {
            optionsPanel.unsubscribe();
            // The choosers get fresh empty models, so this panel's choosers are no longer bound to
            // the shared thread, level and status models.
            panels.remove(this);
            threadSelector.setModel(new TypedComboBoxModel<>());
            levelSelector.setModel(new TypedComboBoxModel<>());
            stateSelector.setModel(new TypedComboBoxModel<>());
        }
    }
}
