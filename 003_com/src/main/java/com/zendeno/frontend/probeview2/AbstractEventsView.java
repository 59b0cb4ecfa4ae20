/*
 * Shows recorded probe events as rows of a tree table and switches between that table and a record
 * notice, depending on whether the probe is recording. Subclasses supply the record actions, the
 * recording and stop checks, the notice label and which metadata entries are visible; this class
 * wires them into the toolbar, menu, notice panel and selection rules. The event list is shared
 * with subclasses, and it is cleared or rebuilt into rows while holding the table model's lock.
 * Rows are built per event, with one child row per secondary event. Probe update packets from the
 * connection only cause a repaint, queued on the Swing event thread.
 */
package com.zendeno.frontend.probeview2;

import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.grid.Row;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.export.ExportFormat;
import com.zendeno.core.comm.data.ProbeMetadata;
import com.zendeno.core.comm.data.ProbeStatus;
import com.zendeno.core.comm.data.ProbeUpdateData;
import com.zendeno.core.comm.events.CommunicationEvent;
import com.zendeno.core.comm.events.CommunicationListener;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.ui.base.grid.tree.TreeTableModel;
import com.zendeno.frontend.ui.base.notice.RecordNoticePanel;
import com.zendeno.frontend.probeview.ProbeView;
import com.zendeno.frontend.views.common.actions.RecordActions;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probeview.ProbeViewContainer;
import com.zendeno.frontend.controlobjects.base.AbstractDataView;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

/**
 * Base view for recorded probe events that are shown in a tree table.
 */
public abstract class AbstractEventsView<M extends TreeTableModel<ProbeEvent>, S extends ProfilerBase>
		extends AbstractDataView implements CommunicationListener, ProbeView

{
	/**
	 * Tab key under which the notice panel is added in buildLayout and shown by
	 * updateRecordNotice.
	 */
	protected static final String RECORD_NOTICE = "recordNotice";

	/**
	 * Backing list for the rows; subclasses reach it through getEvents, and changes to it are made
	 * under the table model's lock.
	 */
	private java.util.List<ProbeEvent> events = new ArrayList<>();
	/**
	 * Created in initialize; setupComponents hands it to the notice panel and the toolbar and menu
	 * add it, so initialize has to have run before those.
	 */
	private RecordActions actions;
	private TreePanel treePanel;
	private RecordNoticePanel<FrontendSession> noticeComponent;

	protected AbstractEventsView(final ProbeViewContainer container, final String title)

	{
		super(container, title);
	}

	protected abstract RecordActions createActions();

	protected abstract boolean isRecording(ProbeStatus.State probeState);

	protected abstract boolean isStopEnabled(ProbeStatus.State probeState);

	protected abstract void setRecordingEnabled(boolean enabled);

	protected abstract String getPressRecordLabel();

	protected abstract boolean isEntryVisible(ProbeMetadata.Entry entry);

	public RecordActions getActions()
	{
		return actions;
	}

	protected java.util.List<ProbeEvent> getEvents()
	{
		return events;
	}

	public TreePanel getTreePanel()
	{
		return treePanel;
	}

	@Override
	public void setActive(final boolean active)
	{
		// Before initialization there is nothing to reload; turning inactive changes nothing,
		// turning active empties the table.
		if (!isInitialized())
			return;

		if (active)
			reloadEvents();
	}

	@Override
	public void onRefresh()

	{
		super.onRefresh();
		refreshEvents();
	}

	private void reloadEvents()

	{
		if (isInitialized())
		{
			// The same lock guards LeaksView's list replacement, so clearing and rebuilding rows
			// cannot interleave with it.
			synchronized (((TreeTableModel)getTableHolder().getModel()).getLock())
			{
				clearEvents();
				// The list was just cleared, so the rows are rebuilt from nothing and the table
				// ends up empty.
				updateRows(events, -1);
			}
		}
	}

	protected void clearEvents()
	{
		events.clear();
	}

	@Override
	public void resetProbeData()

	{
		super.resetProbeData();
		reloadEvents();
	}

	@Override
	public void handleEvent(final CommunicationEvent packet)

	{
		// Other packet types are ignored; invokeLater keeps the repaint on the Swing event thread
		// whichever thread delivers the packet.
		if (isInitialized() && packet
				.getData() instanceof ProbeUpdateData)
		{
			SwingUtilities.invokeLater(() -> getTreeTable().repaint());
		}
	}

	@Override
	public void updateRecordNotice()

	{
		super.updateRecordNotice();
		final ProbeStatus.State probeState = getContainer().getProbeStatus();
		// Snapshots never get the notice; on a live connection a null or non-recording state shows
		// it and disables the view. For example live and null state gives the notice, while live
		// and recording leaves the tab as it is, since only enableNoticeLater switches back.
		if (!((FrontendSession)getSession()).getConnection().isSnapshot() && (probeState == null || !isRecording(probeState)))
		{
			showTab(RECORD_NOTICE);
			getViewComponent().setEnabled(false);
		}
	}

	@Override
	public boolean isKeyEnabled(final String key)

	{
		// The "threads" key also counts as enabled whenever supportsThreads returns false.
		return super.isKeyEnabled(key) || key.equals("threads") && !supportsThreads();
	}

	@Override
	protected void refreshData()

	{
		((FrontendSession)getSession()).getConnection().requestData();
	}

	public RecordNoticePanel<FrontendSession> getNoticeComponent()

	{
		return noticeComponent;
	}

	@Override
	protected M createDataModel()
	{
		// The table model serves as the data model, so both names refer to one object.
		return getTableModel();
	}

	@Override
	protected void initialize()

	{
		super.initialize();
		actions = createActions();
	}

	@Override
	protected void setupComponents()

	{
		super.setupComponents();
		// The tree panel takes this view, and the tree table is configured right after it exists.
		treePanel = new TreePanel(this);
		getTreeTable().setShowTreeLines(false);
		// Needs actions to be non-null already, because the notice panel gets them here.
		noticeComponent = new RecordNoticePanel<FrontendSession>(this, actions, getPressRecordLabel());
	}

	@Override
	protected void buildLayout()

	{
		super.buildLayout();
		// Goes through addTree so subclasses can place the tree differently; by default it sits in
		// the container's CENTER.
		addTree(getTreeContainer());
		getContentPanel().setBackground(SwingLafUtils.getListBackground());
		getContentPanel().setOpaque(true);
		// "treeTable" and RECORD_NOTICE are the keys that showTab later switches between.
		addTableView("treeTable");
		addView(noticeComponent, RECORD_NOTICE);
	}

	@Override
	protected void registerListeners()

	{
		super.registerListeners();
		((FrontendSession)getSession()).getConnection().addListener(ProbeUpdateData.class, this);
	}

	protected void addTree(final JPanel treePanelComponent)

	{
		treePanelComponent.add(treePanel, BorderLayout.CENTER);
	}

	@Override
	protected void setupToolBar(final ToolBarBuilder builder)

	{
		super.setupToolBar(builder);
		builder.add(actions, ToolBarBuilder.PRIORITY_NORMAL);
	}

	@Override
	protected void setupMenu(final MenuBuilder builder)

	{
		super.setupMenu(builder);
		builder.add(actions, MenuBuilder.DEFAULT_GROUP);
	}

	@Override
	protected EventTreeModel createEventTreeModel()
	{
		return new EventTreeModel(this);
	}

	protected void refreshEvents()
	{
		// Unlike reloadEvents the list is kept and rows are rebuilt from its current contents,
		// inside the tree panel's update call.
		treePanel.update(() -> {
            synchronized (((TreeTableModel)getTableHolder().getModel()).getLock())
            {
                updateRows(events, -1);
            }
        });
		// A selected row index of -1 means nothing is selected, which disables the selection
		// actions.
		updateSelectionActions(getTreeTable().getSelectedRow() > -1);
		updateState();
	}

	@Override
	protected boolean supportsSelection()
	{
		return true;
	}

	@Override
	public void valueChanged(final ListSelectionEvent e)

	{
		super.valueChanged(e);
		// Waits until the selection stops adjusting before marking it active in the tree panel.
		if (!isAdjusting())
			treePanel.setSelectionActive(true);
	}

	@Override
	protected void clearSelectionState()
	{
		treePanel.setSelectionActive(false);
	}

	@Override
	protected Row createRow(final ProbeEvent event, final M rowModel)

	{
		// The cast requires an EventRowModel and throws ClassCastException otherwise. An event
		// with two secondary events gives one EventRow with two EventTypeKey children; a null
		// array gives a row without children.
		final EventRowModel erm = (EventRowModel)rowModel;
		final EventRow eventRow = new EventRow(event, erm);
		final SecondaryEvent[] details = event.getSecondaryEvents();
		if (details != null)
		{
			for (final SecondaryEvent detail : details)
			{
				eventRow.addChild(new EventTypeKey(detail, erm));
			}
		}
		return eventRow;
	}

	@Override
	protected boolean isAllowedEvent(final ExportFormat format)
	{
		// XML export is allowed even when the base class would refuse it.
		return super.isAllowedEvent(format) || format == ExportFormat.XML;
	}

	@Override
	public String getEventsKey()

	{
		return "probeEvents";
	}

	@Override
	public void syncRecordActions(final ProbeStatus.State probeState, final boolean frontendRecording)

	{
		super.syncRecordActions(probeState, frontendRecording);
		// The base sync runs before this check, so it happens even before initialization.
		if (!isInitialized())
			return;

		if (frontendRecording)
		{
			if (probeState != null)
			{
				// Stop is offered and the default tab restored only when the split pane is not
				// selected. For example recording on, state recording and the notice tab selected
				// gives setRecordingState(true, stop flag), then a later switch to the default
				// tab; a null state or frontend recording off gives (false, false).
				final boolean flag = !getSelectedTab().equals("splitPaneEnabled");
				final boolean isRecording = isRecording(probeState);

				actions.setRecordingState(isRecording, isStopEnabled(probeState) && flag);
				if (isRecording)
				{
					if (flag)
						enableNoticeLater();
				}

			}
			else
			{
				actions.setRecordingState(false, false);
			}
		}
		else
		{
			actions.setRecordingState(false, false);
		}
	}

	private void enableNoticeLater()

	{
		// Deferred with runLater; re-enables the view that updateRecordNotice disabled.
		SwingLafUtils.runLater(() -> {
            showTab(this.getDefaultTab());
            getViewComponent().setEnabled(true);
        });
	}

	protected String getDefaultTab()
	{
		// LeaksView overrides this to show its no-leaks panel when it has no events.
		return "splitPaneEnabled";
	}

	public void setRecording(final boolean recording)

	{
		if (recording)
		{
			// Starting a recording empties the table and restores the default tab before the
			// subclass starts recording.
			reloadEvents();
			enableNoticeLater();
		}
		setRecordingEnabled(recording);
		// Runs for both start and stop, saving the configuration without blocking.
		ConfigManager.getInstance().saveAsync();
	}

	@Override
	public boolean isSelectableEvent(final ProbeMetadata.Descriptor event)

	{
		return event.isSelectable() && isEventVisible(event);
	}

	private boolean isEventVisible(final ProbeMetadata.Descriptor event)

	{
		// Looks up the entry for the current probe state's id; when there is none the descriptor
		// counts as visible.
		final ProbeMetadata.Entry ps = event.getEntry(getProbeState().getId());
		return ps != null ? isEntryVisible(ps) : true;
	}

	public void addSelectionInfo(final List<ColumnSpec> fields)

	{
		// Counts selected rows, which gives "0" when nothing is selected.
		final int count = getTreeTable().getSelectedRowCount();
		fields
				.add(new ColumnSpec(
						ProbeMessages.getString("number.of.selected.events"),
						"eventCount", String.valueOf(count)));
	}

	public List<ColumnDefinition<ProbeEvent>> getCalculatedRows()
	{
		// Keeps columns whose aggregation is CALCULATE; Stream.toList returns an unmodifiable
		// list.
		return getTableModel()
				.getColumns()
				.stream()
				.filter(cd -> cd.getAggregation() == ColumnDefinition.SummaryMode.CALCULATE)
				.toList();
	}
}
