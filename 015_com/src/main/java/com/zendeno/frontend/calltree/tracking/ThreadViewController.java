/*
 * Keeps one thread, level and status selection shared by several call-tree views, and builds the
 * selector bars that show it. It listens to the data manager for thread descriptions and fills one
 * shared thread model on the event thread. createPanel wires each new bar to that model, to the
 * shared level model and to a status model cached per default filter, so a choice made in one bar
 * shows in all of them. Bars report changes through actionPerformed, which notifies the
 * SelectionListeners unless the updating or suppressed flag is set or the event's timestamp was
 * already seen. Roots, removed nodes and filter text are pushed to all bars.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.ComboBoxModels;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.PanelContainer;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.data.ThreadInfo;
import com.zendeno.core.protocol.RecordingType;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.protocol.commands.ThreadDescriptions;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.core.status.ThreadStatusInfo;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.shared.components.AggregationLevelComboBox;
import com.zendeno.frontend.shared.components.threads.ThreadComboBox;
import com.zendeno.frontend.shared.components.threads.ThreadComboModel;
import com.zendeno.frontend.shared.components.threads.ThreadSelection;
import com.zendeno.frontend.shared.components.threads.ThreadSelectionKeys;
import com.zendeno.frontend.shared.components.threads.ThreadStatusComboBox;
import com.zendeno.frontend.shared.components.viewmode.ViewMode;
import com.zendeno.frontend.shared.components.viewmode.ViewModeComboBox;
import com.zendeno.frontend.views.calltree.threadtree.ViewBundle;
import com.zendeno.frontend.removal.RemovalSelection;
import com.zendeno.config.SessionConfig;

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

/**
 * 
 * The controller of the thread view - i.e. combobox selector, thread status, and level.
 * Holds the main UI elements which are used by views.
 * 
 */
public class ThreadViewController implements DataListener
{

	/**
	 * Set by reset while it clears and resets the shared models, so the action events those
	 * changes fire only record the key in actionPerformed and reach no listener.
	 */
	private volatile boolean updating = false;

	/**
	 * Receives the view mode picked in a bar's view selector; a bar only lays out that selector
	 * when its bundle supplies such a listener.
	 */
	public interface ViewModeListener
	{
		public void viewModeChanged(ViewMode mode);
	}


	/**
	 * One selector bar. Its combo boxes get the controller's shared models in createPanel, and it
	 * reads and writes the controller's selection fields and flags directly.
	 */
	public class ThreadSelectorPanel extends JPanel implements ActionListener
	{
		private ViewBundle data;
		
		/**
		 * May be null; when set, the bar adds itself to it during layout and routes
		 * refreshComponents to it.
		 */
		private PanelContainer container;
		
		private ThreadComboBox threadSelector;
		private ThreadStatusComboBox statusSelector;
		private AggregationLevelComboBox levelSelector;
		/**
		 * Created only when the bundle has a call tree context, so this and removedNodes can be
		 * null, and every use checks for that.
		 */
		private ResetRootPanel callTreeSelector;
		private RemovedNodesPanel removedNodes;
		/**
		 * Null unless there is a context and the bundle supports view filters.
		 */
		private ViewFilterPanel filters;
		private AsyncTrackingPanel detailsPanel;
		private ViewModeComboBox viewSelector;
			

		/**
		 * Listeners are attached only after the controls are built and the status box has its
		 * first item, so building the bar fires nothing into actionPerformed.
		 */
		public ThreadSelectorPanel(ViewBundle data, PanelContainer container)
		{
			super();
			this.data = data;
			this.container = container;
			
			buildControls();
			layoutControls();
			addActionListeners();
			updateState();
		}
		
		/**
		 * Only the four selectors change; the bar itself and its optional sub-panels keep their
		 * enabled state.
		 */
		@Override
		public void setEnabled(boolean enabled)
		{
			threadSelector.setEnabled(enabled);
			statusSelector.setEnabled(enabled);
			levelSelector.setEnabled(enabled);
			viewSelector.setEnabled(enabled);
		}
		
		public ThreadStatusComboBox getStatusModel()
		{
			return statusSelector;
		}


		public boolean filterThreads(String modifierName, String searchValue)
		{
			// Zero turns off the duplicate-timestamp check for the next event, so the pick made by
			// selectMatching is handled even if its event has the same time as the last one
			// handled.
			lastEventWhen = 0;
			return threadSelector.selectMatching(modifierName, searchValue);
		}


		public boolean filterStatus(String searchValue)
		{
			// Cleared for the same reason as in filterThreads.
			lastEventWhen = 0;
			return statusSelector.selectMatching(searchValue);
		}


		public boolean filterLevel(String searchValue)
		{
			// Cleared for the same reason as in filterThreads.
			lastEventWhen = 0;
			return levelSelector.selectMatching(searchValue);
		}


		@Override
		public void actionPerformed(ActionEvent e)
		{
			// While the controller resets or a setter runs, only the key is recorded. This keeps
			// the change check below in step with the box and notifies no one.
			if (updating || suppressed)
			{
				selectedKey = (threadSelector.getSelection());
				return;
			}
			
			// ignore an event whose timestamp has already been processed
			if (lastEventWhen != 0 && e.getWhen() == lastEventWhen)
			{
				return;
			}
			// Bars share one model, so one change can reach this handler once per bar; remembering
			// the time makes the copies that carry the same time return above.
			lastEventWhen = e.getWhen();
			
			Object src = e.getSource();
			if (src == threadSelector)
			{
				// continue only when the selection actually changed
				if (selectedKey.equals(threadSelector.getSelection()))
					return;
	
				// Reached only when the key differs: picking the thread that is already chosen
				// stops at the check above and notifies no one.
				selectedKey = (threadSelector.getSelection());
				selected = (threadSelector.getSelection());
				// notifyListeners does nothing while ready is still true.
				notifyListeners();
			}
			else if (src == statusSelector)
			{
				// Status and level changes go to every listener without the ready check used for
				// selections. Iterating over a copy lets a listener add or remove listeners while
				// it is being called.
				for (SelectionListener listener : new ArrayList<SelectionListener>(listeners))
					listener.statusChanged();
			}
			else if (src == levelSelector)
			{
				for (SelectionListener listener : new ArrayList<SelectionListener>(listeners))
					listener.levelChanged();
			}
			else if (src == viewSelector)
			{
				data.getViewModeListener().viewModeChanged(viewSelector.getViewMode());
			}
		}


		private void buildControls()
		{
			threadSelector = EditorUiUtils.configure(new ThreadComboBox());
			statusSelector = EditorUiUtils.configure(new ThreadStatusComboBox());
			// This first item is replaced when createPanel swaps in the cached status model for
			// the bundle's default filter.
			statusSelector.setSelectedItem(mode);
			levelSelector = EditorUiUtils.configure(new AggregationLevelComboBox(true, data.getSnapshotInfo().isJfr()));
			viewSelector = EditorUiUtils.configure(new ViewModeComboBox());
			
			CallTreeContext context = data.getCallTreeContext();
			if (context != null)
			{
				callTreeSelector = new ResetRootPanel(app, context.getRootModel(), true);			
				removedNodes = new RemovedNodesPanel(context.getRemovedNodes(), true);
				// Starts hidden; with hidemode 3 in the layout it takes no room until it is shown.
				callTreeSelector.setVisible(false);
				
				if (data.supportsViewFilters())
					filters = new ViewFilterPanel(context, true);
			}
			
			// Always created so dispose can call it, though it is only added to the bar when the
			// bundle shows async tracking.
			detailsPanel = new AsyncTrackingPanel(data, app);
		}
		
		private void layoutControls()
		{
			// Each row holds a label, a growing filled dropdown, a label and a dropdown. Wrap
			// starts a new row after four cells, and "sgy dropdown" gives all the dropdowns one
			// height.
			setLayout(new MigLayout(EditorUiUtils.layoutInsets(EditorUiUtils.Side.TOP) + ", wrap, hidemode 3", "[][grow, fill]para[][fill]"));
			
			add(new JLabel("Thread selection:"));			
			add(threadSelector, "sgy dropdown");
			add(new JLabel("Aggregation level:"));
			add(levelSelector, "sgy dropdown");
			add(EditorUiUtils.labelFor(new JLabel("Thread status:"), statusSelector));
			add(statusSelector, "sgy dropdown");

			if (data.getViewModeListener() != null)
			{
				add(new JLabel("View mode:"));
				add(viewSelector, "sgy dropdown");
			}

			if (container != null)
				container.add(this);

			if (callTreeSelector != null)
			{
				// newline and spanx put each optional panel on its own row, across the remaining
				// columns.
				add(EditorUiUtils.labelFor(new JLabel("Call tree root:"), callTreeSelector), "newline");
				add(callTreeSelector, "spanx");
			}
			
			if (removedNodes != null)
			{
				add(EditorUiUtils.labelFor(new JLabel("Removed nodes:"), removedNodes), "newline");
				add(removedNodes, "spanx");
			}
			
			if (filters != null)
			{
				add(EditorUiUtils.labelFor(new JLabel("Call tree view filters:"), filters), "newline");
				add(filters, "spanx");
			}

			if (data.showsAsyncTracking())
			{
				detailsPanel.addToPanel(this);
			}
		}


		private void addActionListeners()
		{
			// All four boxes share the one actionPerformed, which tells them apart by event
			// source.
			threadSelector.addActionListener(this);
			statusSelector.addActionListener(this);
			levelSelector.addActionListener(this);
			viewSelector.addActionListener(this);
		}


		public ThreadStateFilter getSelectedStatus()
		{
			return statusSelector.getSelectedFilter();
		}


		public ViewModeComboBox getViewSelector()
		{
			return viewSelector;
		}


		public void setStatus(ThreadStateFilter status)
		{
			// The event fired by this change only records the key, so setting the status from code
			// notifies no listener.
			suppressed = true;
			statusSelector.setSelectedItem(status);
			suppressed = false;
		}


		public void setLevel(ProfileScope level)
		{
			// Guarded the same way as setStatus.
			suppressed = true;
			levelSelector.setSelectedItem(level);
			suppressed = false;
		}


		public void setSelection(ThreadSelection selection)
		{
			// selected is set before the box changes. The suppressed event then copies the box's
			// selection into selectedKey, so a later user pick of the same thread counts as
			// unchanged.
			suppressed = true;
			selected = selection;
			threadSelector.setSelectedItem(selection.getKey());
			suppressed = false;
		}


		public void setPanelThreads(List<ObjectLocation> list)
		{
			// The roots are shown at the controller's current aggregation level.
			if (callTreeSelector != null)
				callTreeSelector.setRoots(list, getLevel());
		}


		public void setPanelFilter(RemovalSelection removed)
		{
			if (removedNodes != null)
				removedNodes.setRemovedNodes(removed, getLevel());
		}


		public void applyFilterText(String filterText)
		{
			if (filters != null)
				filters.setFilterText(filterText);
		}


		public void setStatusVisible(boolean visible)
		{
			statusSelector.setVisible(visible);
		}


		public void refreshComponents()
		{
			if (container != null)
				container.refreshComponents(this);
		}


		public void updateState()
		{
			ThreadStatusInfo statusInfo = app.getDataManager().getStatusInfo();
			statusSelector.setStatusInfo(statusInfo);
			// The status box is limited to async sampling only when no status info exists, the
			// probe mode is async sampling, and this controller allows the restriction.
			statusSelector.setAsyncSamplingOnly(statusInfo == null
					&& app.getDataManager().getProbeMode() == MethodCallRecordingType.ASYNC_SAMPLING && asyncAllowed);
		}


		public void dispose()
		{
			detailsPanel.dispose();
			panels.remove(this);
			// Empty models detach these boxes from the controller's shared models, which outlive
			// this bar, so they no longer listen to them.
			threadSelector.setModel(new ComboBoxModels.Empty<>());
			levelSelector.setModel(new ComboBoxModels.Empty<>());
			statusSelector.setModel(new ComboBoxModels.Empty<>());
		}
	}
	
	
	
	/**
	 * The last thread selection
	 */
	private Object selectedKey;

	
	/**
	 * Indicates that no thread data has arrived yet; listeners are not notified until it has.
	 */
	private boolean ready = true;
	
	
	/**
	 * The model for the threadBox
	 */
	private final ThreadComboModel threadBox;
	
	
	/**
	 * The model for the level box
	 */
	private final ComboBoxModel<ProfileScope> levelModel;
	

	/**
	 * The models for the thread status boxes, cached per default status
	 */
	private final Map<ThreadStateFilter, ComboBoxModel<ThreadStateFilter>> modelCache = new EnumMap<ThreadStateFilter, ComboBoxModel<ThreadStateFilter>>(ThreadStateFilter.class);
	
	
	/**
	 * The selector panels created by this controller
	 */
	private Set<ThreadSelectorPanel> panels = new HashSet<ThreadViewController.ThreadSelectorPanel>();
	
	
	/**
	 * Time of the last handled action event; zero means the next event is handled whatever its
	 * time.
	 */
	private long lastEventWhen;
	/**
	 * Set by the bar setters around their own changes to the boxes.
	 */
	private boolean suppressed;
	/**
	 * Passed to listeners by notifyListeners; it changes only in setSelected, setSelection,
	 * resetSelection and on a user pick in a bar.
	 */
	private ThreadSelection selected;
	private Set<ThreadInfo> threadStates;
	
	/**
	 * The set of registered listeners.
	 */
	private Set<SelectionListener> listeners = new HashSet<SelectionListener>();
	private FrontendContext app;
	/**
	 * Together with async sampling, this decides whether thread data is skipped when thread states
	 * are off, and whether the status box is limited to async sampling.
	 */
	private boolean asyncAllowed;
	/**
	 * Default status filter; getMode reads the cached status model for it.
	 */
	private ThreadStateFilter mode;
	/**
	 * Last roots and removed nodes passed in, kept so createPanel can give them to bars made
	 * later; both start null.
	 */
	private List<ObjectLocation> threads;
	private RemovalSelection filter;

	
	/**
	 * Constructs a thread view controller.
	 * @param app The frontend app.
	 * @param defaultMode - the default thread status
	 * @param asyncAllowed - whether async sampling restrictions apply to this view
	 */
	public ThreadViewController(final FrontendContext app, ThreadStateFilter defaultMode, boolean asyncAllowed)
	{
		this.app = app;
		this.mode = defaultMode;
		this.asyncAllowed = asyncAllowed;
		this.threadBox = new ThreadComboModel(true, false);
		// Only the model of this combo box is kept, and it is shared by every bar.
		this.levelModel = new AggregationLevelComboBox(true, app.getDataManager().getRecordingType() == RecordingType.JFR).getModel();
		
		// Only ThreadDescriptions responses are requested; dispose removes this registration.
		app.getDataManager().addListener(ThreadDescriptions.class, this);
		
		resetSelection();
	}
	
	
	public void addListener(SelectionListener listener)
	{
		this.listeners.add(listener);
	}
	
	
	public void removeListener(SelectionListener listener)
	{
		this.listeners.remove(listener);
	}
	
	
	@Override
	public void profilingDataAvailable(DataEvent e)
	{
		final ProfilingData res = e.getResponse();
		
		// With thread data disabled in the session config, descriptions are dropped and the thread
		// model stays as it is.
		if (app.getSessionConf().isThreadDataDisabled()) return;

		if (res instanceof ThreadDescriptions && threadBox != null)
		{
			onSessionData((ThreadDescriptions) res);
		}
	}
	
	
	private void onSessionData(final ThreadDescriptions res)
	{
		// Runs on the event thread because it changes a Swing model that the bars' boxes display.
		EditorUiUtils.runInEventThread(() -> 
		{
			// ready goes false before the async check, so selection notification is turned on even
			// when the thread list is not loaded.
			ready = false;
			SessionConfig config = app.getSessionConf();
			
			if (config.getProbeMode() == MethodCallRecordingType.ASYNC_SAMPLING && asyncAllowed
					&& !config.isThreadStatesEnabled())
				return;
			
			threadStates = res.getThreads();
			
			threadBox.setThreads(threadStates);
		});
	}
	
	
	/**
	 * Returns the current thread selection.
	 */
	public ThreadSelection getSelected()
	{
		return selected;
	}
	
	
	/**
	 * Creates a set of selection controls to be added to a panel's selector bar and registers it with this controller.
	 */
	public ThreadSelectorPanel createPanel(ViewBundle bundle, PanelContainer container)
	{	
		// Each bar shares one thread model and one level model; bars whose bundles have the same
		// default filter also share a status model.
		ThreadSelectorPanel res = new ThreadSelectorPanel(bundle, container);
		res.threadSelector.setModel(threadBox);
		res.levelSelector.setModel(levelModel);
		res.statusSelector.setModel(modelFor(
				bundle.getDefaultStateFilter()));
		// Hands over the last roots and removed nodes so a bar made later shows the current state;
		// either may still be null.
		res.setPanelThreads(threads);
		res.setPanelFilter(filter);
		// Registered so reset and the broadcast methods reach it; the bar's dispose removes it
		// again.
		panels.add(res);
		return res;
	}
	
	
	public ComboBoxModel<ThreadStateFilter> modelFor(ThreadStateFilter mode)
	{
		// The JFR flag only matters when the first model for a filter is built; later calls get
		// the cached model unchanged.
		final boolean advancedModel = app.getDataManager().getRecordingType() == RecordingType.JFR;
		return modelCache.computeIfAbsent(mode,
				stateFilter -> new ThreadStatusComboBox(stateFilter, 
						advancedModel).getFilterModel());
	}
	
	
	public ArrayList getThreads()
	{
		return threadBox.getThreads();
	}
	

	/**
	 * Sets the selected thread.
	 * 
	 * @param sel The thread selection to set.
	 */
	public void setSelected(ThreadSelection sel)
	{
		Object selObject = sel.getKey();
		
		// Compared by identity: a key that is equal but not the same object still updates the box
		// and notifies.
		if (threadBox.getSelectedItem() == selObject)
			return;
		
		selected = sel;
		threadBox.setSelectedItem(selObject);
		notifyListeners();
	}


	private void notifyListeners()
	{
		// Listeners hear of selection changes only while ready is false, that is after thread data
		// has arrived and before the next reset.
		if (!ready)
			for (SelectionListener l : new ArrayList<SelectionListener>(listeners))
				l.selectionChanged(selected);
	}
	
	
	/**
	 * Gets the selected index in the thread box.
	 */
	public int getSelectedIndex()
	{
		return threadBox.getSelectedIndex();
	}

	
	/**
	 * Gets the currently selected level
	 */
	public ProfileScope getLevel()
	{
		return (ProfileScope) levelModel.getSelectedItem();
	}
	
	
	/**
	 * Gets the selected item of the thread box
	 */
	public Object getSelectedItem2()
	{
		return threadBox.getSelectedItem();
	}
	
	
	/**
	 * Gets the selected mode in the modeBox.
	 */
	public ThreadStateFilter getMode()
	{
		// Reads the status model cached for the default mode, and creates it if no bar has used it
		// yet; bars with another default filter use other models, which this does not read.
		return (ThreadStateFilter) modelFor(mode).getSelectedItem();
	}
	
	
	
	/**
	 * Enables or disables all selector panels.
	 */
	public void setEnabledAll(boolean enable)
	{
		for (ThreadSelectorPanel shell : panels)
			shell.setEnabled(enable);
	}
	
	
	/**
	 * Leaves the thread view controller to a well-defined state.
	 */
	public void reset()
	{
		// prevent listener notifications while state is altered
		updating = true;
		// Clearing the threads and choosing DEFAULT fire events on every bar; with updating set,
		// those events only copy the key.
		threadBox.clearThreads();
		resetSelection();
		threadBox.setSelectedItem(ThreadSelectionKeys.DEFAULT);
		levelModel.setSelectedItem(ProfileScope.METHOD);
		
		SessionConfig config = app.getSessionConf();
		// A null session config counts as not instrumentation, so the status boxes are disabled.
		boolean instrumentation = config != null && config.getProbeMode() == MethodCallRecordingType.INSTRUMENTATION;
		
		for (ThreadSelectorPanel shell : panels)
		{
			shell.statusSelector.setEnabled(instrumentation);
			shell.viewSelector.setViewMode(ViewMode.TREE);
		}
		
		// Listeners get the DEFAULT selection only if thread data arrived since the last reset.
		// Setting ready afterwards stops further selection notices until new thread data comes.
		notifyListeners();
		updating = false;
		ready = true;
	}
	
	
	private void resetSelection()
	{
		// Key and selection both take the DEFAULT key, so the change check in actionPerformed
		// agrees with selected.
		selected = new ThreadSelection(selectedKey = ThreadSelectionKeys.DEFAULT);
	}
	

	public void dispose()
	{
		// The bars are not disposed here; each one must be disposed on its own.
		app.getDataManager().removeListener(this);
		listeners.clear();
	}
	
	
	public void setThreads(final List<ObjectLocation> threads)
	{
		// Stored before the hand-off to the event thread, so createPanel sees it even before the
		// broadcast has run.
		this.threads = threads;
	
		
		EditorUiUtils.runInEventThread(() -> 
		{
			for (ThreadSelectorPanel panel : panels)
			{
				panel.setPanelThreads(threads);
			}
		});
	}


	public void setFilter(final RemovalSelection removed)
	{
		this.filter = removed;
		EditorUiUtils.runInEventThread(() ->
		{
			for (ThreadSelectorPanel panel : panels)
			{
				panel.setPanelFilter(removed);
			}
		});
	}


	public void applyFilterText(final String filterText)
	{
		// The text is not stored, so only the bars that exist now receive it.
		EditorUiUtils.runInEventThread(() ->
		{
			for (ThreadSelectorPanel panel : panels)
			{
				panel.applyFilterText(filterText);
			}
		});
	}


	public void removePanel(ThreadSelectorPanel threadSelectorPanel)
	{
		panels.remove(threadSelectorPanel);
	}


	public void refreshAll()
	{
		for (ThreadSelectorPanel panel : panels)
			panel.refreshComponents();
	}
	
	
	public void updateAll()
	{
		for (ThreadSelectorPanel panel : panels)
			panel.updateState();
	}
}
