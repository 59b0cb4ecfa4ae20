/*
 * Shows one table of monitor usage statistics for a single MonitorType grouping. Its rows are
 * MonitorUsageStatsEntry objects held in a StatisticsContextMenu model. Table selection enables or
 * disables a details action that appears in the menu, toolbar and popup. openSelectedItem uses the
 * selected row to set a filter on the monitor history view, then hands that view to the parent
 * MonitorsView. For that filter, the row's name is reduced to a key and matched to a column type
 * according to the grouping.
 */
package com.zendeno.frontend.monitor.stats;

import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.comm.command.MonitorType;
import com.zendeno.core.model.MonitorUsageStatsEntry;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.i.a.table.BaseStatsView;
import com.zendeno.frontend.lockhistory.LockingHistoryTableModel;
import com.zendeno.frontend.lockhistory.MonitorHistoryView;
import com.zendeno.frontend.lockhistory.MonitorThresholdPanel;
import com.zendeno.frontend.lockhistory.columns.MonitorClassColumn;
import com.zendeno.frontend.lockhistory.columns.MonitorIdColumn;
import com.zendeno.frontend.lockhistory.columns.WaitingThreadColumn;
import com.zendeno.frontend.monitor.stats.action.ShowInMonitorHistoryAction;
import com.zendeno.frontend.d.b.panels.actions.CalculateAction;
import com.zendeno.frontend.views.MonitorsView;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MonitorUsageStatisticsView extends BaseStatsView implements
        ListSelectionListener {
    /**
     * Pulls the digits from an "(id: N)" fragment: "Lock (id: 42)" gives "42".
     */
    private static final Pattern ID_PATTERN = Pattern.compile("\\(id: (\\d+)\\)");
    /**
     * Keeps the text before a space and bracketed suffix: "worker-1 [RUNNABLE]" gives "worker-1".
     * Because of the greedy match, "a [x] b [y]" gives "a [x] b".
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("(.*) \\[.*\\]");

    private String statisticsName;
    private ShowInMonitorHistoryAction detailsPanel;
    private MonitorType groupType;

    public MonitorUsageStatisticsView(StatisticsView owner,
            CalculateAction calculateAction, MonitorType groupType) {
        super(owner, calculateAction);
        // The grouping's name also serves as the panel name, the sort label and the first column
        // title.
        this.statisticsName = groupType.toString();
        this.groupType = groupType;
        setPanelName(statisticsName);
    }

    public MonitorsView getStatisticsModel() {
        return (MonitorsView) super.getParentContainer();
    }

    public MonitorType getGroupType() {
        return groupType;
    }

    public ShowInMonitorHistoryAction getDetailsPanel() {
        return detailsPanel;
    }

    protected StatisticsContextMenu createRowModel() {
        return new StatisticsContextMenu(this, statisticsName);
    }

    @Override
    public String getDefaultFileName() {
        return "MonitorUsageStatistics";
    }

    @Override
    protected String getSortLabel() {
        return StringUtils.capitalizeWords(statisticsName.toLowerCase());
    }

    @Override
    protected void addFormatOption(List rows) {
        // Delegates unchanged.
        super.addFormatOption(rows);
    }

    @Override
    protected synchronized boolean writeContent(PrintWriter writer, File file) {
        // Delegates unchanged, but holds this view's monitor for the duration of the write.
        return super.writeContent(writer, file);
    }

    @Override
    protected BaseTableView createPopupMenu() {
        return new StatisticsHistoryAction(this);
    }

    @Override
    protected void onInit() {
        super.onInit();
        // The details action exists only after onInit, so the menu, toolbar, popup and selection
        // code depend on onInit having run.
        detailsPanel = new ShowInMonitorHistoryAction(this);
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        // Selection events start reaching valueChanged only from this point.
        getTable().getSelectionModel().addListSelectionListener(this);
    }

    @Override
    protected boolean shouldSelectOnPopup() {
        return true;
    }

    @Override
    protected void configureMenu(MenuBuilder menu) {
        // The details action and its separator go in at PRIORITY_HIGH before the base entries are
        // added.
        menu.addAction(detailsPanel, MenuBuilder.PRIORITY_HIGH);
        menu.addSeparator(MenuBuilder.PRIORITY_HIGH);
        super.configureMenu(menu);
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder buttons) {
        super.configureToolbar(buttons);
        buttons.addAction(detailsPanel, ButtonBarBuilder.PRIORITY_HIGH);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Selection changes made while the model is updating its rows are ignored. Otherwise the
        // details action is enabled exactly when a row is selected, that is when getSelectedRow is
        // above -1.
        if (!((StatisticsContextMenu) getDataModel()).isUpdating())
            onSelectionLost(getTable().getSelectedRow() > -1);
    }
    
    @Override
    protected void onSelectionLost(boolean onSelection) {
        super.onSelectionLost(onSelection);
        detailsPanel.setEnabled(onSelection);
    }
    
    public void openSelectedItem() {
        // With no selected row (-1) nothing happens. Otherwise the history table column for this
        // grouping is found, the row name is reduced to a key, and that pair becomes the history
        // view's filter before the view is passed to addSectionItem.
        int selectedRow = getTable().getSelectedRow();
        if (selectedRow < 0)
            return;

        MonitorsView model = getStatisticsModel();
        MonitorHistoryView monitorHistory = model.getMonitorHistoryView();
        
        Class monitorClass = getMonitorClass();
        Column column = ((LockingHistoryTableModel) monitorHistory.getDataModel())
                .findColumnByType(monitorClass);
        MonitorUsageStatsEntry entry = (MonitorUsageStatsEntry) ((StatisticsContextMenu) getDataModel())
                .getRow(selectedRow);
        
        ((MonitorThresholdPanel) monitorHistory.getRowFilter()).setFilter(
                column, isNumeric(entry.getName()));

        model.addSectionItem(monitorHistory);
    }

    /**
     * For MONITORS the key is the id digits; for THREADS it is the name before the bracketed part;
     * for any other grouping it is the whole name.
     */
    private String isNumeric(String name) {
        switch (groupType) {
            case MONITORS:
                return matchKey(ID_PATTERN, name);
            case THREADS:
                return matchKey(NAME_PATTERN, name);
            default:
                return name;
        }
    }

    private String matchKey(Pattern pattern, String name) {
        Matcher matcher = pattern.matcher(name);
        if (matcher.find())
            return matcher.group(1);
        // When the pattern does not match, a note goes to standard error and the name is returned
        // unchanged, so the filter uses the full name.
        System.err.println("pattern not found");
        return name;
    }

    /**
     * Maps each of the three groupings to its history column type; any other MonitorType throws a
     * RuntimeException carrying the type's name.
     */
    private Class getMonitorClass() {
        switch (groupType) {
            case MONITORS:
                return MonitorIdColumn.class;
            case THREADS:
                return WaitingThreadColumn.class;
            case MONITOR_CLASSES:
                return MonitorClassColumn.class;
            default:
                throw new RuntimeException(groupType.toString());
        }
    }

    @Override
    protected MonitorTableModel createModel() {
        // The model is a StatisticsContextMenu; valueChanged and openSelectedItem cast
        // getDataModel() to that type.
        return createRowModel();
    }

    @Override
    public SectionContainer getParentContainer() {
        return getStatisticsModel();
    }

}
