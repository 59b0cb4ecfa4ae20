/*
 * Lists monitor usage rows for one grouping (monitors, threads or monitor classes) and links a
 * selected row to the monitor history view. openSelectedItem takes the selected row's name, cuts
 * out the monitor id or thread name for the grouping, sets it as a filter on the history column
 * that matches the grouping and switches the session to that view. filterAction, created in
 * createActions, is shared by the popup menu, the toolbar and the selection listener, which
 * enables it only while a row is selected. A change to the table settings resets the columns and
 * re-applies the rows.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.config.ConfigChangeEvent;
import com.zendeno.config.view.TableViewSettings;
import com.zendeno.config.view.ViewSettings;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.heap.MonitorUsage;
import com.zendeno.core.model.event.CallTreeEvent;
import com.zendeno.core.model.monitor.MonitorUsageGrouping;
import com.zendeno.frontend.sections.EventsTab;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.toplevel.common.statistics.StatisticsView;
import com.zendeno.frontend.monitors2.MonitorHistoryView;
import com.zendeno.frontend.monitors2.MonitorStateFilter;
import com.zendeno.frontend.monitors2.MonitorTableModel;
import com.zendeno.frontend.lockhistory.columns.MonitorClassColumn;
import com.zendeno.frontend.lockhistory.columns.MonitorIdColumn;
import com.zendeno.frontend.lockhistory.columns.WaitingThreadColumn;
import com.zendeno.frontend.monitorusage.action.ShowInMonitorHistoryAction;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.statistics.ActionStatisticsPanel;
import com.zendeno.frontend.calculate.CalculateAction;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.result.table.ResultTableModel;
import com.zendeno.frontend.result.table.TablePopupMenu;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UsageStatisticsView extends StatisticsView implements ViewListener, ListSelectionListener {

  /**
   * Captures the digits of "(id: N)", so "java.lang.Object (id: 42)" yields "42".
   */
  private static final Pattern MONITOR_ID_PATTERN = Pattern.compile("\\(id: (\\d+)\\)");
  /**
   * Greedy capture up to the last " [", so "worker-1 [main]" yields "worker-1" and "a [b] [c]"
   * yields "a [b]".
   */
  private static final Pattern THREAD_NAME_PATTERN = Pattern.compile("(.*) \\[.*\\]");

  private String title;
  private ShowInMonitorHistoryAction filterAction;
  private MonitorUsageGrouping groupBy;

  public UsageStatisticsView(MonitorUsageView model, CalculateAction calculateAction, MonitorUsageGrouping groupBy) {
    super(model, calculateAction);
    // The grouping's display name becomes the table title and the heading of its first column.
    title = groupBy.getDisplayName();
    this.groupBy = groupBy;
    initialize();
  }

  public TableViewSettings getAppConfig() {
    return getSettingsProvider().getTableSettings();
  }

  @Override
  public synchronized void settingsChanged(ConfigChangeEvent event) {
    super.settingsChanged(event);

    // Events for any other settings id are left to the base class alone.
    if (!event.getSettingsId().equals(getAppConfig().getId())) {
      return;
    }

    ((UsageTableModel) getTableModel()).resetColumnStates();
    ((UsageTableModel) getTableModel()).applyRows();
  }

  protected MonitorUsageView getModel() {
    return (MonitorUsageView) super.getStatisticsPanel();
  }

  public EventsTab getSession() {
    return (EventsTab) super.getViewContext();
  }

  public MonitorUsageGrouping getGroupBy() {
    return groupBy;
  }

  public ShowInMonitorHistoryAction getFilterAction() {
    return filterAction;
  }

  protected UsageTableModel createTableModel() {
    // Passes the view itself as owner; UsageTableModel later reads it back for its duration
    // columns.
    return new UsageTableModel(this, title);
  }

  @Override
  public String getViewName() {
    return MonitorUsageView.viewName;
  }

  @Override
  protected void updateRows(List list) {
    super.updateRows(list);
  }

  @Override
  protected synchronized boolean export(PrintWriter out, File file) {
    return super.export(out, file);
  }

  @Override
  protected TablePopupMenu createPopupMenu() {
    return new UsageViewToolbar(this);
  }

  @Override
  protected void createActions() {
    super.createActions();
    // Created here because addPopupActions, addToolBarActions and setSelectionActionsEnabled all
    // use filterAction.
    filterAction = new ShowInMonitorHistoryAction(this);
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    getTable().getSelectionModel().addListSelectionListener(this);
  }

  @Override
  protected boolean hasSelectionActions() {
    return true;
  }

  @Override
  protected void addPopupActions(MenuBuilder menuBuilder) {
    menuBuilder.addAction(filterAction, MenuBuilder.PRIORITY_TOP);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_TOP);
    super.addPopupActions(menuBuilder);
  }

  @Override
  protected void addToolBarActions(ToolBarBuilder toolBar) {
    super.addToolBarActions(toolBar);
    toolBar.insert(filterAction, ToolBarBuilder.PRIORITY_NORMAL + 50);
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Selection events fired while the model is updating rows are ignored, so a refill does not
    // toggle the actions.
    if (!((UsageTableModel) getTableModel()).isUpdating()) {
      setSelectionActionsEnabled(getTable().getSelectedRow() > -1);
    }
  }

  @Override
  protected void setSelectionActionsEnabled(boolean enabled) {
    super.setSelectionActionsEnabled(enabled);
    filterAction.setEnabled(enabled);
  }

  public void openSelectedItem() {
    int selectedRow = getTable().getSelectedRow();
    // Nothing to open without a selected row.
    if (selectedRow < 0) {
      return;
    }

    EventsTab session = getSession();
    MonitorHistoryView monitorHistoryView = session.getMonitorHistoryView();

    MonitorTableModel tableModel = (MonitorTableModel) monitorHistoryView.getMonitorTableModel();
    Class<? extends Column<ProfileEvent>> rowClass = getRowClass();
    // Finds the history column for this grouping, see getRowClass.
    Column filterColumn = tableModel.findColumn(rowClass);

    MonitorUsage usage = getTableModel().getRow(selectedRow);
    // The filter value is only a part of the row name, see extractId.
    String filter = extractId(usage.getName());

    MonitorStateFilter historyFilter = (MonitorStateFilter) monitorHistoryView.getStateFilter();
    historyFilter.setFilter(filterColumn, filter);

    // The filter is set before the view is shown.
    session.showView(monitorHistoryView);
  }

  private String extractId(String s) {
    String filter;
    // MONITORS keeps only the numeric id and THREADS strips the bracketed suffix; any other
    // grouping, such as MONITOR_CLASSES, uses the whole name.
    switch (groupBy) {
      case MONITORS:
        filter = matchGroup(MONITOR_ID_PATTERN, s);
        break;
      case THREADS:
        filter = matchGroup(THREAD_NAME_PATTERN, s);
        break;
      default:
        filter = s;
        break;
    }

    return filter;
  }

  private String matchGroup(Pattern pattern, String s) {
    Matcher matcher = pattern.matcher(s);
    // find searches anywhere in the string, and group 1 is the single capture group of both
    // patterns.
    if (matcher.find()) {
      return matcher.group(1);
    } else {
      // Without a match the input is returned unchanged, after a note on standard error.
      System.err.println("pattern not found");
      return s;
    }
  }

  private Class<? extends Column<ProfileEvent>> getRowClass() {
    Class rowClass;

    // Maps each grouping to the monitor history column it filters on; a grouping not listed here
    // throws.
    switch (groupBy) {
      case MONITORS:
        rowClass = MonitorIdColumn.class;
        break;

      case THREADS:
        rowClass = WaitingThreadColumn.class;
        break;

      case MONITOR_CLASSES:
        rowClass = MonitorClassColumn.class;
        break;

      default:
        throw new MatchException(null, null);
    }

    return rowClass;
  }

  @Override
  public boolean handlesEvent(CallTreeEvent.Kind event) {
    return getModel().handlesEvent(event);
  }

  @Override
  public ViewSettings getViewSettings() {
    return getAppConfig();
  }

  @Override
  protected ActionStatisticsPanel getStatisticsPanel() {
    return getModel();
  }

  @Override
  protected ResultTableModel createResultTableModel() {
    return createTableModel();
  }

  @Override
  public ViewContext getViewContext() {
    return getSession();
  }
}
