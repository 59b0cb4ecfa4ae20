/*
 * Shows monitor usage statistics as three card-layout tables, grouped by monitor, by thread and by
 * monitor class, plus a card that prompts the user to record. isCalculationEnabled creates the
 * shared options model if needed and then calls selectTable for the chosen group. selectTable
 * clears and shows that group's table, makes it current and sends a MONITOR_USAGE_STATS request;
 * the response fills a table later. The record action appears in the toolbar and the status bar,
 * and its property changes reach propertyChange. The inner console command picks a group from its
 * "type" parameter, selects the table the same way, waits for the command executor and then lets
 * the current table execute or export.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.builders.StatusBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.cli.CliParser;
import com.zendeno.cli.CliOption;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.events.CallTreeEvent;
import com.zendeno.core.source.events.UsageStatsResult;
import com.zendeno.core.source.requests.MonitorUsageGroup;
import com.zendeno.core.source.requests.UsageStatsRequest;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.dialogs.models.FrameModel;
import com.zendeno.frontend.result.stacktrace.ExportTarget;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.stacktrace.ViewDataProvider;
import com.zendeno.frontend.result.stacktrace.ViewModels;
import com.zendeno.frontend.statistics.ActionStatisticsPanel;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.sections.EventsTab;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitors.actions.MonitorRecordAction;
import com.zendeno.frontend.sections.shared.table.LabeledTablePanel;
import com.zendeno.model.ProfilingSettings;
import com.zendeno.model.data.DataModel;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * Shows monitor usage statistics grouped by monitor, by thread or by class.
 */
public class MonitorUsageView extends ActionStatisticsPanel<FrontendFrame> implements ExportableView.Provider<FrontendFrame>, ViewListener
{
    /**
     * The type's data key, which the console command also returns as its command name.
     */
    public static final String viewName= TopLevelViewType.MONITOR_USAGE_STATISTICS.getDataKey();

    /**
     * Used both as the card name of the record prompt in layoutComponents and as the state passed
     * to showState in onShow, so the two uses depend on this one value.
     */
    private static final String recordNoticeKey= "recordNotice";

    /**
     * Card names: layoutComponents registers each table panel under one of these, and selectTable
     * shows the card by the same string.
     */
    private static final String monitorTitle= "monitor usage by monitor";
    private static final String threadTitle= "monitor usage by thread";
    private static final String classTitle= "monitor usage by class";

    /**
     * Created lazily by ensureStatsModel and null until then; selectTable and its response handler
     * read it, and both callers of selectTable run ensureStatsModel first.
     */
    private UsageOptionsPanel statsModel;
    private UsageStatisticsView monitorsTable, threadsTable, classesTable;
    private LabeledTablePanel monitorsPanel, threadsPanel, classesPanel;
    /**
     * The visible table, set to monitorsTable in createComponents and replaced by selectTable;
     * config, console help, export and command execution all go to it.
     */
    private UsageStatisticsView currentTable;
    private MonitorUsageConsoleCommand consoleCommand;
    private CalculatePanel<FrontendFrame> recordPrompt;

    /**
     * Static because it runs inside the super constructor call, before the instance exists; it
     * casts the factory's product to ViewAvailability and sets its monitors flag.
     */
    private static ViewDataProvider<FrontendFrame> createCalculatePanel(EventsTab frontend)
    {
        ViewAvailability availability = (ViewAvailability)frontend.getDataProviderFactory().create();
        availability.setMonitorsFlag(true);
        return availability;
    }

    public MonitorUsageView(EventsTab frontend, boolean initiallyVisible)
    {
        super(frontend, createCalculatePanel(frontend));
        initialize(TopLevelViewType.MONITOR_USAGE_STATISTICS.getTitle(), initiallyVisible);
    }

    @Override
    public ViewModels.ModelSource<FrameModel> createModelSource()
    {
        // Each call of the returned source builds a new FrameModel around the current frontend.
        return () -> new FrameModel((FrontendFrame)getFrontend());
    }

    @Override
    public void applyConfig(ProfilingSettings config)
    {
        super.applyConfig(config);
        // currentTable stays null until createComponents runs, so a config applied earlier reaches
        // only the superclass.
        if (currentTable != null)
            currentTable.applyConfig(config);
    }

    @Override
    public ExportableView<FrontendFrame> getConsoleCommand()
    {
        return consoleCommand;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Only a "record" change whose new value is true switches to the "enabled" state; every
        // other event, including record turning false, goes to the superclass.
        if (event.getPropertyName().equals("record") && ((Boolean)event.getNewValue()))
            showState("enabled");
        else
            super.propertyChange(event);
    }

    @Override
    public boolean isCalculationEnabled()
    {
        // The model must exist and be marked active before its selected group is read.
        ensureStatsModel();
        statsModel.setActive(true);
        // While the model reports it is updating, no table is reselected and no request is sent;
        // either way the method returns true.
        if (!statsModel.isUpdating())
            selectTable(statsModel.getSelectedGroup());
        return true;
    }

    @Override
    public void onShow()
    {
        super.onShow();
        // For a live session that is not recording, the record prompt card is shown; for a
        // snapshot nothing is done beyond the superclass.
        if (!((FrontendFrame)getFrontend()).getSessionInfo().isSnapshot())
            if (!getFrontendContext().getMonitorRecordAction().isRecording())
                showState(recordNoticeKey);
    }

    public EventsTab getFrontendContext()
    {
        // Casts the container to EventsTab; getContainer below returns this same object.
        return (EventsTab)super.getContainer();
    }

/*- Protected methods ---------------------------------------------------------------------------*/
    @Override
    protected void buildPrimaryToolbar(MenuBuilder builder)
    {
        super.buildPrimaryToolbar(builder);
        // The same record action instance is added here and to the status bar in buildStatusBar.
        builder.addAction(getFrontendContext().getMonitorRecordAction(), MenuBuilder.DEFAULT_GROUP);
        builder.addSeparator(MenuBuilder.DEFAULT_GROUP);
    }

    @Override
    protected void buildStatusBar(StatusBarBuilder builder)
    {
        super.buildStatusBar(builder);
        builder.addAction(getFrontendContext().getMonitorRecordAction(), StatusBarBuilder.DEFAULT_GROUP);
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        // The three tables share one view settings object and differ only in the group they show.
        monitorsTable= new UsageStatisticsView(this, getViewSettings(), MonitorUsageGroup.MONITORS);
        threadsTable= new UsageStatisticsView(this, getViewSettings(), MonitorUsageGroup.THREADS);
        classesTable= new UsageStatisticsView(this, getViewSettings(), MonitorUsageGroup.MONITOR_CLASSES);
        // In address mode the monitors panel gets the addresses label instead of the monitors
        // label; its table is the same.
        monitorsPanel= new LabeledTablePanel<>
                (this, monitorsTable, getFrontendContext().isAddressMode() ? MonitorMessages.getMessage("monitor.usage.statistics.addresses.label") :
                MonitorMessages.getMessage("monitor.usage.statistics.monitors.label"));
        threadsPanel= new LabeledTablePanel<>
                (this, threadsTable, MonitorMessages.getMessage("monitor.usage.statistics.threads.label"));
        classesPanel= new LabeledTablePanel<>
                (this, classesTable, MonitorMessages.getMessage("monitor.usage.statistics.classes.label"));
        // Monitors is the first current table, so help, export and config go to it until
        // selectTable picks another.
        currentTable= monitorsTable;
        // The console command exists only from here on; getConsoleCommand returns null before
        // createComponents.
        consoleCommand= new MonitorUsageConsoleCommand(getFrontendContext());
        MonitorRecordAction recordAction= getFrontendContext().getMonitorRecordAction();
        // The prompt is bound to the record action, and its message is formatted with "*" as its
        // one argument.
        recordPrompt= new CalculatePanel<>(this, recordAction, MonitorMessages.getMessage("press.record.monitors.label", new Object[]{"*"}));
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        // Four cards are added before finishLayout, each under the key later given to showCard or
        // showState.
        addCard(monitorsPanel, monitorTitle);
        addCard(threadsPanel, threadTitle);
        addCard(classesPanel, classTitle);
        addCard((JComponent)recordPrompt, recordNoticeKey);
        finishLayout();
    }

    @Override
    protected void registerListeners()
    {
        super.registerListeners();
        // Registers this view with the record action so propertyChange receives its "record"
        // changes.
        getFrontendContext().getMonitorRecordAction().addPropertyChangeListener(this);
    }

/*- Private methods -----------------------------------------------------------------------------*/
    /**
     * Navigate to the respective tab.
     */
    private synchronized void selectTable(MonitorUsageGroup type)
    {
        // The chosen table is cleared, refreshed and shown before the request goes out, so it
        // stays empty until the response arrives. Any group other than MONITORS or THREADS ends in
        // the classes branch. The method is synchronized on this view, so the GUI path and the
        // console path cannot interleave here.
        if (type == MonitorUsageGroup.MONITORS)
        {
            monitorsTable.clearData();
            monitorsTable.updateView();
            showCard(monitorTitle);
            currentTable= monitorsTable;
        }
        else if (type == MonitorUsageGroup.THREADS)
        {
            threadsTable.clearData();
            threadsTable.updateView();
            showCard(threadTitle);
            currentTable= threadsTable;
        }
        else
        {
            classesTable.clearData();
            classesTable.updateView();
            showCard(classTitle);
            currentTable= classesTable;
        }

        ((FrontendFrame)getFrontend()).getCommandExecutor().execute(CommandType.MONITOR_USAGE_STATS, new UsageStatsRequest(type), UsageStatsResult.class,
                                     response -> {
                                                    // The target table comes from statsModel's selection
                                                    // when the response arrives, not from the requested
                                                    // type: a THREADS request answered after the
                                                    // selection became MONITORS fills monitorsTable.
                                                    // Groups other than MONITORS and MONITOR_CLASSES
                                                    // fill threadsTable.
                                                    if (statsModel.getSelectedGroup() == MonitorUsageGroup.MONITORS)
                                                        monitorsTable.setData(response.getEntries());
                                                    else if (statsModel.getSelectedGroup() == MonitorUsageGroup.MONITOR_CLASSES)
                                                        classesTable.setData(response.getEntries());
                                                    else
                                                        threadsTable.setData(response.getEntries());
                                                });
    }

    private void ensureStatsModel()
    {
        // Builds the options model once; later calls reuse the same instance.
        if (statsModel == null)
        {
            statsModel= new UsageOptionsPanel((FrontendFrame)getFrontend());
        }
    }

    private void reloadData()
    {
        ((FrontendFrame)getFrontend()).getCommandExecutor().waitForCompletion();
        // After the command executor reports completion, an empty task is handed to
        // EdtRunner.runOnEdt; executeCommand runs this method through EdtRunner.runAndWait.
        EdtRunner.runOnEdt(() -> {});
    }

    @Override
    public boolean attachModel(CallTreeEvent.Scope filter)
    {
        // Returns true only when the scope is not global.
        return !filter.isGlobal();
    }

    @Override
    protected boolean isUndockable()
    {
        // Undocking additionally requires the record action to be recording.
        return super.isUndockable() && (getFrontendContext().getMonitorRecordAction().isRecording());
    }

    @Override
    public ViewContext getContainer()
    {
        // Exposes the EventsTab container as a ViewContext.
        return getFrontendContext();
    }

/*--------------------------------------------------------------------------------------------*\
** Inner Class: MonitorUsageConsoleCommand                                                    **
\*--------------------------------------------------------------------------------------------*/

    private class MonitorUsageConsoleCommand extends ExportableView<FrontendFrame>
    {
        /**
         * Name of the console parameter that picks the group; addHelpOptions also lists it.
         */
        private static final String typeKey= "type";

    /*- Public methods --------------------------------------*/
        public MonitorUsageConsoleCommand(ViewContext<FrontendFrame> frontend)
        {
            super(frontend);
            // The command registers itself on construction, which happens in createComponents.
            registerCommand();
        }

        @Override
        public String getCommandName()
        {
            return viewName;
        }

        @Override
        protected void addHelpOptions(List<CliOption> list)
        {
            // The help list gets the current table's options first, then the type option with its
            // three accepted values.
            currentTable.addHelpOptions(list);
            list.add(new CliOption(typeKey, "monitors|threads|classes", MonitorMessages.getMessage("monitor.type.help.console")));
        }

        @Override
        protected boolean exportTo(PrintWriter writer, File ignoredFile)
        {
            // Writes whichever table is current, so the group last chosen by executeCommand or the
            // GUI decides the output.
            return currentTable.exportTo(writer, ignoredFile);
        }

        @Override
        public boolean executeCommand(Properties params, DataModel model)
        {
            MonitorUsageGroup type;
            // A missing type means monitors and matching ignores case: "Threads" selects THREADS,
            // while "cls" prints an error and returns false before any state changes.
            String typeString= params.getProperty(typeKey, null);
            if (typeString == null || typeString.equalsIgnoreCase("monitors"))
            {
                type= MonitorUsageGroup.MONITORS;
            }
            else if (typeString.equalsIgnoreCase("threads"))
            {
                type= MonitorUsageGroup.THREADS;
            }
            else if (typeString.equalsIgnoreCase("classes"))
            {
                type= MonitorUsageGroup.MONITOR_CLASSES;
            }
            else
            {
                CliParser.printError(MonitorMessages.getMessage("statistics.type.0.invalid.console", new Object[]{typeString}));
                return false;
            }
            // The selection is stored before selectTable so that its response handler routes the
            // entries to the table chosen here.
            ensureStatsModel();
            statsModel.setSelectedGroup(type);
            selectTable(type);
            // Blocks until reloadData has finished on the EDT, so the wait on the command executor
            // happens before the table runs the command.
            EdtRunner.runAndWait(MonitorUsageView.this::reloadData);
            // currentTable is now the table that selectTable just chose.
            return currentTable.executeCommand(params, model);
        }

        @Override
        public File exportFile(ExportTarget target)
        {
            // The export file is chosen by the current table, the same one exportTo writes.
            return currentTable.exportFile(target);
        }
    }
}
