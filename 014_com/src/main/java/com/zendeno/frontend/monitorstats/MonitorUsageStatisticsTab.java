/*
 * Tab that shows monitor usage statistics grouped by monitor, by thread or by monitor class. Each
 * grouping has its own MonitorUsageView in a titled card, and a fourth card holds a record button
 * for live sessions without monitor recording. Choosing a grouping, either in the options dialog
 * or through the export "type" property, calls switchStatisticsType. That method resets the
 * matching view, activates its card, makes it currentView and sends a MonitorTypeWriter request,
 * keeping the returned id in pendingRequestId. profilingDataAvailable drops replies with any other
 * id and routes matching entries to the view for the dialog's current selection, while the inner
 * StatisticsCommand exports whatever currentView holds.
 */
package com.zendeno.frontend.monitorstats;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.core.data.events.ProfilingEvent;
import com.zendeno.core.data.events.ProfilingListener;
import com.zendeno.core.recording.MonitorType;
import com.zendeno.core.recording.MonitorTypeWriter;
import com.zendeno.core.data.snapshot.MonitorUsageData;
import com.zendeno.core.data.snapshot.RecordedData;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ExportTarget;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.common.views.tabs.ProfilingTab;
import com.zendeno.frontend.common.views.tabs.RecordButton;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.frontend.settings.notices.SessionNoticePanel;
import com.zendeno.frontend.views2.MonitorsView;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.views2.ViewAvailability;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.views2.base.table.TitledTablePanel;
import com.zendeno.frontend.views2.locking.recording.MonitorRecordingAction;
import com.zendeno.settings.FilterEvent;
import com.zendeno.export.ExportFormat;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * Entry view for the monitor usage statistics.
 */
public class MonitorUsageStatisticsTab extends ProfilingTab<SessionFrame> implements ProfilingListener, ExportableView.ExportViewProvider<SessionFrame>, ProfilingDataListener {

    /**
     * Same key returned by getDescription here and in MonitorUsageView, so the tab, its views and
     * its export command all report one identifier.
     */
    public final static String           PAGE_ID                  =ViewType.MONITOR_USAGE_STATISTICS.getKey();
    private static final String          RECORD_NOTICE            ="recordNotice";
    /**
     * Card keys; addCard in layoutComponents and setActiveCard in switchStatisticsType must use
     * these same strings.
     */
    private static final String          MONITORS_KEY             ="monitor usage"+" by monitor";
    private static final String          THREADS_KEY              ="monitor usage"+" by thread";
    private static final String          CLASSES_KEY              ="monitor usage"+" by class";
    private              StatisticsOptionsDialog optionsDialog;
    private              MonitorUsageView       monitorsView;
    private              MonitorUsageView       threadsView;
    private              MonitorUsageView       classesView;
    private              TitledTablePanel       monitorsPanel;
    private              TitledTablePanel       threadsPanel;
    private              TitledTablePanel       classesPanel;
    /**
     * Id returned by the last sendRequest; profilingDataAvailable ignores events carrying any
     * other id, and reset puts it back to -1.
     */
    private              int                    pendingRequestId         =-1;
    /**
     * View of the active card, starting as monitorsView; filter changes and all export calls are
     * forwarded to it.
     */
    private              MonitorUsageView       currentView;
    private              StatisticsCommand      statisticsCommand;
    private              RecordButton<SessionFrame>          recordButton;
    private              SessionNoticePanel     noticePanel;

    /**
     * Static because it runs inside the super(...) argument list, before the instance exists; the
     * column provider's result must be a ViewAvailability or the cast fails.
     */
    private static ViewColumn<SessionFrame> createViewColumn(MonitorsView session) {
        ViewAvailability availability = (ViewAvailability)session.getColumnProvider().create();
        availability.setMonitorContention(true);
        return availability;
    }

    public MonitorUsageStatisticsTab(MonitorsView sessionPanel) {
        super(sessionPanel, createViewColumn(sessionPanel));
        setTitle("Monitor Usage Statistics");
    }

    @Override
    public NoticeComponent getNoticeComponent() {
        // Created lazily and only while connected, so this returns null until a connected call has
        // happened.
        if (noticePanel==null && isConnected()) {
            noticePanel=new SessionNoticePanel((SessionFrame)getFrame());
        }
        return noticePanel;
    }

    @Override
    public void filterChanged(FilterEvent e) {
        super.filterChanged(e);
        if (currentView!=null) {
            currentView.filterChanged(e);
        }
    }

    @Override
    public ExportableView<SessionFrame> getExportView() {
        return statisticsCommand;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A "record" change whose new value is true switches to the "enabled" card; every other
        // event, including record turning false, goes to the superclass. The new value of "record"
        // is unboxed, so it must be a non-null Boolean.
        if (evt.getPropertyName().equals("record") && (Boolean)evt.getNewValue()) {
            showCard("enabled");
        }
        else {
            super.propertyChange(evt);
        }
    }

    @Override
    public boolean showOptions() {
        // The dialog is created once and reused, so it remembers the last selected grouping
        // between calls.
        ensureOptionsDialog();
        optionsDialog.showDialog(true);
        // A cancelled dialog leaves the grouping as it was and sends no request; the method
        // returns true either way.
        if (!optionsDialog.isCancelled()) {
            switchStatisticsType(optionsDialog.getSelectedType());
        }
        return true;
    }

    private void ensureOptionsDialog() {
        if (optionsDialog==null) {
            optionsDialog=new StatisticsOptionsDialog((SessionFrame)getFrame());
        }
    }

    /**
     * Synchronized together with switchStatisticsType, so a reply cannot be handled halfway
     * through a switch of view and request id.
     */
    @Override
    public synchronized void profilingDataAvailable(ProfilingEvent event) {
        // Replies to older requests, for example from a grouping the user has already left, are
        // dropped here.
        if (event.getRequestId()!=pendingRequestId) {
            return;
        }
        MonitorUsageData data=(MonitorUsageData)event.getData();
        // Routing follows the dialog's selection when the reply arrives. switchStatisticsType is
        // reached from showOptions and configureExport, and both create the dialog first.
        if (optionsDialog.getSelectedType()==MonitorType.MONITORS) {
            monitorsView.setData(data.getEntries());
        }
        else if (optionsDialog.getSelectedType()==MonitorType.MONITOR_CLASSES) {
            classesView.setData(data.getEntries());
        }
        else {
            threadsView.setData(data.getEntries());
        }
    }

    @Override
    public void reset() {
        super.resetData();
        // Forgetting the pending id makes a late reply to a request sent before the reset get
        // discarded.
        pendingRequestId =-1;
    }

    @Override
    public void onShow() {
        super.onShow();
        // The record notice is shown only for a live connection, not a snapshot, whose monitor
        // recording is off.
        if (!((SessionFrame)getFrame()).getConnection().isSnapshot() && !getFrontendSession().getMonitorsPanel().isRecording()) {
            showCard(RECORD_NOTICE);
        }
    }

    public MonitorsView getFrontendSession() {
        return (MonitorsView)super.getSession();
    }

    @Override
    protected void addMenus(MenuBuilder menuBuilder) {
        super.addMenus(menuBuilder);
        menuBuilder.addItem(getFrontendSession().getMonitorsPanel(), MenuBuilder.DEFAULT_GROUP);
        menuBuilder.addSeparator(MenuBuilder.DEFAULT_GROUP);
    }

    @Override
    protected void addButtons(ToolBarBuilder buttonList) {
        super.addButtons(buttonList);
        buttonList.addButton(getFrontendSession().getMonitorsPanel(), ToolBarBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        monitorsView=new MonitorUsageView(this, getDataTypeManager(), MonitorType.MONITORS);
        threadsView=new MonitorUsageView(this, getDataTypeManager(), MonitorType.THREADS);
        classesView=new MonitorUsageView(this, getDataTypeManager(), MonitorType.MONITOR_CLASSES);
        monitorsPanel=new TitledTablePanel<>(this, monitorsView, "Monitor"+" Usage Statistics Grouped by Monitors");
        threadsPanel=new TitledTablePanel<>(this, threadsView, "Monitor"+" Usage Statistics Grouped by Threads");
        classesPanel=new TitledTablePanel<>(this, classesView, "Monitor"+" Usage Statistics Grouped by Classes of Monitors");
        // The monitors view is the default, matching the monitors card that layoutComponents adds
        // first and then selects.
        currentView=monitorsView;
        statisticsCommand=new StatisticsCommand(getFrontendSession());
        MonitorRecordingAction panel = getFrontendSession().getMonitorsPanel();
        recordButton=new RecordButton<SessionFrame>(this, panel, "Press", "to record monitor events");
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        addCard(monitorsPanel, MONITORS_KEY);
        addCard(threadsPanel, THREADS_KEY);
        addCard(classesPanel, CLASSES_KEY);
        // The record button is its own card, so it replaces the table rather than appearing next
        // to it.
        addCard((JComponent)recordButton, RECORD_NOTICE);
        selectFirstCard();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        ((SessionFrame)getFrame()).getConnection().addProfilingListener(MonitorUsageData.class, this);
        // Listens to the recording action so the "record" property change in propertyChange can
        // leave the record notice card.
        getFrontendSession().getMonitorsPanel().addPropertyChangeListener(this);
    }

    /**
     * Example: THREADS resets threadsView, activates the THREADS_KEY card, makes threadsView
     * current and sends a request; its reply fills threadsView if the dialog still selects
     * THREADS. MONITOR_CLASSES and any other value take the last branch.
     */
    private synchronized void switchStatisticsType(MonitorType statisticsType) {
        if (statisticsType==MonitorType.MONITORS) {
            monitorsView.resetView();
            monitorsView.onLayoutChanged();
            setActiveCard(MONITORS_KEY);
            currentView=monitorsView;
        }
        else if (statisticsType==MonitorType.THREADS) {
            threadsView.resetView();
            threadsView.onLayoutChanged();
            setActiveCard(THREADS_KEY);
            currentView=threadsView;
        }
        else {
            classesView.resetView();
            classesView.onLayoutChanged();
            setActiveCard(CLASSES_KEY);
            currentView=classesView;
        }
        MonitorTypeWriter monitorTypeWriter = new MonitorTypeWriter(statisticsType);
        // The request is sent only after the view switch, and the id is stored while the lock is
        // held, so no reply is accepted before currentView matches.
        pendingRequestId=((SessionFrame)getFrame()).getConnection().sendRequest(monitorTypeWriter);
    }

    private void resetTelemetry() {
        ((SessionFrame)getFrame()).getConnection().triggerUpdate();
        SwingLafUtils.runOnEdt(()->{});
    }

    @Override
    public boolean isUnavailable(RecordedData.RecordedState state) {
        // Unavailable whenever the recorded state holds no monitor data.
        return !state.isMonitorData();
    }

    @Override
    public SectionPanel getSession() {
        return getFrontendSession();
    }

    /**
     * Export command for the tab; each format, body and output call is handed to whichever view is
     * current at that moment.
     */
    private class StatisticsCommand extends ExportableView<SessionFrame> {

        private static final String TYPE_PARAM = "type";

        public StatisticsCommand(SectionPanel<SessionFrame> session) {
            super(session);
            init();
        }

        @Override
        public String getDescription() {
            return MonitorUsageStatisticsTab.PAGE_ID;
        }

        @Override
        protected void addFormatOption(List<CliOption> cliOptions) {
            currentView.addFormatOption(cliOptions);
            // Adds the "type" option after the current view's own format options.
            cliOptions.add(new CliOption(TYPE_PARAM, "monitors|threads|classes", "Selects the entity for which the monitor statistics should be calculated. The default" +
                    " value is \"monitors\"."));
        }

        @Override
        protected boolean writeBody(PrintWriter pw, File baseDir) {
            return currentView.writeBody(pw, baseDir);
        }

        @Override
        public boolean configureExport(final Properties properties, ExportFormat exportFormat) {
            // Example: missing or "Monitors" in any case selects MONITORS, "THREADS" selects
            // THREADS and "classes" selects MONITOR_CLASSES; anything else, such as "locks",
            // prints an error, returns false and changes nothing.
            String s = properties.getProperty(TYPE_PARAM, null);
            final MonitorType newStatisticsType;
            if (s == null || s.equalsIgnoreCase("monitors")) {
                newStatisticsType = MonitorType.MONITORS;
            }
            else if (s.equalsIgnoreCase("threads")) {
                newStatisticsType = MonitorType.THREADS;
            }
            else if (s.equalsIgnoreCase("classes")) {
                newStatisticsType = MonitorType.MONITOR_CLASSES;
            }
            else {
                System.err.println("Could not find statistics type with name \"" + s + "\".");
                return false;
            }

            // The dialog selection is updated before switching so profilingDataAvailable routes
            // the reply to the view that was just activated.
            ensureOptionsDialog();
            optionsDialog.setSelectedType(newStatisticsType);
            switchStatisticsType(newStatisticsType);
            // resetTelemetry is queued on the event queue rather than run here.
            SwingLafUtils.runOnEventQueue(MonitorUsageStatisticsTab.this::resetTelemetry);

            // currentView is now the newly chosen grouping, so the export settings apply to that
            // view.
            return currentView.configureExport(properties, exportFormat);
        }

        @Override
        public File writeExport(ExportTarget target) {
            return currentView.writeExport(target);
        }
    }
}
