/*
 * Base for call-tree views that filter by thread, thread status and aggregation level through a
 * shared ThreadSelectionManager. buildComponents creates the filter panel and registers this view
 * on the manager, and layoutComponents then places that panel, the optional record-notice card and
 * the bottom panel, so buildComponents must run before layout, activation or deactivation touch
 * those fields. The selected thread status drives the display unit, the count abbreviation, the
 * hidden-node key and the saved memento. Subclasses supply the data manager, recording action,
 * settings and reload logic, and the CLI path reuses the same filter panel to apply its filters.
 */
package com.zendeno.frontend.callstack.nodes;

import com.welneria.framework.gui.RefreshTarget;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.nodes.Node2;
import com.welneria.framework.listener.FilterOptions;
import com.zendeno.cli.CliOption;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.calltree.request.AbstractRequest2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.snapshot.LongListMessage;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.data.nodes.DataNode;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.statistics.ui.LabeledButtonPanel;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.d.b.thread.ThreadCellRenderer;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.d.b.thread.ThreadStatusLegend;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.async.hotspots.BacktraceDataSource;
import com.zendeno.frontend.analysis.views.ActionMenu;
import com.zendeno.frontend.calltree2.CallTreeActionBinder;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.sections.cpu.calltree.ThreadSelectionDialog;
import com.zendeno.frontend.sections.cpu.calltree.ThreadSelectionListener;
import com.zendeno.frontend.calltree2.ThreadSelectionManager;
import com.zendeno.frontend.calltree2.ThreadSelectionManager.ThreadSelectionPanel;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree2.ThreadTreePanel;
import com.zendeno.frontend.calltree.actions.ResetRootAction;
import com.zendeno.frontend.sections.cpu.calltree.hiddennodes.HiddenNodeKey;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.view.settings.TimeViewSettings;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

public abstract class AbstractProfilingView extends CallTreeContext implements ViewStatusProvider,
		ThreadSelectionListener,
		BacktraceDataSource
{
	/**
	 * Card key for the panel that asks the user to start recording; updateEnabledState shows it
	 * instead of the "enabled" card.
	 */
	private static final String RECORD_NOTICE_KEY = "recordNotice";

	/**
	 * One less than MenuBuilder.PRIORITY_LOWEST, giving subclasses a menu priority outside the
	 * builder's named levels.
	 */
	protected static final Integer BELOW_DEFAULT_LAYER = MenuBuilder.PRIORITY_LOWEST - 1;

	/**
	 * Created in initStateModel; it feeds both a menu entry and a toolbar button and is reset on
	 * activation and deactivation.
	 */
	private ActionMenu stateModel;

	private ViewFilterPanel bottomPanel;

	/**
	 * Stays null when getRecorder returns null, and then the record-notice card is never
	 * registered or shown.
	 */
	private LabeledButtonPanel recordButton;

	/**
	 * Filter panel from the data manager; it is null until buildComponents runs, and
	 * getThreadStatus falls back to the default status while it is null.
	 */
	private ThreadSelectionPanel filterSelector;

	public AbstractProfilingView(AbstractSection context)
	{
		super(context);
	}

	public abstract TimeViewSettings getProfilingData();

	protected abstract ThreadSelectionManager getDataManager();

	/**
	 * Every call in this class passes false for both keepFilter and hideDialogs.
	 */
	protected abstract void reload(boolean keepFilter, boolean hideDialogs);

	protected abstract CommonNamedRecordingAction getRecorder();

	public abstract boolean isInvocationMode();

	protected abstract ViewFilterPanel createBottomPanel();

	protected abstract Node2 createHeader();

	public abstract ResetRootAction getSiteFilter();

	@Override
	public void reloadData()
	{
		reload(false, false);
	}

	@Override
	public StatisticsUnit getDisplayMode()
	{
		// Samples are shown only for JFR data with the RUNNING status; any other combination,
		// including JFR with another status, is shown as time.
		return getTreeModel().isJfr() && getThreadStatus() == CallTreeScope.RUNNING ? StatisticsUnit.SAMPLES
		                                                                            : StatisticsUnit.TIME;
	}

	public boolean hasThreadStatus()
	{
		return true;
	}

	@Override
	public CallTreeScope getThreadStatus()
	{
		ThreadSelectionPanel panelState = getFilterState();
		if (panelState == null)
		{
			return getDefaultThreadStatus();
		}
		else
		{
			return panelState.getSelectedStatus();
		}
	}

	@Override
	public void onActivate()
	{
		super.onActivate();
		// Resets the action menu on activation, as onDeactivate also does, so its state does not
		// carry over between activations.
		stateModel.resetActions();
	}

	@Override
	public void updateEnabledState()
	{
		super.updateEnabledState();

		FrontendContext context = (FrontendContext) getOwner();
		// The notice replaces the view only when a record button exists, the session forbids
		// recording, no recording is active and this view's recorder has not started; if any of
		// these fails, the normal card is shown.
		if (recordButton != null &&
		    !context.getSessionConf().isRecordingAllowed() &&
		    !context.getRecordingManager().isActive() &&
		    !getRecorder().isStarted())
		{
			setCurrentCard(RECORD_NOTICE_KEY);
		}
		else
		{
			setCurrentCard("enabled");
		}

		// Hands the filter panel to the refresh target, which does nothing here because
		// getRefreshTarget returns null unless a subclass overrides it.
		refreshComponents();
	}

	private void refreshComponents()
	{
		RefreshTarget refreshTarget = getRefreshTarget();
		if (refreshTarget != null)
		{
			refreshTarget.refreshComponents(getFilterState());
		}
	}

	@Override
	public void onDeactivate()
	{
		// Undoes the listener registration made in buildComponents before the filter panel is
		// disposed.
		getDataManager().removeListener(this);
		stateModel.resetActions();
		filterSelector.dispose();
		if (bottomPanel != null)
		{
			bottomPanel.refreshFilter();
		}
		super.onDeactivate();
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		// Only a record event whose new value is true is handled here: it switches back to the
		// normal card and notifies subclasses. A false value and every other property go to the
		// superclass, and a non-Boolean value would fail the cast.
		if (e.getPropertyName().equals("record") && ((Boolean) e.getNewValue()).booleanValue())
		{
			setCurrentCard("enabled");
			onRecordingStarted();
		}
		else
		{
			super.propertyChange(e);
		}
	}

	@Override
	protected boolean isThreadFilterEnabled()
	{
		return true;
	}

	@Override
	protected void refreshAfterChange()
	{
		reload(false, false);
	}

	protected void onRecordingStarted()
	{
		// the default implementation does nothing. It allows derived classes to override the behaviour.
	}

	@Override
	protected HiddenNodeKey createNodeKey()
	{
		// Keys hidden nodes by both aggregation and thread status, so a node hidden under one
		// status stays visible under another.
		return new ThreadStatusKey(getAggregationLevel(), getThreadStatus());
	}

	@Override
	public ViewPanel.DataSource<? extends DataNode> createDataSource()
	{
		return null;
	}

	@Override
	public boolean usesSampleAggregation()
	{
		// Sample aggregation applies only in invocation mode with a sampled thread status.
		return isInvocationMode() && getThreadStatus().isSampled();
	}

	@Override
	public AggregationLevel getAggregationLevel()
	{
		return getDataManager().getAggregation();
	}

	@Override
	protected String getTimeColumnTitle()
	{
		return FrontendMessages.getMessage("time.column");
	}

	@Override
	protected String getCountColumnTitle()
	{
		// Invocation mode labels counts as invocations except in the detailed view, which uses the
		// events label, as non-invocation mode does.
		if (isInvocationMode() && !isDetailedView())
		{
			return FrontendMessages.getMessage("invocations.column");
		}
		else
		{
			return FrontendMessages.getMessage("events.column");
		}
	}

	@Override
	public int getViewIndex()
	{
		return ((FrontendContext) getOwner()).getPosition();
	}

	@Override
	protected void buildComponents()
	{
		// Created before the superclass builds its components, so any call to getThreadStatus
		// during that step reads the panel rather than the default.
		filterSelector = getDataManager().createPanel(this, getRefreshTarget());
		getDataManager().addListener(this);

		super.buildComponents();

		CommonNamedRecordingAction recording = getRecorder();
		if (recording != null)
		{
			recordButton = new LabeledButtonPanel<>(this,
					recording,
			                  FrontendMessages.getMessage("press.button.prefix"),
					FrontendMessages.getMessage("press.record.cpu.suffix"));
		}

		// Requested from the subclass last and may be null; onDeactivate checks for that.
		bottomPanel = createBottomPanel();
	}

	@Override
	public ViewFilterPanel<?> getBottomPanel()
	{
		return bottomPanel;
	}

	@Override
	protected void addCliOptions(List<CliOption> options)
	{
		super.addCliOptions(options);

		options.add(THREAD_CLI_OPTION);
		options.add(THREAD_VALUES_CLI_OPTION);
		// The thread status option takes this view's default status as its default.
		options.add(createCliOption(getDefaultThreadStatus()));
	}

	@Override
	public boolean applyCliProperties(Properties properties, ExportFormat format)
	{
		if (!super.applyCliProperties(properties, format))
		{
			return false;
		}

		// Gives the tree a fresh model for this view before the filters below are applied.
		getThreadTreePanel().getCurrentView().getTree().setModel(new ThreadTreeModel(this));

		// Each filter step returns false on a value it rejects and skips the rest. For example,
		// without a threadstatus property the default status key is used, while thread,
		// threadgroup and aggregation default to null.
		String thCmp   = properties.getProperty("threadstatus", getDefaultThreadStatus().getKey());
		if (!filterSelector.filterStatus(thCmp))
		{
			return false;
		}

		String thread  = properties.getProperty("thread", null);
		String tgroup  = properties.getProperty("threadgroup", null);
		if (!filterSelector.filterThreads(tgroup, thread))
		{
			return false;
		}

		String aggreg = properties.getProperty("aggregation", null);
		if (!filterSelector.filterAggregation(aggreg))
		{
			return false;
		}
		return true;
	}

	protected ThreadSelectionPanel getFilterState()
	{
		return filterSelector;
	}

	protected RefreshTarget getRefreshTarget()
	{
		// Null by default, so refreshComponents does nothing unless a subclass supplies a target;
		// the same value is also passed to createPanel.
		return null;
	}

	@Override
	protected void initStateModel()
	{
		super.initStateModel();
		stateModel = new ActionMenu(this);
	}

	@Override
	protected void layoutComponents()
	{
		super.layoutComponents();

		if (recordButton != null)
		{
			// The notice card is registered only when a record button exists, matching the null
			// check in updateEnabledState.
			addCard(recordButton, RECORD_NOTICE_KEY);
		}

		JPanel panel = getContentPanel();
		if (showFilterBar())
		{
			// The filter bar goes at the top and the bottom panel at the bottom of the content
			// panel; subclasses drop either by overriding the show methods.
			panel.add(filterSelector, BorderLayout.NORTH);
		}
		if (showBottomBar())
		{
			panel.add(bottomPanel, BorderLayout.SOUTH);
		}
	}

	protected boolean showFilterBar()
	{
		return true;
	}

	protected boolean showBottomBar()
	{
		return true;
	}

	@Override
	protected void populateMenu(MenuBuilder menu)
	{
		super.populateMenu(menu);

		// Adds a spacer one step above PRIORITY_LOW before the layout entries.
		menu.addSpacer(MenuBuilder.PRIORITY_LOW + 1);
		addLayoutEntries(menu);
	}

	protected void addLayoutEntries(MenuBuilder menu)
	{
		menu.addAction(getSiteFilter(), MenuBuilder.PRIORITY_MEDIUM);
		menu.addItem(stateModel.createMenuIfNonEmpty(), MenuBuilder.PRIORITY_MEDIUM);
		menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
	}

	@Override
	protected void populateToolBar(ToolBarBuilder builder)
	{
		super.populateToolBar(builder);

		// The toolbar button is added only when the action menu has actions.
		if (!stateModel.hasNoActions())
		{
			builder.appendButton(stateModel.createButton(true), ToolBarBuilder.PRIORITY_MEDIUM);
		}
	}

	@Override
	public ActionMenu getDataSource3()
	{
		return stateModel;
	}

	@Override
	public boolean hasDetailView()
	{
		return true;
	}

	@Override
	protected void bindListeners()
	{
		super.bindListeners();

		CommonNamedRecordingAction recording = getRecorder();
		if (recording != null)
		{
			// Lets propertyChange receive the recorder's record events; without this listener the
			// notice card would not switch back when recording starts.
			recording.addPropertyChangeListener(this);
		}
	}

	@Override
	protected void addParameters(List<ItemDescriptor> items)
	{
		super.addParameters(items);
		// Adds the thread selection and status entries, then the aggregation key; subclasses drop
		// either group by overriding showThreadSelection or showAggregation.
		if (showThreadSelection())
		{
			Object selection = getDataManager().getSelectedItem2();
			CallTreeScope status = getThreadStatus();
			// A legend set to the current status serves as the graphic of the status entry.
			final ThreadStatusLegend legend = new ThreadStatusLegend();
			legend.setStatus(status);
			items.add(new ItemDescriptor(FrontendMessages.getMessage("thread.selection.parameter.label"),
					"threadSelection",
			                             ThreadCellRenderer.getLabel(selection),
			                             ThreadCellRenderer.getIcon(selection))
				  );
			items.add(new ItemDescriptor(FrontendMessages.getMessage("thread.status.parameter.label"),
					"threadStatus",
			                             status.getDisplayName(),
			                             legend)
				  );
		}
		if (showAggregation())
		{
			AggregationLevel aggregation = getDataManager().getAggregation();
			items.add(new ItemDescriptor(FrontendMessages.getMessage("aggregation.level.parameter.label"),
					"aggregationLevel",
			                             aggregation.getKey())
				  );
		}
	}

	protected boolean showThreadSelection()
	{
		return true;
	}

	protected boolean showAggregation()
	{
		return true;
	}

	protected ThreadTreeTimeMemento createSelectionModel()
	{
		return new ThreadTreeTimeMemento(this);
	}

	public ThreadTreeTimeMemento getSelectionModel()
	{
		// createMemento returns a ThreadTreeTimeMemento, and this cast expects the stored memento
		// to be of that type.
		return (ThreadTreeTimeMemento) super.getTreeMemento();
	}

	@Override
	protected void onThreadSelected(ThreadSelection selection)
	{
		super.onThreadSelected(selection);
		// Stores the status in the memento together with the thread selection, so both are saved
		// and restored together.
		getSelectionModel().setThreadStatusSelection(getThreadStatus());
	}

	@Override
	public void onStatusChanged()
	{
		super.onStatusChanged();
		// Keeps the memento's stored status in step after the status changes.
		getSelectionModel().setThreadStatusSelection(getThreadStatus());
	}

	@Override
	protected void onThreadSelectionChanged(ThreadSelection selection)
	{
		super.onThreadSelectionChanged(selection);
		// Mirrors a thread selection made elsewhere into the filter panel.
		filterSelector.setSelectedThread(selection);
	}

	@Override
	public void onAggregationChanged(AggregationLevel level)
	{
		// Only updates the filter panel; the superclass is not called here.
		filterSelector.setSelectedAggregation(level);
	}

	@Override
	protected void restoreMemento(ThreadTreeMemento model)
	{
		super.restoreMemento(model);
		// Puts the status saved by saveMemento back into the filter panel, which then becomes what
		// getThreadStatus returns.
		filterSelector.setSelectedStatus(((ThreadTreeTimeMemento) model).getThreadStatusSelection());
	}

	@Override
	protected void saveMemento(ThreadTreeMemento model)
	{
		super.saveMemento(model);
		// Passes the current memento to recordHistory on the memento being saved, then stores the
		// current status in it for restoreMemento.
		model.recordHistory(getCurrentMemento());
		((ThreadTreeTimeMemento) model).restoreThreadStatus(getThreadStatus());
	}

	@Override
	public String getAbbreviation()
	{
		// In invocation mode with a sampled status, JFR data gets the events abbreviation and
		// other data the invocations one; every other case uses events. For example, non-JFR data
		// in invocation mode with a sampled status shows invocations.
		if (isInvocationMode() && getThreadStatus().isSampled())
		{
			return getTreeModel().isJfr() ? FrontendMessages.getMessage("events.abbreviation") : FrontendMessages.getMessage("invocations.abbreviation");
		}
		else
		{
			return FrontendMessages.getMessage("events.abbreviation");
		}
	}

	@Override
	public void onThreadSelectionUpdated(ThreadSelection selection)
	{
	}

	@Override
	public void onDataChanged()
	{
		// Refreshes only while the view is showing, so hidden views skip the work for both data
		// changes and resets.
		if (isShowing())
		{
			refreshData();
		}
	}

	@Override
	public void onDataReset()
	{
		if (isShowing())
		{
			refreshData();
		}
	}

	@Override
	public void onTimeChanged(long time)
	{
		// Sends the time and the filter from createViewFilter to the CPU section; subclasses can
		// override createViewFilter.
		getSectionManager().getSection(CpuView.class).applyFilter(time, createViewFilter());
	}

	protected ViewFilter createViewFilter()
	{
		return new ViewFilter("", new FilterOptions());
	}

	public CallTreeScope getDefaultThreadStatus()
	{
		// RUNNING is used when no filter panel exists and is the CLI default; for JFR data,
		// getDisplayMode maps it to samples.
		return CallTreeScope.RUNNING;
	}

	protected <S extends AbstractRequest2> S applyDefaults(S request)
	{
		// Copies the selection source's target and the tracking options onto the request and
		// returns the same request for chaining.
		request.setTarget(getSelectionSource().getTarget());
		request.withTracking(getTrackingOptions());
		return request;
	}

	protected void detachListeners()
	{
		((FrontendContext) getOwner()).getRecordingManager().removeListener(this);
		ThreadSelectionManager selectionManager = getDataManager();
		selectionManager.removeListener(this);
		selectionManager.removePanel(getFilterState());
	}

	protected void applyBackground()
	{
		setBackground(SwingUtils.getControlBackgroundColor());
		// Uses getBottomPanel and getFilterState directly, so both panels must already have been
		// built and be non-null.
		getBottomPanel().setBackground(SwingUtils.getControlBackgroundColor());
		getFilterState().setBackground(SwingUtils.getControlBackgroundColor());
	}

	protected CallTreeActionBinder createViewHelper()
	{
		return new CallTreeActionBinder(this);
	}

	public boolean isEnabledByDefault()
	{
		return true;
	}

	protected void showThreadDialog(LongListMessage ex, String title, String message)
	{
		// Resolves the message's thread IDs to records; IDs with no record are dropped, so the
		// dialog may list fewer threads than there are IDs.
		List<ThreadRecord> records = findThreads(ex.getItems());
		ThreadSelectionDialog dialog = new ThreadSelectionDialog(getParentWindow(),
				title,
		                                                         message);
		dialog.setThreads(records);
		dialog.setVisible(true);
		if (!dialog.isConfirmed()) {
			final ThreadRecord record = dialog.getThread();
			onThreadSelectionChanged(new ThreadSelection(record));
			reload(false, false);
		}
	}

	private List<ThreadRecord> findThreads(List<Long> threadIds)
	{
		List<ThreadRecord> records = new ArrayList<ThreadRecord>(threadIds.size());
		AgentConnection connection = ((FrontendContext) getOwner()).getConnection();
		for (Long threadId : threadIds)
		{
			ThreadRecord record = connection.findThreadRecord(threadId);
			if (record != null) {
				records.add(record);
			} else {
				// A missing record is reported on standard error, and the lookup goes on with the
				// remaining IDs.
				System.err.println("Thread with thread ID " + threadId + " not found");
			}
		}
		return records;
	}

	@Override
	protected ThreadTreePanel createTreePanel()
	{
		// The tree panel is the action binder from createViewHelper, which subclasses can replace.
		return createViewHelper();
	}

	@Override
	public ScaledViewSettings getViewSettings()
	{
		// The view settings are the subclass's profiling data.
		return getProfilingData();
	}

	@Override
	public ThreadTreeMemento getTreeMemento()
	{
		return getSelectionModel();
	}

	@Override
	protected ThreadTreeMemento createMemento()
	{
		return createSelectionModel();
	}
}
