/*
 * Shows monitor usage statistics grouped by monitor, by thread or by monitor class. Three
 * UsageView tables share one data source, each in its own SelectionPanel card, and a fourth card
 * prompts the user to start recording. Calculation opens the options dialog, and showTable reloads
 * the chosen view, switches the card, marks that view as currentTable and sends a
 * MONITOR_USAGE_STATS request whose callback fills a view. The inner ConsoleHandler serves
 * command-line export by mapping a type property to a grouping and delegating to currentTable.
 * Events from the record action switch cards when recording turns on.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.cli.CommandLine;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.protocol.request.MonitorGroupBy;
import com.zendeno.core.protocol.request.MonitorUsageRequest;
import com.zendeno.core.protocol.snapshot.MonitorUsageResult;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings3.BlockingWaitingScalePanel;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.sections.MonitorsSection;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitors.actions.RecordMonitorsAction;
import com.zendeno.frontend.table.bar.SelectionPanel;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.ExportTarget;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.ui.display.ViewSupport.ViewDataSource;
import com.zendeno.frontend.statistics.ui.AbstractCalculateView;
import com.zendeno.frontend.statistics.ui.LabeledButtonPanel;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings3.ExportFormat;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;

public class MonitorUsagePage extends AbstractCalculateView<FrontendContext> implements BasePanel.ConsoleProvider<FrontendContext>, CallTracerListener {
    /**
     * Settings name of this view type, which the console handler also returns as its title.
     */
    public final static String title = ViewType.MONITOR_USAGE_STATISTICS.getSettingsName();
    private static final String recordNoticeKey = "recordNotice";
    private static final String monitorUsageByMonitorKey = "monitor usage by monitor";
    private static final String monitorUsageByThreadKey = "monitor usage by thread";
    private static final String monitorUsageByClassKey = "monitor usage by class";
    private UsageOptionsDialog optionsDialog;
    private UsageView monitorsTable;
    private UsageView threadsTable;
    private UsageView classesTable;
    private SelectionPanel monitorsPanel;
    private SelectionPanel threadsPanel;
    private SelectionPanel classesPanel;
    /**
     * View whose card was last shown; settings changes, CLI options, HTML output, export file and
     * property handling all go to it. buildComponents sets it to the monitors view, so it is not
     * null once components exist.
     */
    private UsageView currentTable;
    private ConsoleHandler consoleHandler;
    private LabeledButtonPanel<FrontendContext> recordButton;


    /**
     * Static because it runs as an argument to the super constructor, before any instance state
     * exists. It turns monitors on in the session's availability object and returns that same
     * object as the page model.
     */
    private static DetailColumn<FrontendContext> createPageModel(MonitorsSection session) {
        ViewAvailability availability = (ViewAvailability) session.getPolicy().getAvailability();
        availability.setMonitorsEnabled(true);
        return availability;
    }

    public MonitorUsagePage(MonitorsSection session) {
        super(session, createPageModel(session));
        init(ViewType.MONITOR_USAGE_STATISTICS.getDisplayName());
    }

    @Override
    public ViewDataSource<BlockingWaitingScalePanel> createDataSource() {
        // Each call of the returned source creates a new BlockingWaitingScalePanel for the owner.
        return () -> new BlockingWaitingScalePanel(getOwner());
    }

    @Override
    public void onChanged(SettingsChangeEvent event) {
        super.onChanged(event);
        // Only the view now shown receives the event; the two hidden views are not notified here.
        if (currentTable != null) {
            currentTable.onChanged(event);
        }
    }

    @Override
    public BasePanel<FrontendContext> getConsolePanel() {
        return consoleHandler;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // When record changes to true, the page switches to the card named "enabled". Any other
        // event, including record going false, goes to the superclass.
        if (evt.getPropertyName().equals("record") && (Boolean)evt.getNewValue()) {
            setCurrentCard("enabled");
        }
        else {
            super.propertyChange(evt);
        }
    }

    @Override
    public boolean isCalculationEnabled() {
        // Creates the dialog on first use and shows it; if the dialog reports it is not
        // initialized, the table for its grouping is loaded as well. The method always returns
        // true.
        ensureUsageModel();
        optionsDialog.setVisible(true);
        if (!optionsDialog.isInitialized()) {
            showTable(optionsDialog.getGroupBy());
        }
        return true;
    }

    private void ensureUsageModel() {
        if (optionsDialog == null) {
            optionsDialog = new UsageOptionsDialog(getOwner());
        }
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // The record notice replaces the table only when the session isn't recording and the
        // record action hasn't started.
        if (!getOwner().getSession().isRecording() && !getMonitorSession().getLockingGraphPanel().isStarted()) {
            setCurrentCard(recordNoticeKey);
        }
    }

    public MonitorsSection getMonitorSession() {
        // Reads super.getParentGroup because this class overrides getParentGroup to call this
        // method; calling the override would recurse without end.
        return (MonitorsSection) super.getParentGroup();
    }

    @Override
    protected void fillMenu(MenuBuilder menuTemplate) {
        super.fillMenu(menuTemplate);
        // The record action goes into both the menu and the toolbar at low priority.
        menuTemplate.addAction(getMonitorSession().getLockingGraphPanel(), MenuBuilder.PRIORITY_LOW);
        menuTemplate.addSpacer(MenuBuilder.PRIORITY_LOW);
    }

    @Override
    protected void fillToolBar(ToolBarBuilder toolBarBuilder) {
        super.fillToolBar(toolBarBuilder);
        toolBarBuilder.addPlainButton(getMonitorSession().getLockingGraphPanel(), ToolBarBuilder.PRIORITY_LOW);
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();
        // All three views read from the same data source and differ only in their grouping.
        monitorsTable = new UsageView(this, getDataSource(), MonitorGroupBy.MONITORS);
        threadsTable = new UsageView(this, getDataSource(), MonitorGroupBy.THREADS);
        classesTable = new UsageView(this, getDataSource(), MonitorGroupBy.MONITOR_CLASSES);
        // When isJfr is true, the first card takes the addresses label instead of the monitors
        // label.
        monitorsPanel = new SelectionPanel<>(this, monitorsTable,
                getMonitorSession().isJfr() ? MonitorMessages.getMessage("monitor.usage.statistics.addresses.label") : MonitorMessages.getMessage("monitor.usage.statistics.monitors.label"));
        threadsPanel = new SelectionPanel<>(this, threadsTable, MonitorMessages.getMessage("monitor.usage.statistics.threads.label"));
        classesPanel = new SelectionPanel<>(this, classesTable, MonitorMessages.getMessage("monitor.usage.statistics.classes.label"));
        // Starts on the monitors view so that currentTable has a target before any grouping is
        // chosen.
        currentTable = monitorsTable;
        consoleHandler = new ConsoleHandler(getMonitorSession());
        RecordMonitorsAction recordAction = getMonitorSession().getLockingGraphPanel();
        recordButton = new LabeledButtonPanel<>(this, recordAction,
                FrontendMessages.getMessage("press.button.prefix"), MonitorMessages.getMessage("press.record.monitors.suffix"));
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        addCard(monitorsPanel, monitorUsageByMonitorKey);
        addCard(threadsPanel, monitorUsageByThreadKey);
        addCard(classesPanel, monitorUsageByClassKey);
        // addCard takes a JComponent, so the record button panel is cast to one for the notice
        // card.
        addCard((JComponent) recordButton, recordNoticeKey);
        applyBorder();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // This registration is what feeds propertyChange with the record action's events.
        getMonitorSession().getLockingGraphPanel().addPropertyChangeListener(this);
    }

    /**
     * Synchronized on the page, so two callers cannot interleave their view switches. Any grouping
     * other than MONITORS or THREADS, including null, selects the classes view.
     */
    private synchronized void showTable(MonitorGroupBy groupBy) {
        if (groupBy == MonitorGroupBy.MONITORS) {
            monitorsTable.reloadTable();
            monitorsTable.updateTableLayout();
            showCard(monitorUsageByMonitorKey);
            currentTable = monitorsTable;
        } else if (groupBy == MonitorGroupBy.THREADS) {
            threadsTable.reloadTable();
            threadsTable.updateTableLayout();
            showCard(monitorUsageByThreadKey);
            currentTable = threadsTable;
        } else {
            classesTable.reloadTable();
            classesTable.updateTableLayout();
            showCard(monitorUsageByClassKey);
            currentTable = classesTable;
        }
        // The callback picks its target from the dialog's grouping when the result arrives, not
        // from groupBy: MONITORS fills the monitors view, MONITOR_CLASSES fills the classes view,
        // and anything else fills the threads view. optionsDialog must already exist, and both
        // callers ensure this through ensureUsageModel.
        getOwner().getConnection().execute(CommandType.MONITOR_USAGE_STATS, new MonitorUsageRequest(groupBy),
                MonitorUsageResult.class, result -> {
            if ( optionsDialog.getGroupBy() == MonitorGroupBy.MONITORS)
                monitorsTable.setObjects(result.getEntries());
            else if (optionsDialog.getGroupBy() == MonitorGroupBy.MONITOR_CLASSES)
                classesTable.setObjects(result.getEntries());
            else
                threadsTable.setObjects(result.getEntries());
        });
    }

    private void refreshData() {
        // Flushes the owner's connection, then passes an empty task to runAndWait, so the method
        // returns only after runAndWait has handled that task.
        FrontendContext owner = getOwner();
        owner.getConnection().flush();
        SwingLafUtils.runAndWait(() -> {
        });
    }
    @Override
    public boolean isVisibleFor(SnapshotReader.RecordedState recordedState) {
        // True only when the recorded state reports no monitors.
        return !recordedState.hasMonitors();
    }


    /**
     * Console and export adapter. As an inner class it reads the page's currentTable on each call,
     * so its output follows whichever grouping was shown last.
     */
    private class ConsoleHandler extends BasePanel<FrontendContext> {
        private static final String typeKey = "type";

        public ConsoleHandler(FilterSectionPanel<FrontendContext> session) {
            super(session);
            init();
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        protected void addCliOptions(List<CliOption> options) {
            currentTable.addCliOptions(options);
            // The view's own options come first, then the type option, which names the three
            // accepted groupings.
            options.add(new CliOption(typeKey, "monitors|threads|classes", MonitorMessages.getMessage("monitor.type.help.console")));
        }


        @Override
        protected boolean writeHtml(PrintWriter out, File exportPath) {
            return currentTable.writeHtml(out, exportPath);
        }

        @Override
        public boolean applyProperties(Properties properties, ExportFormat exportFormat) {
            String typeProperty = properties.getProperty(typeKey, null);
            MonitorGroupBy groupBy;
            // Matching ignores case, and a missing type means monitors. For example, type=Threads
            // gives THREADS, while type=locks prints an error and returns false before the view is
            // touched.
            if (typeProperty == null  || typeProperty.equalsIgnoreCase("monitors")) {
                groupBy = MonitorGroupBy.MONITORS;
            }
            else {
                if (typeProperty.equalsIgnoreCase("threads")) {
                    groupBy = MonitorGroupBy.THREADS;
                } else {
                    if (typeProperty.equalsIgnoreCase("classes")) {
                        groupBy = MonitorGroupBy.MONITOR_CLASSES;
                    } else {
                        CommandLine.printError(MonitorMessages.getMessage("statistics.type.0.invalid.console", typeProperty));
                        return false;
                    }
                }
            }
            // The dialog's grouping is set before showTable because the request callback picks its
            // target view from the dialog, not from the argument.
            ensureUsageModel();
            optionsDialog.setGroupBy(groupBy);
            showTable(groupBy);
            // Runs refreshData through runUnchecked, then applies the properties to the view that
            // showTable just made current.
            SwingUtils.runUnchecked(MonitorUsagePage.this::refreshData);
            return currentTable.applyProperties(properties, exportFormat);
        }

        @Override
        public File getExportFile(ExportTarget target) {
            return currentTable.getExportFile(target);
        }

    }


    @Override
    public FilterSectionPanel getParentGroup() {
        // Returns the monitor section as the parent group; getMonitorSession explains why that
        // method reads the superclass value.
        return getMonitorSession();
    }

}
