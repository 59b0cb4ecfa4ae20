/*
 * Table tab for one monitor usage grouping, owned by the statistics page and bound to a single
 * MonitorType. It shows MonitorUsageRow values through its model and enables row actions and the
 * mark action only while a row is selected and the model is not updating. It refreshes time
 * columns when a matching profiling event arrives. openSelectedEvent jumps from the selected row
 * to the monitor history page, filtering it by a key taken from the row name with the grouping's
 * regex and column.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.gui.menu.LayoutLevels;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.comm.message.ClientState;
import com.zendeno.core.comm.message.MonitorType;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.MonitorUsageRow;
import com.zendeno.frontend.framework.view.DataSource;
import com.zendeno.frontend.framework.view.page.CardPage;
import com.zendeno.frontend.framework.view.page.config.ViewConfig;
import com.zendeno.frontend.framework.view.table.ColumnBase;
import com.zendeno.frontend.framework.view.table.TableActionGroup;
import com.zendeno.frontend.framework.view.table.TableModelBase;
import com.zendeno.frontend.views.MonitorPageListener;
import com.zendeno.frontend.views.ProfilerViews;
import com.zendeno.frontend.views.common.statistics.StatisticsTab;
import com.zendeno.frontend.monitorhistory.MonitorHistoryPage;
import com.zendeno.frontend.monitorhistory.MonitorHistoryTableModel;
import com.zendeno.frontend.views.monitor.history.MonitorHistoryView;
import com.zendeno.frontend.monitorhistory.column.MonitorClassColumn;
import com.zendeno.frontend.monitorhistory.column.MonitorIdColumn;
import com.zendeno.frontend.monitorhistory.column.WaitingThreadColumn;
import com.zendeno.frontend.views.monitor.usage.action.MonitorUsageAction;
import com.zendeno.config.ProfilingEvent;
import com.zendeno.shared.view.IoViewSettings;
import com.zendeno.shared.view.ViewBase;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MonitorUsageTab extends StatisticsTab implements MonitorPageListener, ListSelectionListener {
  /**
   * Captures the digits after "(id: ", so "Object (id: 42)" yields "42".
   */
  private static final Pattern MONITOR_ID_PATTERN = Pattern.compile("\\(id: (\\d+)\\)");
  /**
   * The greedy group keeps everything before the last bracketed part and its leading space, so
   * "main [a] [b]" yields "main [a]".
   */
  private static final Pattern THREAD_NAME_PATTERN = Pattern.compile("(.*) \\[.*\\]");

  private String title;
  private MonitorUsageAction markAction;
  private MonitorType grouping;
  
  public MonitorUsageTab(MonitorUsageStatistics usagePage, ViewConfig config, MonitorType type) {
    super(usagePage, config);
    
    // The type's string form serves as the group column header and, lowercased and sanitized, as
    // the export file name prefix.
    title = type.toString();
    grouping = type;
    
    initialize();
  }

  public IoViewSettings getSessionData() {
    return getViewContext().getViewSettings();
  }

  @Override
  public synchronized void handleEvent(ProfilingEvent e) {
    super.handleEvent(e);
    
    // Only events whose key matches this tab's view settings key refresh the time columns and
    // redraw the view.
    if (e.getKey().equals(getSessionData().getKey())) {
      MonitorUsageModel model = (MonitorUsageModel)getModel();
      model.refreshEvents();
      model.updateView();
    }
  }

  protected MonitorUsageStatistics getOwnerPanel() {
    return (MonitorUsageStatistics)super.getParentPage();
  }

  public ProfilerViews getFrontend() {
    return (ProfilerViews)super.getDataSource();
  }

  public MonitorType getGrouping() {
    return grouping;
  }

  public MonitorUsageAction getMarkAction() {
    return markAction;
  }

  protected MonitorUsageModel createModel() {
    return new MonitorUsageModel(this, title);
  }

  @Override
  public String getName() {
    return MonitorUsageStatistics.TYPE_KEY;
  }

  @Override
  public String getFileNamePrefix() {
    return StringUtils.sanitizeFileName(title.toLowerCase(), false);
  }
  
  @Override
  protected void addOptionHelp(List list) {
    super.addOptionHelp(list);
  }
  
  @Override
  protected synchronized boolean export(PrintWriter pw, File header) {
    return super.export(pw, header);
  }

  @Override
  protected TableActionGroup createTableActions() {
    return new MonitorUsageTabActions(this);
  }

  @Override
  protected void initActions() {
    super.initActions();
    
    // Created with the other actions so the menu, toolbar and selection handling can use it.
    markAction = new MonitorUsageAction(this);
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    
    getTable().getSelectionModel().addListSelectionListener(this);
  }

  @Override
  protected boolean supportsRowActions() {
    return true;
  }

  @Override
  protected void buildMenu(MenuBuilder menuBuilder) {
    // The mark action and a separator go first, before the inherited entries.
    menuBuilder.add(markAction, MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

    super.buildMenu(menuBuilder);
  }
  
  @Override
  protected void buildToolbar(LayoutLevels levels) {
    super.buildToolbar(levels);
    
    levels.addAction(markAction, LayoutLevels.PRIORITY_NORMAL);
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Selection changes during a model update are ignored; otherwise row actions follow whether a
    // row is selected, with -1 meaning none.
    if (!((MonitorUsageModel)getModel()).isUpdating()) {
      setRowActionsEnabled(getTable().getSelectedRow() > -1);
    }
  }
  
  @Override
  protected void setRowActionsEnabled(boolean state) {
    super.setRowActionsEnabled(state);
    
    // The mark action is enabled and disabled together with the other row actions.
    markAction.setEnabled(state);
  }

  public void openSelectedEvent() {
    int selectedIndex = getTable().getSelectedRow();
    // Nothing is opened when no row is selected.
    if (selectedIndex < 0) {
      return;
    }
    
    ProfilerViews frontendContext = getFrontend();
    MonitorHistoryPage monitorHistoryPage = frontendContext.getMonitorHistoryPage();
      
    // The history table column is chosen by grouping, so the filter targets the matching field.
    ColumnBase column = ((MonitorHistoryTableModel)monitorHistoryPage.getTableModel()).getColumn(getEventViewClass());
    MonitorUsageRow event = (MonitorUsageRow)((MonitorUsageModel)getModel()).getRow(selectedIndex);
    String key = toMonitorKey(event.getName());

    ((MonitorHistoryView)monitorHistoryPage.getParentPage()).applyFilter(column, key);
    
    // The filter is applied before the page is shown.
    frontendContext.showPage(monitorHistoryPage);
  }
  
  private String toMonitorKey(String name) {
    // Monitor rows yield their numeric id and thread rows the name before the bracket; class rows
    // keep the full name.
    switch (grouping) {
      case MONITORS: 
        return extractGroup(MONITOR_ID_PATTERN, name);
        
      case THREADS:
        return extractGroup(THREAD_NAME_PATTERN, name);
        
      default:
        return name;
    }
  }
  
  private String extractGroup(Pattern pattern, String name) {
    Matcher matcher = pattern.matcher(name);
    // find accepts a match anywhere in the name. With no match, the full name is returned after a
    // message on standard error.
    if (matcher.find()) {
      return matcher.group(1);
    }
    else {
      System.err.println("pattern not found");
      return name;
    }
  }
  
  private Class<? extends ColumnBase<ProfileEvent>> getEventViewClass() {
    switch (grouping) {
      case MONITORS:
        return MonitorIdColumn.class;
        
      case THREADS:
        return WaitingThreadColumn.class;

      case MONITOR_CLASSES:
        return MonitorClassColumn.class;

      default:
        // Any grouping other than the three handled ones throws with the grouping's name.
        throw new RuntimeException(grouping.toString());
    }
  }

  @Override
  public boolean supports(ClientState.Capabilities capabilities) {
    // Capability checks go to the owning page, which rejects restricted clients.
    return getOwnerPanel().supports(capabilities);
  }

  @Override
  public ViewBase getViewData() {
    return getSessionData();
  }

  @Override
  protected CardPage getParentPage() {
    return getOwnerPanel();
  }
  
  @Override
  protected TableModelBase createTableModel() {
    return createModel();
  }

  @Override
  public DataSource getDataSource() {
    return getFrontend();
  }
}
