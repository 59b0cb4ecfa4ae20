/*
 * Keeps the thread, aggregation-level and thread-status selection state shared by every call-tree
 * filter panel it creates, and tells registered CallTreeListeners when that state changes. All
 * FilterPanels share one thread model and one aggregation model, so a choice made in one panel
 * shows in all of them. Status models are shared per status through modelFor. Dead-thread data
 * from the session controller refreshes the thread model on the event thread and switches on
 * listener notification. Every panel's actionPerformed reads and writes the outer fields
 * suppressEvents, resetting, lastEventTime and selectedThread, so programmatic model changes must
 * set suppressEvents or resetting first.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.ComponentInitializer;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.settings.SessionConfig;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.profiling.event.ProfilingEvent;
import com.zendeno.core.profiling.event.ProfilingListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.snapshot.DeadThreadData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AggregationSelector;
import com.zendeno.frontend.selector.threads.ThreadChooser;
import com.zendeno.frontend.selector.threads.ThreadChooserModel;
import com.zendeno.frontend.selector.threads.ThreadGroup;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.selector.threads.ThreadStatusChooser;
import com.zendeno.frontend.treeview.TreeViewMode;
import com.zendeno.frontend.treeview.TreeViewModeCombo;
import com.zendeno.frontend.views.trees.calltree.model.TreeNodeModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeRunControl implements ProfilingListener {

    /**
     * Told when the user picks another tree view mode in a panel's view-mode combo.
     */
    public interface ViewModeListener {

        void onViewModeChanged(TreeViewMode mode);

    }

    /**
     * Inner, non-static panel, so it uses the enclosing control's shared fields and listener set
     * rather than state of its own.
     */
    public class FilterPanel extends JPanel implements ActionListener {

        /**
         * suppressEvents makes actionPerformed skip the event fired by this programmatic change,
         * so listeners are not reloaded or disposed.
         */
        public void setAggregationLevel(AggregationLevel level) {
            suppressEvents = true;
            aggregationSelector.setSelectedItem(level);
            suppressEvents = false;
        }

        public void setThreadStatus(ThreadStatus2 status) {
            suppressEvents = true;
            threadStatusSelector.setSelectedItem(status);
            suppressEvents = false;
        }

        public void setThread(ThreadSelection item) {
            // Sets currentItem and the selection without notifying listeners; actionPerformed
            // still records the new selection as selectedThread.
            suppressEvents = true;
            currentItem = item;
            threadSelector.setSelectedItem(item.getSelected());
            suppressEvents = false;
        }

        private ThreadChooser threadSelector;
        private ThreadStatusChooser threadStatusSelector;
        private AggregationSelector aggregationSelector;
        private TreeViewModeCombo viewModeSelector;
        private ComponentInitializer owner;
        private ViewModeListener viewModeListener;
        private CallTreeContext context;
        private boolean showFilters;
        private ResetRootPanel callTreeRoot;
        private RemovedNodesPanel removedNodes;
        private ViewFilterField callTreeFilters;

        /**
         * Listeners are registered last, so the initial selections made while building and laying
         * out the controls fire no events here.
         */
        public FilterPanel(ComponentInitializer owner, ViewModeListener viewModeListener,  CallTreeContext context, boolean showFilters) {
            this.owner = owner;
            this.viewModeListener = viewModeListener;
            this.context = context;
            this.showFilters = showFilters;
            buildControls();
            layoutControls();
            registerListeners();
        }

        @Override
        public void setEnabled(boolean enabled) {
            threadSelector.setEnabled(enabled);
            threadStatusSelector.setEnabled(enabled);
            aggregationSelector.setEnabled(enabled);
            viewModeSelector.setEnabled(enabled);
        }

        public ThreadStatusChooser getThreadStatusModel() {
            return threadStatusSelector;
        }

        public boolean filterThreads(String text, String needle) {
            // Clearing lastEventTime keeps the event fired by this selection from being dropped as
            // a duplicate of the previous one.
            lastEventTime = 0;
            return threadSelector.selectByName(text, needle);
        }

        public boolean filterThreadStatus(String text) {
            lastEventTime = 0;
            return threadStatusSelector.selectByName(text);
        }

        public boolean filterAggregation(String text) {
            lastEventTime = 0;
            return aggregationSelector.selectByName(text);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Programmatic changes still update selectedThread, so a later user event is compared
            // with the real current selection.
            if (resetting || suppressEvents) {
                selectedThread = threadSelector.getSelection();
                return;
            }
            // the same user action can arrive more than once with an identical timestamp
            if (lastEventTime != 0 && e.getWhen() == lastEventTime) {
                return;
            }
            lastEventTime = e.getWhen();
            Object source = e.getSource();
            if (source == threadSelector) {
                // Picking the thread that is already selected does nothing; equals is used, so an
                // equal but distinct selection object is also ignored.
                if (selectedThread.equals(threadSelector.getSelection())) {
                    return;
                }
                selectedThread = threadSelector.getSelection();
                currentItem = threadSelector.getSelection();
                notifyListeners();
            } else if (source == threadStatusSelector) {
                // A status change disposes every listener and an aggregation change reloads them;
                // both loops run over a copy, so listeners may add or remove themselves without
                // breaking the iteration.
                for (CallTreeListener listener: new ArrayList<>(listeners)) {
                    listener.dispose();
                }
            } else if (source == aggregationSelector) {
                for (CallTreeListener listener: new ArrayList<>(listeners)) {
                    listener.reload();
                }
            } else if (source == viewModeSelector) {
                viewModeListener.onViewModeChanged(viewModeSelector.getSelectedMode());
            }
        }

        private void buildControls() {
            threadSelector = SwingLafUtils.initComponent(new ThreadChooser());
            threadStatusSelector = SwingLafUtils.initComponent(new ThreadStatusChooser());
            // Runs before registerListeners, so setting the default status here fires nothing;
            // createPanel later replaces this chooser's model.
            threadStatusSelector.setSelectedItem(defaultViewMode);
            aggregationSelector = SwingLafUtils.initComponent(new AggregationSelector(true));
            viewModeSelector = SwingLafUtils.initComponent(new TreeViewModeCombo());
            // Without a context, the root, removed-node and filter components stay null, and every
            // method that uses them does nothing.
            if (context != null) {
                callTreeRoot = new ResetRootPanel(ProbeRunControl.this.owner, context.getRootButtonFactory(), true);
                removedNodes = new RemovedNodesPanel(context.getActionFactory(), true);
                // Starts hidden; with hidemode 3 the hidden component takes no room in the layout.
                callTreeRoot.setVisible(false);
                if (showFilters) {
                    callTreeFilters = new ViewFilterField(context, true);
                }
            }
        }

        private void layoutControls() {
            // Four column specs give a label and field, a paragraph gap, then a second label and
            // field, so wrap places two pairs per row; sgy dropdown gives all combos the same
            // height.
            setLayout(new MigLayout(SwingLafUtils.insets(SwingLafUtils.Edge.TOP) + ", wrap, hidemode 3", "[][grow, fill]para[][fill]"));
            add(new JLabel("Thread selection:"));
            add(threadSelector, "sgy dropdown");
            add(new JLabel("Aggregation level:"));
            add(aggregationSelector, "sgy dropdown");
            add(SwingLafUtils.labelFor(new JLabel("Thread status:"), threadStatusSelector));
            add(threadStatusSelector, "sgy dropdown");
            // The view-mode combo is always created but only shown when a listener can receive its
            // changes.
            if (viewModeListener != null) {
                add(new JLabel("View mode:"));
                add(viewModeSelector, "sgy dropdown");
            }
            // owner here is this panel's ComponentInitializer, not the enclosing SessionFrame
            // field; it can add components after the selectors and before the optional rows below.
            if (owner != null) {
                owner.initialize(this);
            }
            if (callTreeRoot != null) {
                // newline puts each optional row on its own line, and spanx lets the component
                // take the rest of that row.
                add(SwingLafUtils.labelFor(new JLabel("Call tree root:"), callTreeRoot), "newline");
                add(callTreeRoot, "spanx");
            }
            if (removedNodes != null) {
                add(SwingLafUtils.labelFor(new JLabel("Removed nodes:"), removedNodes), "newline");
                add(removedNodes, "spanx");
            }
            if (callTreeFilters != null) {
                add(SwingLafUtils.labelFor(new JLabel("Call tree view filters:"), callTreeFilters), "newline");
                add(callTreeFilters, "spanx");
            }
        }

        private void registerListeners() {
            threadSelector.addActionListener(this);
            threadStatusSelector.addActionListener(this);
            aggregationSelector.addActionListener(this);
            viewModeSelector.addActionListener(this);
        }

        public ThreadStatus2 getThreadStatus() {
            return threadStatusSelector.getStatus();
        }

        public TreeViewModeCombo getViewModeSelector() {
            return viewModeSelector;
        }

        public void setCallTreeNodes(List<ObjectLocation> items) {
            // Uses the shared aggregation level, so the root list matches the level currently
            // selected.
            if (callTreeRoot != null) {
                callTreeRoot.setNodes(items, getAggregationLevel());
            }
        }

        public void setRemovedNodes(TreeNodeModel items) {
            if (removedNodes != null) {
                removedNodes.update(items, getAggregationLevel());
            }
        }

        public void filterCallTree(String term) {
            if (callTreeFilters != null) {
                callTreeFilters.setFilterText(term);
            }
        }

        /**
         * Only the thread-status selector is affected.
         */
        public void setControlsVisible(boolean visible) {
            threadStatusSelector.setVisible(visible);
        }

    }

    /**
     * Thread list model shared by every panel's thread selector.
     */
    private ThreadChooserModel threadModel;

    /**
     * One status model per ThreadStatus2, built on first request by modelFor.
     */
    private Map<ThreadStatus2, ComboBoxModel<ThreadStatus2>> viewModels
        = new EnumMap<>(ThreadStatus2.class);

    private ComboBoxModel<AggregationLevel> aggregationModel;
    /**
     * Last thread selection seen by any panel, used to skip events that do not change it.
     */
    private Object selectedThread;
    private Set<FilterPanel> panels = new HashSet<>();
    /**
     * True while reset rewrites the shared models, so the action events this causes are ignored.
     */
    private volatile boolean resetting = false;
    /**
     * Timestamp of the last handled action event; 0 means none, which disables the duplicate
     * check.
     */
    private long lastEventTime;
    private boolean suppressEvents;
    /**
     * ThreadSelection passed to listeners through selectNode.
     */
    private ThreadSelection currentItem;
    private Set<ThreadInfo2> threadData;
    private Set<CallTreeListener> listeners = new HashSet<>();
    private SessionFrame owner;
    // true until thread data has arrived; listeners are not notified before that
    private boolean dataReceived = true;
    private ThreadStatus2 defaultViewMode;
    /**
     * Cached so that panels created later by createPanel get the current root nodes and removed
     * nodes at once.
     */
    private List<ObjectLocation> stackNodes;
    private TreeNodeModel filters;

    /**
     * Registers for DeadThreadData, which is how thread lists reach this control; dispose removes
     * the registration.
     */
    public ProbeRunControl(SessionFrame owner, ThreadStatus2 defaultViewMode) {
        this.owner = owner;
        this.defaultViewMode = defaultViewMode;
        threadModel = new ThreadChooserModel(true);
        aggregationModel = new DefaultComboBoxModel<>(AggregationLevel.values());
        owner.getController().addDataListener(DeadThreadData.class, this);
        initCurrentItem();
    }

    public void addListener(CallTreeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CallTreeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void profilingDataAvailable(ProfilingEvent e) {
        ProfilingData data = e.getData();
        SessionConfig type = owner.getSessionConf();
        // In offline mode incoming data is ignored.
        if (type.isOfflineMode()) {
            return;
        }
        if (data instanceof DeadThreadData) {
            if (threadModel != null) {
                applyData((DeadThreadData)data);
            }
        }
    }

    private void applyData(DeadThreadData data) {
        // Swing models are changed on the event thread; clearing dataReceived here enables
        // notifyListeners from now on.
        IconLoader.runOnEventThread(() -> {
            dataReceived = false;
            threadData = data.getThreads();
            threadModel.updateThreads(threadData);
        });
    }

    public ThreadSelection getCurrentItem() {
        return currentItem;
    }

    public FilterPanel createPanel(ComponentInitializer owner, ViewModeListener listener, ThreadStatus2 status, CallTreeContext context, boolean showFilters) {
        // Binds the new panel to the shared thread and aggregation models and to the status model
        // for the given status, then replays the cached nodes. The panel stays registered until
        // removePanel is called.
        FilterPanel panel = new FilterPanel(owner, listener, context, showFilters);
        panel.threadSelector.setModel(threadModel);
        panel.aggregationSelector.setModel(aggregationModel);
        panel.threadStatusSelector.setModel(modelFor(status));
        panel.setCallTreeNodes(stackNodes);
        panel.setRemovedNodes(filters);
        panels.add(panel);
        return panel;
    }

    public ComboBoxModel<ThreadStatus2> modelFor(ThreadStatus2 status) {
        // The chooser is built only to obtain its model, which is cached and returned for every
        // later call with that status.
        return viewModels.computeIfAbsent(status, e -> {
            ThreadStatusChooser chooser = new ThreadStatusChooser(e, false);
            return chooser.getModel();
        });
    }

    public ArrayList getThreadItems() {
        return threadModel.getElements();
    }

    public void setCurrentItem(ThreadSelection currentItem) {
        Object selected = currentItem.getSelected();
        // Compared by identity, so selecting the same object again neither changes currentItem nor
        // notifies listeners.
        if (threadModel.getSelectedItem() == selected) {
            return;
        }
        this.currentItem = currentItem;
        threadModel.setSelectedItem(selected);
        notifyListeners();
    }

    private void notifyListeners() {
        // Does nothing until thread data has arrived; a copy of the set is iterated so listeners
        // may change it.
        if (!dataReceived) {
            for (CallTreeListener listener: new ArrayList<>(listeners)) {
                listener.selectNode(currentItem);
            }
        }
    }

    public int getThreadCount() {
        return threadModel.getThreadsStart();
    }

    public AggregationLevel getAggregationLevel() {
        return (AggregationLevel)aggregationModel.getSelectedItem();
    }

    public Object getSelectedThreadItem() {
        return threadModel.getSelectedItem();
    }

    public ThreadStatus2 getViewMode() {
        // Reads the model for the default status given to the constructor, not a panel's own
        // status model.
        return (ThreadStatus2)modelFor(defaultViewMode).getSelectedItem();
    }

    public void setPanelsEnabled(boolean enabled) {
        for (FilterPanel filter: panels) {
            filter.setEnabled(enabled);
        }
    }

    public void reset() {
        // resetting is set before the models change, since those changes can fire action events in
        // the panels.
        resetting = true;
        threadModel.clear();
        initCurrentItem();
        threadModel.setSelectedItem(ThreadGroup.ALL_GROUPS);
        aggregationModel.setSelectedItem(AggregationLevel.METHOD);
        SessionConfig sessionConf = owner.getSessionConf();
        // For example, a null session config or a sampling session gives false, which disables
        // every panel's status selector.
        boolean instrumenting = sessionConf != null && sessionConf.getMethodRecordingType() != MethodRecordingType.SAMPLING;
        for (FilterPanel panel: panels) {
            panel.threadStatusSelector.setEnabled(instrumenting);
            panel.viewModeSelector.setMode(TreeViewMode.TREE);
        }
        // Listeners are notified before dataReceived is set back to true, so they hear of the
        // reset only if data had arrived since the last reset.
        notifyListeners();
        resetting = false;
        dataReceived = true;
    }

    private void initCurrentItem() {
        selectedThread = ThreadGroup.ALL_GROUPS;
        currentItem = new ThreadSelection(selectedThread);
    }

    /**
     * Stops data delivery and drops listeners; panels remain in the panel set.
     */
    public void dispose() {
        owner.getController().removeDataListener(this);
        listeners.clear();
    }

    public void setStackNodes(List<ObjectLocation> stackNodes) {
        // Stored first so that panels created later also get the list, then pushed to existing
        // panels on the event thread.
        this.stackNodes = stackNodes;
        IconLoader.runOnEventThread(() -> {
            for (FilterPanel filter: panels) {
                filter.setCallTreeNodes(stackNodes);
            }
        });
    }

    public void setFilters(TreeNodeModel filters) {
        // Same pattern as setStackNodes, for the removed-node model.
        this.filters = filters;
        IconLoader.runOnEventThread(() -> {
            for (FilterPanel filter: panels) {
                filter.setRemovedNodes(filters);
            }
        });
    }

    public void applySearch(String text) {
        // Sets the filter text in each panel that has a view filter field.
        IconLoader.runOnEventThread(() -> {
            for (FilterPanel filter: panels) {
                filter.filterCallTree(text);
            }
        });
    }

    public void removePanel(FilterPanel panel) {
        panels.remove(panel);
    }

}
