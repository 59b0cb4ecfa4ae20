/*
 * Table view of monitor usage statistics for a single MonitorType, owned by
 * MonitorUsageStatisticsTab and backed by a MonitorUsageModel. Its row action appears in the
 * menus, toolbar and context menu and is enabled only while a row is selected.
 * copyEntityToClipboard takes the selected row's name, extracts the monitor id or thread name from
 * it, filters the locking history by the matching column and then shows that view. Filter events
 * for the monitor statistics settings reset the statistics columns and redraw the table.
 */
package com.zendeno.frontend.monitorstats;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.core.calltree.MonitorUsageStatsEntry;
import com.zendeno.core.recording.MonitorType;
import com.zendeno.core.data.snapshot.RecordedData;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.common.views.tabs.ProfilingTab;
import com.zendeno.frontend.common.views.tabs.data.DataTypeManager;
import com.zendeno.frontend.views2.MonitorsView;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.views2.base.table.StatisticsTableView;
import com.zendeno.frontend.views2.locking.history.LockingHistoryPanel;
import com.zendeno.frontend.j.history.locking.LockingHistoryTable;
import com.zendeno.frontend.views2.locking.history.LockingHistoryView;
import com.zendeno.frontend.j.history.locking.columns.MonitorClassColumn;
import com.zendeno.frontend.j.history.locking.columns.MonitorIdColumn;
import com.zendeno.frontend.j.history.locking.columns.WaitingThreadColumn;
import com.zendeno.frontend.views2.locking.monitorstats.actions.UsageRowAction;
import com.zendeno.settings.FilterEvent;
import com.zendeno.view.MonitorStatisticsSettings;
import com.zendeno.view.ViewSettingsBase;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Displays the monitor usage statistics for one statistics type.
 */
public class MonitorUsageView extends StatisticsTableView implements ProfilingDataListener, ListSelectionListener {

    /**
     * Example: "Lock (id: 42)" yields "42".
     */
    private static final Pattern     idPattern     = Pattern.compile("\\(id: (\\d+)\\)");
    /**
     * Example: "main [RUNNABLE]" yields "main"; the group is greedy, so "a [b] c [d]" yields "a
     * [b] c".
     */
    private static final Pattern     threadPattern = Pattern.compile("(.*) \\[.*\\]");
    private              String      title;
    private              UsageRowAction rowAction;
    private MonitorType statisticsType;

    public MonitorUsageView(MonitorUsageStatisticsTab owner, DataTypeManager dataTypeManager, MonitorType statisticsType) {
        super(owner, dataTypeManager);
        // The title becomes the name column header through createListModel and the base of
        // getDisplayName.
        title = statisticsType.toString();
        this.statisticsType = statisticsType;
        // init runs after title and statisticsType are assigned, so anything it builds can use
        // both.
        init();
    }

    public MonitorStatisticsSettings getSessionConf8() {
        return ((SessionFrame)getFrame()).getSessionConf().getEnvironmentView();
    }

    @Override
    public synchronized void filterChanged(FilterEvent fe) {
        super.filterChanged(fe);
        // Only events for the monitor statistics settings key reset the columns and redraw; other
        // filter events get just the superclass handling.
        if (fe.getKey().equals(getSessionConf8().getKey())) {
            MonitorUsageModel model = (MonitorUsageModel)getDataModel();
            model.refreshEntries();
            model.updateTable();
        }
    }

    protected MonitorUsageStatisticsTab getStatisticsTab() {
        return (MonitorUsageStatisticsTab)super.getTab();
    }

    public MonitorsView getProfilingSession() {
        return (MonitorsView)super.getSession();
    }

    public MonitorType getStatisticsType() {
        return statisticsType;
    }

    public UsageRowAction getRowAction() {
        return rowAction;
    }

    protected MonitorUsageModel createListModel() {
        return new MonitorUsageModel(this, title);
    }

    @Override
    public String getDescription() {
        return MonitorUsageStatisticsTab.PAGE_ID;
    }

    @Override
    public String getDisplayName() {
        // The title is lower-cased and then passed to capitalizeWords.
        return StringUtils.capitalizeWords(title.toLowerCase());
    }

    @Override
    protected void addFormatOption(List list) {
        super.addFormatOption(list);
    }

    @Override
    protected synchronized boolean writeBody(PrintWriter pw, File file) {
        return super.writeBody(pw, file);
    }

    @Override
    protected ContextMenuBuilder createPopupMenu() {
        return new MonitorUsageToolbar(this);
    }

    @Override
    protected void initExportButton() {
        super.initExportButton();
        // rowAction stays null until this runs; addMenus, addButtons, onSelectionChanged and the
        // context menu all use it.
        rowAction = new UsageRowAction(this);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        getTable().getSelectionModel().addListSelectionListener(this);
    }

    @Override
    protected boolean isSelectOnPopup() {
        return true;
    }

    @Override
    protected void addMenus(MenuBuilder menuBuilder) {
        menuBuilder.addAction(rowAction, MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addSeparator(MenuBuilder.DEFAULT_GROUP);
        super.addMenus(menuBuilder);
    }

    @Override
    protected void addButtons(ToolBarBuilder buttonList) {
        super.addButtons(buttonList);
        buttonList.addAction(rowAction, ToolBarBuilder.PRIORITY_NORMAL);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Selection events fired while the model is sorting are ignored, so re-sorting does not
        // toggle the row action.
        if (!((MonitorUsageModel)getDataModel()).isSorting()) {
            int selectedRow = getTable().getSelectedRow();
            // getSelectedRow returns -1 when nothing is selected, so any index of 0 or more counts
            // as selected.
            boolean selected = selectedRow > -1;
            onSelectionChanged(selected);
        }
    }

    @Override
    protected void onSelectionChanged(boolean selected) {
        super.onSelectionChanged(selected);
        rowAction.setEnabled(selected);
    }

    // opens the locking history for the entity of the selected row
    public void copyEntityToClipboard() {
        int selectedRow = getTable().getSelectedRow();
        // With no selection the method returns without touching the history view.
        if (selectedRow < 0) {
            return;
        }

        MonitorsView profilingSession = getProfilingSession();
        LockingHistoryView historyView = profilingSession.getHistoryView();
        LockingHistoryTable lockingHistoryTable = (LockingHistoryTable)historyView.getTableView();
        // The history column is chosen by grouping: monitor id, waiting thread or monitor class.
        ColumnDefinition column = lockingHistoryTable.findColumn(getEntityClass());
        MonitorUsageStatsEntry selectedEntry = (MonitorUsageStatsEntry) ((MonitorUsageModel)getDataModel()).getRowValue(selectedRow);
        String entityName = selectedEntry.getName();
        ((LockingHistoryPanel)historyView.getContentPanel()).filterBy(column, extractName(entityName));
        profilingSession.showView(historyView);
    }

    /**
     * Extracts the actual entity name, e.g. the monitor id or the thread name.
     * @param entry name of the entry
     * @return the extracted name
     */
    private String extractName(String entry) {
        // The default label comes first but switch still matches MONITORS and THREADS;
        // MONITOR_CLASSES and any other type return the full entry.
        switch (statisticsType) {
            default:
                return entry;
            case MONITORS:
                return matchGroup(idPattern, entry);
            case THREADS:
                return matchGroup(threadPattern, entry);
        }
    }

    private String matchGroup(Pattern pattern, String str) {
        Matcher matcher = pattern.matcher(str);
        // find, not matches, lets the pattern occur anywhere in the name; when it is absent, a
        // message is printed and the name is returned unchanged.
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            System.err.println("pattern not found");
            return str;
        }
    }

    private Class<? extends ColumnDefinition<MonitorEntry>> getEntityClass() {
        switch (statisticsType) {
            case MONITORS:
                return MonitorIdColumn.class;
            case THREADS:
                return WaitingThreadColumn.class;
            case MONITOR_CLASSES:
                return MonitorClassColumn.class;
            default:
                // A type with no matching history column throws instead of returning null.
                throw new RuntimeException(statisticsType.toString());
        }
    }

    @Override
    public boolean isUnavailable(RecordedData.RecordedState state) {
        // Availability follows the owning tab, which needs monitor data in the recorded state.
        return getStatisticsTab().isUnavailable(state);
    }

    @Override
    public ViewSettingsBase getSelectedObject() {
        return getSessionConf8();
    }

    @Override
    protected ProfilingTab getTab() {
        return getStatisticsTab();
    }

    @Override
    protected SortableTableModel createModel() {
        return createListModel();
    }

    @Override
    public SectionPanel getSession() {
        return getProfilingSession();
    }
}
