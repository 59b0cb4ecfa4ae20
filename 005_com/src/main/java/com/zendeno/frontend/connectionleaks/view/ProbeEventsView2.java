/*
 * Abstract Swing view that lists probe events in a tree table. Each ProbeEvent becomes an
 * EventRow, with one level of SecondaryEventRow children. Events are gathered into one shared list
 * while holding the table model's lock. The list is rebuilt when the view becomes visible on the
 * EDT and when recording starts. Recording state from the event bus and the probe snapshot decides
 * whether the notice panel with the record toolbar or the split pane is shown, and which record
 * actions are enabled. Subclasses supply the record action and decide which recordings they
 * accept. A running count of recorded events is pushed to the panel on the EDT.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.jidesoft.grid.Row;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.data.ProbeChild;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.snapshot.ProbeSetupData;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.snapshot.ThreadData;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.ui.display.grid.RowModel;
import com.zendeno.frontend.ui.display.grid.TreeModelFactory;
import com.zendeno.frontend.table.filter.ColumnValueFilter;
import com.zendeno.frontend.table.filter.SelectionFilterMenu;
import com.zendeno.frontend.d.display.LabeledButtonPanel;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.k.h.probe.AbstractProbeView;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.ExportFormat;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

/**
 * Base class for table views of probe events.
 */
public abstract class ProbeEventsView2<M extends ColumnValueFilter<ProbeEvent>, S extends AbstractConnectionsView> extends AbstractProbeView implements CallTracerListener {

	/**
	 * Key of the panel that holds the record toolbar: buildLayout registers the toolbar under it,
	 * and checkRecordingState switches to it.
	 */
	protected static final String recordNoticeKey = "recordNotice";

	/**
	 * Shared by reloadEvents, which clears and refills it, and refreshSelection, which appends to
	 * it; both write under the table model lock.
	 */
	private List<ProbeEvent> events = new ArrayList<ProbeEvent>();

	private CommonNamedRecordingAction recordAction;
	/**
	 * Grows only through addRecordedCount and is never reset here; checkRecordingState and
	 * updateCount copy it into the panel.
	 */
	private long accumulatedCount;
	private ConnectionSelectionLegend eventTable;
	private LabeledButtonPanel<FrontendContext> toolbar;

	protected abstract CommonNamedRecordingAction createRecordAction();

	protected abstract boolean acceptsRecording(ProbeSnapshot.ProbeRecording probeRecording);

	protected abstract boolean canStopRecording(ProbeSnapshot.ProbeRecording probeRecording);

	protected abstract void setRecording(boolean recording);

	protected abstract String getEventsKey();

	/**
	 * Called with each probe setup update, also while this view is not shown.
	 */
	protected abstract void onProbeEvent(ProbeSetupData probeSetupData);

	/**
	 * General filter on the recorded state of the probe.
	 * @return true if there is anything of relevance to this view in the recorded state
	 */
	protected abstract boolean acceptsRecordedProbe(SnapshotReader.ProbeRecordedState recordedState);

	/**
	 * Registers for ThreadData on the event bus so dispatchEvent receives thread updates; the
	 * frontend must be a FrontendContext or the cast throws.
	 */
	protected ProbeEventsView2(GcTabContainer parent, String name) {
		super(parent, name);

		((FrontendContext) getFrontend()).getEventBus().register(ThreadData.class, this);
	}

	public CommonNamedRecordingAction getRecordAction() {
		return recordAction;
	}

	protected List<ProbeEvent> getEventList() {
		return events;
	}

	public long getAccumulatedCount() {
		return accumulatedCount;
	}

	public ConnectionSelectionLegend getEventTable() {
		return eventTable;
	}

	@Override
	protected M getModel() {
		return getBaseModel();
	}

	@Override
	public void refreshOnVisible(boolean onEDT) {

		// A hidden view does nothing, and a call off the EDT does not rebuild the event list.
		if (!isShown())
			return;

		if (onEDT) {
			reloadEvents();
		}
	}

	@Override
	protected void doInitialize() {
		super.doInitialize();
		// Fills the table once after base initialization, so the action states match the initial
		// selection.
		refreshSelection();
	}

	private void reloadEvents() {
		// Holding the lock while clearing and refilling keeps the table model from reading a
		// half-built list.
		synchronized (getDataView().getTableModel().getLock()) {
			events.clear();
			collectEvents(events, -1);
		}
	}

	/**
	 * New thread data only need a repaint of the table.
	 */
	@Override
	public void dispatchEvent(DataEvent dataEvent) {
		// Thread data only affects rendering, so a visible view just queues a repaint; other data,
		// or any data while hidden, goes to the base class.
		if (isShown() && dataEvent.getData() instanceof ThreadData) {
			SwingUtilities.invokeLater(() -> getTable().repaint());
		} else {
			super.dispatchEvent(dataEvent);
		}
	}

	@Override
	public void checkRecordingState() {
		super.checkRecordingState();
		ProbeSnapshot.ProbeRecording recording = getProbe().getRecordingState();
		// The notice is shown only when bus recording is disabled and the probe has no recording,
		// or one this subclass rejects; the count is pushed in every case.
		if (!((FrontendContext) getFrontend()).getEventBus().isRecordingEnabled()) {
			if (recording == null || !acceptsRecording(recording)) {
				showPanel(recordNoticeKey);
				getToggleButton().setEnabled(false);
			}
		}
		((AbstractConnectionsView) getPanel()).setCount(accumulatedCount);
	}

	@Override
	public boolean isTabEnabled(String name) {
		// && binds tighter than ||, so "threads" is enabled here when the base enables it or when
		// hasThreads() is false.
		return super.isTabEnabled(name) || name.equals("threads") && !hasThreads();
	}

	@Override
	public void onHide() {
		if (!isShown())
			return;

		EventBus eventBus = ((FrontendContext) getFrontend()).getEventBus();

		// A running bus recording is stopped on hide unless the toggle button is selected.
		if (eventBus.isRecording() && !getToggleButton().isSelected()) {
			eventBus.stopRecording();
		}

		super.onHide();
	}

	public LabeledButtonPanel<FrontendContext> getToolbar() {
		return toolbar;
	}

	@Override
	protected void initRecordAction() {
		super.initRecordAction();
		// Later steps read this field: initComponents passes it to the toolbar, and the menu, tool
		// bar and syncRecordActions use it, so it must exist before they run.
		recordAction = createRecordAction();
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		eventTable = new ConnectionSelectionLegend(this);
		getTable().setShowTreeLines(false);

		// The toolbar keeps the action passed in here, so initRecordAction must already have run.
		toolbar = new LabeledButtonPanel<>(this, recordAction, FrontendMessages.getMessage("press.button.prefix"),
				getEventsKey());
	}

	@Override
	protected void buildLayout() {
		super.buildLayout();
		addTreeToPanel(getMainPanel());
		getScrollPane().setBackground(SwingUtils.getControlBackgroundColor());
		getScrollPane().setOpaque(true);

		setTableName("treeTable");

		// The toolbar becomes the panel shown under recordNoticeKey; updateCount pushes the count
		// only if the view is shown.
		addComponent(toolbar, recordNoticeKey);
		updateCount();
	}

	/**
	 * Subclasses can override this to place the event table elsewhere in the main panel.
	 */
	protected void addTreeToPanel(JPanel mainPanel) {
		mainPanel.add(eventTable, BorderLayout.CENTER);
	}

	@Override
	protected void applyStyle(MenuBuilder menuBuilder) {
		super.applyStyle(menuBuilder);
		menuBuilder.addAction(recordAction, MenuBuilder.PRIORITY_LOW);
	}

	@Override
	protected void applyLayout(ToolBarBuilder toolBarBuilder) {
		super.applyLayout(toolBarBuilder);
		toolBarBuilder.addPlainButton(recordAction, ToolBarBuilder.PRIORITY_LOW);
	}

	/**
	 * Creates a new model on each call; both createTableModelFactory and createTreeModelFactory
	 * return one.
	 */
	protected SortableTableModel2 createTableModel() {
		return new SortableTableModel2(this);
	}

	@Override
	protected void onProbeEventsUpdated(ProbeSetupData probeSetupData) {
		// Called before the visibility check, so subclasses see every setup update; the selection
		// refresh is queued only for a visible view.
		onProbeEvent(probeSetupData);

		getDataSource().update(probeSetupData.getTarget());

		if (isShown()) {
			SwingUtilities.invokeLater(this::refreshSelection);
		}
	}

	private void refreshSelection() {
		// Hands the legend a callback that appends freshly collected events to the shared list
		// while holding the model lock.
		eventTable.forEach(() -> {
			synchronized (getDataView().getTableModel().getLock()) {
				collectEvents(events, -1);
			}
		});
		// getSelectedRow returns -1 when nothing is selected, and then the row actions are
		// disabled.
		setActionsEnabled(getTable().getSelectedRow() > -1);
		updateActions();
	}

	protected void addRecordedCount(long count) {
		// Zero and negative counts are ignored, so the total never decreases: counts 3, 0, 5 give
		// 8 after two updates.
		if (count > 0) {
			accumulatedCount += count;
			updateCount();
		}
	}

	private void updateCount() {
		// While hidden, the total stays in the field until checkRecordingState pushes it.
		if (!isShown())
			return;

		// events may come in from any thread, but updating the views needs to happen on the EDT
		SwingUtils.runLater(() -> ((AbstractConnectionsView) getPanel()).setCount(accumulatedCount));
	}

	@Override
	protected boolean shouldShowTreeLines() {
		return true;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);
		// Skips legend refreshes caused by the model's own rebuilds.
		if (isModelUpdating())
			return;

		eventTable.refresh(true);
	}

	@Override
	protected void onClose() {
		// Closing refreshes the legend with false, while a selection change uses true.
		eventTable.refresh(false);
	}

	/**
	 * node must be an ProbeEvent and model an AbstractLeaksTable, or the casts throw. Null
	 * children give a row with no children, and children get only one level.
	 */
	protected Row createEventRow(Object node, M model) {
		ProbeEvent o = (ProbeEvent) node;

		EventRow row = new EventRow(o, (AbstractLeaksTable) model);

		ProbeChild[] children = o.getChildren();
		if (children != null) {
			// Children become SecondaryEventRows in array order under the event row.
			for (ProbeChild child : children) {
				SecondaryEventRow secondaryRow = new SecondaryEventRow(child, (AbstractLeaksTable) model);
				row.addChild(secondaryRow);
			}
		}

		return row;
	}

	@Override
	protected boolean supportsFormat(ExportFormat format) {
		// Adds XML to whatever formats the base view exports.
		return super.supportsFormat(format) || format == ExportFormat.XML;
	}

	@Override
	public String getName() {
		// Every subclass reports this fixed name unless it overrides this method, whatever name it
		// passed to the constructor.
		return "probeEvents";
	}

	@Override
	public void syncRecordActions(ProbeSnapshot.ProbeRecording probeRecording, boolean onlyOurRecordEvents) {
		super.syncRecordActions(probeRecording, onlyOurRecordEvents);
		if (!isShown()) {
			return;
		}
		// Start and stop are both disabled unless the update concerns only this view's recordings
		// and a recording exists. Example: an accepted recording with the split pane setting
		// "other" enables start, enables stop if canStopRecording allows it, and restores the
		// split pane.
		if (onlyOurRecordEvents) {
			if (probeRecording != null) {
				boolean viewHidden = !getSplitPaneSetting().equals("splitPaneEnabled");
				boolean canShow = acceptsRecording(probeRecording);
				recordAction.updateActionStates(canShow, canStopRecording(probeRecording) && viewHidden);
				if (canShow && viewHidden) {
					restoreSplitPane();
				}
			} else {
				recordAction.updateActionStates(false, false);
			}
		} else {
			recordAction.updateActionStates(false, false);
		}
	}

	private void restoreSplitPane() {
		// runs later on the EDT
		SwingUtils.runLater(() -> {
			showPanel(getSplitPaneKey());
			getToggleButton().setEnabled(true);
		});
	}

	/**
	 * syncRecordActions compares against the literal "splitPaneEnabled", so overriding this
	 * changes the panel that is shown but not that comparison.
	 */
	protected String getSplitPaneKey() {
		return "splitPaneEnabled";
	}

	public void applyRecording(boolean record) {
		// On start, events are reloaded and the split pane restored before the subclass flag is
		// set; the configuration is saved in both directions.
		if (record) {
			reloadEvents();
			restoreSplitPane();
		}
		setRecording(record);
		ConfigManager.getInstance().saveAsync();
	}

	@Override
	public boolean acceptsRecordedState(SnapshotReader.RecordedState recordedState) {
		return recordedState.hasAnyProbe()
				&& matchesFilter(recordedState);
	}

	private boolean matchesFilter(SnapshotReader.RecordedState recordedState) {
		// A state with no entry for this probe id is accepted, as long as hasAnyProbe is true.
		SnapshotReader.ProbeRecordedState probeRecordedState = recordedState.getProbeState(getDataModel().getProbeId());
		if (probeRecordedState != null) {
			return acceptsRecordedProbe(probeRecordedState);
		}
		return true;
	}

	public void addSummary(List<ItemDescriptor> summary) {
		// Reports the selected row count as text, "0" when nothing is selected.
		int count = getTable().getSelectedRowCount();
		summary.add(new ItemDescriptor(ProbeMessages.getString("number.of.selected.events"), "eventCount", String.valueOf(count)));
	}

	@Override
	protected SelectionFilterMenu createTableModelFactory() {
		return createTableModel();
	}

	@Override
	protected Row createRowFromModel(Object o, RowModel l) {
		// The cast to M is unchecked; createEventRow then casts the model to AbstractLeaksTable.
		return createEventRow(o, (M) l);
	}

	@Override
	protected RowModel getRowModel() {
		return getModel();
	}

	@Override
	protected TreeModelFactory createTreeModelFactory() {
		return createTableModel();
	}
}
