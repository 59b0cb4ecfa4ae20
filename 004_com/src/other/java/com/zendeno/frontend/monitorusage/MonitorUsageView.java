/*
 * Table view for one monitor grouping, given as a MonitorType, showing MonitorGroup rows through a
 * MonitorUsageTableModel keyed by that type's label. It reloads when an update event for its
 * time-scale session arrives, and it enables its toolbar action only while a row is selected. On
 * drill-down it opens the matching detail display in the monitor history, with the selected
 * group's name reduced to an id or a thread name. Filter checks and its title come from the owning
 * MonitorUsageTab.
 */
package com.zendeno.frontend.monitorusage;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.backend.config.ComparisonConfig;
import com.zendeno.backend.config.TimeScaleConfig;
import com.zendeno.core.config.data.DataRequest;
import com.zendeno.core.config.monitor.MonitorType;
import com.zendeno.core.events.MonitorEntry;
import com.zendeno.core.events.MonitorGroup;
import com.zendeno.frontend.display.base.DisplayHost;
import com.zendeno.frontend.display.base.content.ContentElement;
import com.zendeno.frontend.display.base.content.context.ViewContext;
import com.zendeno.frontend.display.base.table.RowDisplay;
import com.zendeno.frontend.display.base.table.TableModelBase;
import com.zendeno.frontend.display.base.table.ViewActions;
import com.zendeno.frontend.views.MonitorHistory;
import com.zendeno.frontend.views.ViewPage;
import com.zendeno.frontend.views.monitors.history.HistoryDisplay;
import com.zendeno.frontend.views.monitors.history.HistoryEntry;
import com.zendeno.frontend.views.monitors.history.HistoryViewFactory;
import com.zendeno.frontend.views.monitors.history.details.ClassDetailView;
import com.zendeno.frontend.views.monitors.history.details.MonitorDetailView;
import com.zendeno.frontend.views.monitors.history.details.ThreadDetailView;
import com.zendeno.frontend.views.monitors.monitorusage.actions.MonitorToolbar;
import com.zendeno.frontend.views.toolbar.panels.ToolbarView;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MonitorUsageView extends ToolbarView implements ViewPage, ListSelectionListener {
	/**
	 * Captures the digits of "(id: N)"; for "java.lang.Object (id: 42)" drillDown passes "42".
	 */
	private final static Pattern idPattern = Pattern.compile("\\(id: (\\d+)\\)");
	/**
	 * Captures everything before a bracketed suffix; "worker-1 [main]" gives "worker-1", and
	 * because the match is greedy, "a [b] [c]" gives "a [b]".
	 */
	private final static Pattern namePattern = Pattern.compile("(.*) \\[.*\\]");
	
	private String groupKey;
	private MonitorToolbar toolbarAction;
	private MonitorType groupBy;
	
	public MonitorUsageView(MonitorUsageTab tab, ViewContext context, MonitorType groupBy) {
		super(tab, context);
		// The type's label serves as the grouping column key and, lower-cased, as the export name.
		groupKey = groupBy.getLabel();
		this.groupBy = groupBy;
		initialize();
	}

	public TimeScaleConfig getSession() {
		return getContext().getTimeScaleConfig();
	}
	
	public synchronized void handleUpdate(UpdateEvent event) {
		super.handleUpdate(event);
		
		// Only events for this view's time-scale session refresh the group panels and reload the
		// table; other events stop after the base handling.
		if (event.getId().equals(getSession().getId())) {
			MonitorUsageTableModel model = (MonitorUsageTableModel)getTableModel();
			model.refreshGroupPanels();
			model.reload();
		}
	}
	
	protected MonitorUsageTab getTab() {
		return (MonitorUsageTab)super.getContentElement();
	}
	
	public MonitorHistory getFrontend() {
		return (MonitorHistory)super.getDisplayHost();
	}
	
	public String getExportName() {
		return ArgumentSplitter.toIdentifier(groupKey.toLowerCase());
	}

	public MonitorType getGroupBy() {
		return groupBy;
	}
	
	public MonitorToolbar getToolbarAction() {
		return toolbarAction;
	}
	
	protected MonitorUsageTableModel createTableModel() {
		return new MonitorUsageTableModel(this, groupKey);
	}
	
	public String getViewTitle() {
		return MonitorUsageTab.pageKey;
	}
	
	protected void addFormatOption(List formatOptions) {
		super.addFormatOption(formatOptions);
	}
	
	protected synchronized boolean writeContent(PrintWriter w, File exportDir) {
		return super.writeContent(w, exportDir);
	}
	
	protected ViewActions createActions() {
		return new MonitorUsageActions(this);
	}
	
	protected void initView() {
		super.initView();
		// addToolbarActions, addPopupActions and setSelectionActionsEnabled use this action, so
		// they rely on initView having run.
		toolbarAction = new MonitorToolbar(this);
	}

	protected void addListeners() {
		super.addListeners();
		
		getTable().getSelectionModel().addListSelectionListener(this);
	}
	
	protected boolean isSelectable() {
		return true;
	}
	
	protected void addToolbarActions(ToolBarBuilder toolbarBuilder) {
		toolbarBuilder.addAction(toolbarAction, ToolBarBuilder.PRIORITY_NORMAL);
		toolbarBuilder.addSeparator(ToolBarBuilder.PRIORITY_NORMAL);
		
		super.addToolbarActions(toolbarBuilder);
	}
	
	protected void addPopupActions(MenuBuilder popupBuilder) {
		super.addPopupActions(popupBuilder);
		popupBuilder.addAction(toolbarAction, MenuBuilder.DEFAULT_GROUP);
	}
	
	public void valueChanged(ListSelectionEvent e) {
		// Selection events fired while the model is updating are ignored, so the actions keep
		// their state during a reload; otherwise the actions are enabled exactly when a row is
		// selected (getSelectedRow() > -1).
		if (!((MonitorUsageTableModel)getTableModel()).isUpdating()) {
			setSelectionActionsEnabled(getTable().getSelectedRow() > -1);
		}
	}

	protected void setSelectionActionsEnabled(boolean selection) {
		super.setSelectionActionsEnabled(selection);
		toolbarAction.setEnabled(selection);
	}
	
	public void drillDown() {
		int row = getTable().getSelectedRow();
		if (row < 0) {
			return;
		}
		
		// Builds the detail display for this grouping from the history entry's factory, shows it
		// with the selected group's stripped name, then navigates to the history entry.
		MonitorHistory frontend = getFrontend();
		HistoryEntry historyEntry = frontend.getHistoryEntry();
		HistoryViewFactory uFactory = (HistoryViewFactory)historyEntry.getViewFactory();
		
		RowDisplay<MonitorEntry> display = uFactory.createDisplay(getDetailClass());
		MonitorGroup monitorGroup = (MonitorGroup)((MonitorUsageTableModel)getTableModel()).getRow(row);
		((HistoryDisplay)historyEntry.getDisplay()).showDetails(display, stripLabel(monitorGroup.getName()));

		frontend.navigateTo(historyEntry);
	}

	private String stripLabel(String label) {
		// MONITORS keep only the id and THREADS only the name before the bracket; any other type
		// keeps the full label.
		switch (groupBy) {
		case MONITORS:
			return extractGroup(idPattern, label);
		case THREADS:
			return extractGroup(namePattern, label);
		default:
			return label;
		}
	}
	
	private String extractGroup(Pattern pattern, String label) {
		Matcher m = pattern.matcher(label);
		if (m.find()) {
			return m.group(1);
		}
		else {
			// When the pattern does not match, a message goes to standard error and the label is
			// used unchanged.
			System.err.println("pattern not found");
			return label;
		}
	}
	
	private Class<? extends RowDisplay<MonitorEntry>> getDetailClass() {
		switch (groupBy) {
		case MONITORS:
			return MonitorDetailView.class;
		case THREADS:
			return ThreadDetailView.class;
		case MONITOR_CLASSES:
			return ClassDetailView.class;
		}
		
		// Reached only for a type outside the three handled; the exception message is the type's
		// name.
		throw new RuntimeException(groupBy.toString());
	}
	
	public boolean acceptsFilter(DataRequest.Filter filter) {
		return getTab().acceptsFilter(filter);
	}

	public ComparisonConfig getComparisonConfig() {
		// The time-scale session doubles as the comparison config.
		return getSession();
	}

	protected ContentElement getContentElement() {
		return getTab();
	}

	protected TableModelBase newTableModel() {
		return createTableModel();
	}

	public DisplayHost getDisplayHost() {
		return getFrontend();
	}
}
