/*
 * Keeps the thread, thread-status and aggregation-level choices shared by any number of selection
 * panels, and turns changes in them into ThreadSelectionListener callbacks. Thread lists arrive as
 * ThreadData events and are applied on the event thread, which also enables listener notification.
 * Every panel made by createPanel shares the manager's thread and aggregation models, and shares a
 * status model with panels that have the same default status, so a choice made in one panel shows
 * in the others. Panels write the manager's selection fields directly, and shared flags make
 * programmatic or repeated combo actions only record state instead of notifying.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.GenericComboBoxModel;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.base.snapshot.ThreadData;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.AggregationLevelComboBox;
import com.zendeno.frontend.d.b.thread.ThreadChooser;
import com.zendeno.frontend.d.b.thread.ThreadGroup;
import com.zendeno.frontend.d.b.thread.ThreadListModel;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.d.b.thread.ThreadStatusChooser;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.callstack.nodes.AbstractProfilingView;
import com.zendeno.settings.SessionConfig2;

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

public class ThreadSelectionManager implements DataListener {
	/**
	 * Last value read from the thread selector; actionPerformed compares against it to ignore
	 * re-selection of the same thread.
	 */
	private Object selectedThreadStatus;

	/**
	 * True only while reset runs, so combo actions fired by reset just record the selection.
	 */
	private volatile boolean suppressEvents = false;
	private final ThreadListModel threadCombo;
	/**
	 * One status model per default scope, created lazily in getStatusModel; panels asking for the
	 * same scope share its selection.
	 */
	private final Map<CallTreeScope, ComboBoxModel<CallTreeScope>> statusModels = new EnumMap<>(CallTreeScope.class);
	private final ComboBoxModel<AggregationLevel> aggregationModel;
	private Set<ThreadSelectionPanel> panels = new HashSet<>();

	/**
	 * Value of ActionEvent.getWhen of the last handled action, or 0 when the next action must not
	 * be treated as a repeat.
	 */
	private long lastEventTime;
	/**
	 * Set by a panel's programmatic setters so the resulting combo actions do not notify
	 * listeners.
	 */
	private boolean updatingSelection;

	private ThreadSelection selectedThread;
	private Set<ThreadRecord> threads;

	private Set<ThreadSelectionListener> listeners = new HashSet<>();

	private FrontendContext frontend;
	/**
	 * While true, notifyListeners does nothing; it is cleared when thread data is applied and set
	 * again at the end of reset.
	 */
	private boolean loaded = true;
	private CallTreeScope defaultStatus;
	private boolean asyncAllowed;
	private List<ObjectLocation> threadList;
	private RemovalPlan filter;

	/**
	 * Registers for ThreadData events and sets the selection to all threads, so getSelectedThread
	 * is non-null before any data arrives.
	 */
	public ThreadSelectionManager(FrontendContext frontend, CallTreeScope defaultStatus, boolean asyncAllowed) {
		this.frontend = frontend;
		this.defaultStatus = defaultStatus;
		this.asyncAllowed = asyncAllowed;
		threadCombo = new ThreadListModel(true, false);
		// The combo box is built only to obtain its model, with the JFR flag taken from the agent
		// type.
		aggregationModel = new AggregationLevelComboBox(true, frontend.getDataManager().getAgentType() == AgentType.JFR).getModel();
		frontend.getDataManager().addDataListener(ThreadData.class, this);
		resetSelectedThread();
	}

	public void addListener(ThreadSelectionListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ThreadSelectionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void profilingDataAvailable(DataEvent dataEvent) {
		ProfilingData data = dataEvent.getData();
		// Frozen session data keeps the current thread list.
		if(frontend.getSessionConf().isDataFrozen()) {
			return;
		}
		if(data instanceof ThreadData && threadCombo != null) {
			handleThreadData((ThreadData) data);
		}
	}

	private void handleThreadData(ThreadData threadData) {
		// Runs on the event thread. loaded is cleared before the async check, so selection changes
		// notify listeners even when this thread list is skipped.
		SwingUtils.runLater(() -> {
			loaded = false;
			SessionConfig2 sessionConf = frontend.getSessionConf();

			// With async sampling allowed but async thread data disabled, the thread combo keeps
			// its previous contents.
			if(sessionConf.getRecordingType() == MethodCallRecordingType.ASYNC_SAMPLING && asyncAllowed && !sessionConf.isAsyncThreadDataEnabled()) {
				return;
			}
			threads = threadData.getThreads();
			threadCombo.setThreads(threads);
		});
	}

	public ThreadSelection getSelectedThread() {
		return selectedThread;
	}

	/**
	 * The panel is built with its own models and then switched to the shared ones. The stored
	 * thread list and removal plan are pushed into it so a panel created late matches existing
	 * panels.
	 */
	public ThreadSelectionPanel createPanel(AbstractProfilingView threadInfo, ComponentGroup container) {
		ThreadSelectionPanel panel = new ThreadSelectionPanel(threadInfo, container);
		panel.threadSelector.setModel(threadCombo);
		panel.aggregationCombo.setModel(aggregationModel);
		// The status model is picked by the view's own default status, not the manager's
		// defaultStatus.
		panel.statusCombo.setModel(getStatusModel(threadInfo.getDefaultThreadStatus()));
		panel.setThreadList(threadList);
		panel.setRemovedNodes(filter);
		panels.add(panel);
		return panel;
	}

	/**
	 * computeIfAbsent makes repeated calls with the same scope return the same model; the JFR flag
	 * only affects the first creation.
	 */
	public ComboBoxModel<CallTreeScope> getStatusModel(CallTreeScope defaultStatus) {
		boolean jfr = frontend.getDataManager().getAgentType() == AgentType.JFR;
		return statusModels.computeIfAbsent(defaultStatus, s -> new ThreadStatusChooser(s, jfr).getStatusModel());
	}

	public List<?> getThreads() {
		return threadCombo.getElements();
	}

	/**
	 * The value is compared with the combo's current item by identity; when they match, neither
	 * the field nor any listener is touched. The argument must not be null.
	 */
	public void setSelectedThread(ThreadSelection selectedThread) {
		Object t = selectedThread.getValue();
		if(threadCombo.getSelectedItem() == t) {
			return;
		}
		this.selectedThread = selectedThread;
		threadCombo.setSelectedItem(t);
		notifyListeners();
	}

	private void notifyListeners() {
		// listeners are only notified once thread data has arrived since the last reset
		if(loaded) {
			return;
		}
		// Iterates over a copy so a listener may add or remove listeners during the callback.
		for(ThreadSelectionListener listener : new ArrayList<>(listeners)) {
			listener.threadSelectionChanged(selectedThread);
		}
	}

	public int getThreadIndex() {
		return threadCombo.getGroupIndex();
	}

	public AggregationLevel getAggregation() {
		return (AggregationLevel) aggregationModel.getSelectedItem();
	}

	public Object getSelectedItem() {
		return threadCombo.getSelectedItem();
	}

	public CallTreeScope getSelectedStatus() {
		// Reads the model for the manager's default scope; panels created with another default
		// have separate models that this does not see.
		return (CallTreeScope) getStatusModel(defaultStatus).getSelectedItem();
	}

	public void setPanelsEnabled(boolean enabled) {
		for (ThreadSelectionPanel panel : panels) {
			panel.setEnabled(enabled);
		}
	}

	/**
	 * Clears the thread list and restores all threads and METHOD aggregation. The status combos
	 * are enabled only for instrumentation recording, including when there is no session config.
	 */
	public void reset() {
		suppressEvents = true;
		threadCombo.clear();
		resetSelectedThread();
		threadCombo.setSelectedItem(ThreadGroup.ALL_THREADS);
		aggregationModel.setSelectedItem(AggregationLevel.METHOD);
		SessionConfig2 sessionConf = frontend.getSessionConf();
		boolean instrumentation = sessionConf != null && sessionConf.getRecordingType() == MethodCallRecordingType.INSTRUMENTATION;
		for(ThreadSelectionPanel panel: panels) {
			panel.statusCombo.setEnabled(instrumentation);
		}
		// Notifies listeners only if thread data arrived since the previous reset; loaded is then
		// set so later selections stay quiet until new data comes.
		notifyListeners();
		suppressEvents = false;
		loaded = true;
	}

	private void resetSelectedThread() {
		selectedThreadStatus = ThreadGroup.ALL_THREADS;
		selectedThread = new ThreadSelection(selectedThreadStatus);
	}

	/**
	 * Stops data events and drops listeners; registered panels are kept.
	 */
	public void unregister() {
		frontend.getDataManager().removeDataListener(this);
		listeners.clear();
	}

	/**
	 * Stored so panels created later get it in createPanel; existing panels are updated on the
	 * event thread.
	 */
	public void setThreadList(List<ObjectLocation> threadList) {
		this.threadList = threadList;
		SwingUtils.runLater(() -> {
			for (ThreadSelectionPanel panel : panels) {
				panel.setThreadList(threadList);
			}
		});
	}

	public void setFilter(RemovalPlan filter) {
		this.filter = filter;
		SwingUtils.runLater(() -> {
			for (ThreadSelectionPanel panel : panels) {
				panel.setRemovedNodes(filter);
			}
		});
	}

	/**
	 * Unlike the thread list and filter, the text is not stored, so panels created afterwards do
	 * not receive it.
	 */
	public void setFilterText(String filterText) {
		SwingUtils.runLater(() -> {
			for (ThreadSelectionPanel panel : panels) {
				panel.setFilterText(filterText);
			}
		});
	}

	public void removePanel(ThreadSelectionPanel panel) {
		panels.remove(panel);
	}

	public void refreshPanels() {
		for (ThreadSelectionPanel panel: panels) {
			panel.refreshComponents();
		}
	}

	public void reloadPanels() {
		for(ThreadSelectionPanel panel: panels) {
			panel.reloadStatus();
		}
	}

	/**
	 * Inner panel that reads and writes the manager's selection fields and flags; one
	 * ActionListener handles all three combos and tells them apart by event source.
	 */
	public class ThreadSelectionPanel extends JPanel implements ActionListener {
		private AbstractProfilingView threadInfo;
		private ComponentGroup container;

		private ThreadChooser threadSelector;
		private ThreadStatusChooser statusCombo;
		private AggregationLevelComboBox aggregationCombo;

		private CallTreeRootDisplay callTreeRoot;
		private RemovalDisplayPanel removedNodes;
		private ViewFilterDisplay filters;
		private AsyncTrackingPanel treeHelper;

		public ThreadSelectionPanel(AbstractProfilingView threadInfo, ComponentGroup container) {
			this.threadInfo = threadInfo;
			this.container = container;

			// Layout needs the components created first. Listeners are added after layout.
			// reloadStatus then sets the status filter, availability and help text on the laid-out
			// combo.
			createComponents();
			layoutComponents();
			addListeners();
			reloadStatus();
		}

		/**
		 * Only the three combos change state; super.setEnabled is not called, so the panel itself
		 * and its other displays keep their state.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			threadSelector.setEnabled(enabled);
			statusCombo.setEnabled(enabled);
			aggregationCombo.setEnabled(enabled);
		}

		public ThreadStatusChooser getStatusModel() {
			return statusCombo;
		}

		public boolean filterThreads(String threadFilter, String sessionId) {
			// Clearing lastEventTime keeps the action caused by this selection from being dropped
			// as a repeat of the previous one.
			lastEventTime = 0;
			return threadSelector.selectThread(threadFilter, sessionId);
		}

		public boolean filterStatus(String status) {
			lastEventTime = 0;
			return statusCombo.selectStatus(status);
		}

		public boolean filterAggregation(String level) {
			lastEventTime = 0;
			return aggregationCombo.selectLevel(level);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if(suppressEvents || updatingSelection) {
				// The thread choice is still recorded, so a later user action selecting the same
				// thread is seen as no change.
				selectedThreadStatus = threadSelector.getSelection();
				return;
			}

			// the same action may arrive from several panels sharing the models
			if(lastEventTime != 0 && e.getWhen() == lastEventTime) {
				return;
			}
			lastEventTime = e.getWhen();
			Object source = e.getSource();

			if(source == threadSelector) {
				// Compares with equals; re-selecting the current thread does nothing.
				if(selectedThreadStatus.equals(threadSelector.getSelection())) {
					return;
				}
				selectedThreadStatus = threadSelector.getSelection();
				selectedThread = threadSelector.getSelection();
				notifyListeners();
			} else if(source == statusCombo) {
				for (ThreadSelectionListener listener : new ArrayList<>(listeners)) {
					listener.threadStatusChanged();
				}
			} else if(source == aggregationCombo) {
				for (ThreadSelectionListener listener : new ArrayList<>(listeners)) {
					listener.aggregationLevelChanged();
				}
			}
		}

		private void createComponents() {
			threadSelector = new ThreadChooser();
			statusCombo = new ThreadStatusChooser();
			// Applies to the panel's own model, which createPanel replaces with a shared one.
			statusCombo.setSelectedItem(defaultStatus);
			aggregationCombo = new AggregationLevelComboBox(true, threadInfo.getDataSource().isJfr());
			CallTreeView callTreeView = threadInfo.getCallTreeView();

			// Root, removal and filter displays exist only for views with a call tree view, and
			// filters only when the view has view filters; the root display starts hidden.
			if(callTreeView != null) {
				callTreeRoot = new CallTreeRootDisplay(frontend, callTreeView.getSiteFilter(), true);
				removedNodes = new RemovalDisplayPanel(callTreeView.getRemovalDisplay(), true);
				callTreeRoot.setVisible(false);
				if(threadInfo.hasViewFilters()) {
					filters = new ViewFilterDisplay(callTreeView, true);
				}
			}

			treeHelper = new AsyncTrackingPanel(threadInfo, frontend);
		}

		private void layoutComponents() {
			// MigLayout with wrap and hidemode 3, so hidden components take no space; the second
			// column grows.
			setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.TOP) + ", wrap, hidemode 3", "[][grow]"));
			// The status combo is always created and listened to, but added to the layout only
			// when the view has a thread status.
			if(threadInfo.hasThreadStatus()) {
				add(SwingUtils.setComponentName(statusCombo, FrontendMessages.getMessage("thread.status.label"), ""), "spanx, split");
				updateStatusHelp();
			}
			add(SwingLafUtils.labeled(threadSelector, FrontendMessages.getMessage("thread.selection.label")), "growx, spanx, split");
			add(SwingLafUtils.labeled(aggregationCombo, FrontendMessages.getMessage("aggregation.level.label")));

			// The panel joins the container after its first row is added and before the optional
			// displays.
			if (container != null) {
				container.add(this);
			}

			if(callTreeRoot != null) {
				add(SwingUtils.bindState(new JLabel(FrontendMessages.getMessage("call.tree.root.label")), callTreeRoot), "newline");
				add(callTreeRoot, "spanx, growx");
			}

			if(removedNodes != null) {
				add(SwingUtils.bindState(new JLabel(FrontendMessages.getMessage("removed.nodes.label")), removedNodes), "newline");
				add(removedNodes, "spanx, growx");
			}

			if(filters != null) {
				add(SwingUtils.bindState(new JLabel(FrontendMessages.getMessage("call.tree.view.filters.label")), filters), "newline");
				add(filters, "spanx, growx");
			}

			// The async tracking helper is installed only when the view is enabled by default, but
			// dispose always unregisters it.
			if(threadInfo.isEnabledByDefault()) {
				treeHelper.install(this);
			}
		}

		private void updateStatusHelp() {
			HelpLabel helpLabel = (HelpLabel) statusCombo.getClientProperty(SwingUtils.toolTipHelpLabelKey);
			if(helpLabel != null) {
				helpLabel.setHelpText(buildStatusHelp());
			}
		}

		/**
		 * Picks one of three texts. Threshold settings come first and give the JFR text that lists
		 * them. An unavailable status gives the async-sampling text. Otherwise the general
		 * wall-clock text is used.
		 */
		private String buildStatusHelp() {
			ThresholdSettings filter = statusCombo.getFilter();
			if(filter != null) {
				return CommonMessages.buildHtml("thread.status.jfr.help",
						"JFR snapshots do not include wall clock times. The \"{0,comment:running}\" thread status is sampled and other " +
								"thread states are constructed from JFR events.<p>" +
								"The following <b>minimum event thresholds</b> were set for the current snapshot:</p>" +
								"<ul>" +
								"<li>{1,comment:waiting}: <b>{2}</b></li>" +
								"<li>{3,comment:blocked}: <b>{4}</b></li>" +
								"<li>{5,comment:io}: <b>{6}</b></li>" +
								"</ul>")
						.format(FrontendMessages.getMessage("thread.status.running"),
								CallTreeScope.SLEEPING, formatDuration(filter.getThreadParkThreshold()),
								CallTreeScope.BLOCKING, formatDuration(filter.getMonitorEnterThreshold()),
								com.zendeno.core.CoreMessages.getString("socket.and.file.io.label"), formatIoSummary(filter));
			}
			if(statusCombo.isUnavailable()) {
				return CommonMessages.buildHtml("thread.status.async.help",
						"There is no way to measure wall clock times with async sampling, only the \"{0,comment:running}\" thread status is available.<p>" +
								"Other thread states can only be measured when the method call recording type is set to \"{1,comment:sampling}\" or \"{2,comment:instrumentation}\".</p>")
						.format(FrontendMessages.getMessage("thread.status.running"),
								MethodCallRecordingType.SAMPLING, MethodCallRecordingType.INSTRUMENTATION);
			}
			return CommonMessages.buildHtml("thread.status.help",
					"Only the \"{0,comment:all states}\" thread status shows wall clock times, the <b>other thread states just show a part of the total time</b>." +
							"<p>The \"{1,comment:runnable}\" thread status only includes times when the thread is scheduled to run by the operating system. This means that " +
							"the time that is spent waiting on network sockets or on other threads is not included.</p>" +
							"<p>To analyze the times that the application is waiting on external resources such as databases or REST services, switch to the \"{2,comment:net IO}\" " +
							"thread status. The \"{3,comment:blocked}\" and \"{4,comment:waiting}\" thread states are useful for analyzing inter-thread communication.</p>")
					.format(CallTreeScope.ALL, CallTreeScope.RUNNING, CallTreeScope.NET_IO, CallTreeScope.BLOCKING, CallTreeScope.SLEEPING);
		}

		/**
		 * For example, a socket threshold of 20000 and a file threshold of 500 give "20 ms", the
		 * sockets label, " / ", "500 µs" and the files label.
		 */
		private String formatIoSummary(ThresholdSettings filter) {
			StringBuilder sb = new StringBuilder();
			appendDuration(filter.getSocketIoThreshold(), sb);
			sb.append(" ").append(CommonMessages.getString("sockets.label"))
				.append(" / ");
			appendDuration(filter.getFileIoThreshold(), sb);
			sb.append(" ").append(CommonMessages.getString("files.label"));

			return sb.toString();
		}

		private String formatDuration(long us) {
			StringBuilder sb = new StringBuilder();
			appendDuration(us, sb);
			return sb.toString();
		}

		/**
		 * Values in microseconds switch to whole milliseconds only above 1000, truncating: 2500
		 * gives "2 ms" and 1000 stays "1000 µs".
		 */
		private void appendDuration(long us, StringBuilder sb) {
			if(us > 1_000) {
				sb.append(us / 1_000).append(" ").append("ms");
			} else {
				sb.append(us).append(" ").append("\u00b5s");
			}
		}

		private void addListeners() {
			threadSelector.addActionListener(this);
			statusCombo.addActionListener(this);
			aggregationCombo.addActionListener(this);
		}

		public CallTreeScope getSelectedStatus() {
			return statusCombo.getStatus();
		}

		public void setSelectedStatus(CallTreeScope status) {
			// updatingSelection is shared by all panels of this manager, so actions fired during
			// the change only record the thread choice.
			updatingSelection = true;
			statusCombo.setSelectedItem(status);
			updatingSelection = false;
		}

		public void setSelectedAggregation(AggregationLevel level) {
			updatingSelection = true;
			aggregationCombo.setSelectedItem(level);
			updatingSelection = false;
		}

		public void setSelectedThread(ThreadSelection threadSelection) {
			updatingSelection = true;
			// Sets the manager's selection directly without notifying listeners.
			selectedThread = threadSelection;
			threadSelector.setSelectedItem(threadSelection.getValue());
			updatingSelection = false;
		}

		/**
		 * The display uses the aggregation level currently selected in the shared model.
		 */
		public void setThreadList(List<ObjectLocation> threadList) {
			if(callTreeRoot != null) {
				callTreeRoot.update(threadList, getAggregation());
			}
		}

		public void setRemovedNodes(RemovalPlan filter) {
			if (removedNodes != null) {
				removedNodes.update(filter, getAggregation());
			}
		}

		public void setFilterText(String filterText) {
			if (filters != null) {
				filters.setFilterText(filterText);
			}
		}

		public void setStatusVisible(boolean visible) {
			statusCombo.setVisible(visible);
		}

		public void refreshComponents() {
			if(container != null) {
				container.refreshComponents(this);
			}
		}

		public void reloadStatus() {
			ThresholdSettings filter = frontend.getDataManager().getThresholdSettings();
			statusCombo.setFilter(filter);
			// Unavailable only when there are no threshold settings, the profiling settings use
			// async sampling, and async is allowed.
			boolean unavailable = filter == null && frontend.getProfilingSettings().getCallRecordingType() == MethodCallRecordingType.ASYNC_SAMPLING && asyncAllowed;
			statusCombo.setUnavailable(unavailable);
			updateStatusHelp();
		}

		/**
		 * Leaves the manager's panel set and gives the combos empty models, so changes in other
		 * panels stop reaching this one.
		 */
		public void dispose() {
			treeHelper.unregister();
			panels.remove(this);
			threadSelector.setModel(new GenericComboBoxModel<>());
			aggregationCombo.setModel(new GenericComboBoxModel<>());
			statusCombo.setModel(new GenericComboBoxModel<>());
		}
	}
}
