/*
 * Monitor usage statistics view. It holds three statistics tables, one each for grouping by
 * monitor, by thread and by monitor class, and shows one at a time as a card, or a record-notice
 * card. Calculating opens the options dialog; the chosen grouping shows that table's card and
 * sends a MonitorTypeCommand, and the returned request id is stored. onResponse accepts only a
 * MonitorCollection whose id matches the stored one and loads its items into the table for the
 * dialog's current choice. The record button's "record" property switches back to the "enabled"
 * card.
 */
package com.zendeno.frontend.monitor.stats;

import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.MonitorType;
import com.zendeno.core.comm.command.MonitorTypeCommand;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.MonitorCollection;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.HasFileChooser;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.i.a.table.LabeledPanel;
import com.zendeno.frontend.monitor.events.MonitorsRecordButton;
import com.zendeno.frontend.d.b.panels.CalculableView;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.views.ViewAvailability;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * The monitor usage statistics main view 
 */
public class StatisticsView extends CalculableView implements
        ResponseListener,HasFileChooser {
    public static final String VIEW_ID = "MonitorUsageStatistics";
    private static final String RECORD_NOTICE_KEY = "recordNotice";
    private static final String STATISTICS_KEY = "zendeno.views.monitors.statistics";

    private static final String BY_MONITOR_TITLE = "monitor usage by monitor";
    private static final String BY_THREAD_TITLE = "monitor usage by thread";
private static final String BY_CLASS_TITLE = "monitor usage by class";
    /**
     * Runs before the super constructor receives the result, marking the parent's data source as
     * needing contention data; the data source must be a ViewAvailability.
     */
    private static IconResources availabilityFor(MonitorsView view) {
        ViewAvailability avail = (ViewAvailability) view.getDataSource();
        avail.setContentionRequired(true);
        return avail;
    }
    StatisticsOptionsDialog optionsDialog;

    private MonitorUsageStatisticsView byMonitorView;

    private MonitorUsageStatisticsView byThreadView;
private MonitorUsageStatisticsView byClassView;
    private LabeledPanel byMonitorPanel;

    private LabeledPanel byThreadPanel;
private LabeledPanel byClassPanel;

    /**
     * Id of the latest statistics request; -1 means none is pending, so every response is dropped
     * until switchGrouping sets a real id.
     */
    private int selectedRequest = -1;
    MonitorUsageStatisticsView currentView;
    /**
     * Export view built in createCards and handed out by getFileChooser; it is null before
     * createCards runs.
     */
    private MonitorStatisticsReport contextMenu;;

    private TextButtonPanel recordButton;

    public StatisticsView(MonitorsView parent) {
        super(parent, availabilityFor(parent));
        setPanelName( "Monitor Usage Statistics" );
    }

    @Override
    public ExportView getFileChooser() {
        return contextMenu;
    }
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // A true "record" value shows the enabled card; a false value or any other property goes
        // to the superclass.
        if (e.getPropertyName().equals("record")
                && ((Boolean) e.getNewValue()).booleanValue()) {
            showCard("enabled");
        } else {
            super.propertyChange(e);
        }
    }
    /**
     * Always reports true. It opens the options dialog and switches grouping only if the dialog
     * was not cancelled; a cancel leaves the current card and the pending request as they are.
     */
    @Override
    public boolean isCalculable() {
        ensureOptionsDialog();
        optionsDialog.setShown(true);
        if (!optionsDialog.wasCancelled()) {
            switchGrouping(optionsDialog.getSelectedGroup());
        }
        return true;
    }
    final void ensureOptionsDialog() {
        // Created on first use and then reused, so the last choice carries over between
        // calculations.
        if (optionsDialog == null)
            optionsDialog = new StatisticsOptionsDialog((FrontendFrame) getSession());
    }


	@Override
	public synchronized void onResponse(ResponseEvent r) {
        // Stale or unrelated responses are dropped. For example, if switchGrouping stored id 7, a
        // response with id 6 is ignored and one with id 7 is loaded. A match implies
        // switchGrouping ran, and switchGrouping is reached only after the dialog exists.
        if (r.getResponseId() != selectedRequest)
            return;
        MonitorCollection response = (MonitorCollection) r.getResponse();
        // The target table follows the dialog's current choice: MONITORS and MONITOR_CLASSES are
        // checked explicitly, and every other group fills the by-thread table. Each table gets its
        // own copy of the items.
        if (optionsDialog.getSelectedGroup() == MonitorType.MONITORS)
            byMonitorView.getDataModel().setRows(new ArrayList(response.getItems()));
        else if (optionsDialog.getSelectedGroup() == MonitorType.MONITOR_CLASSES)
            byClassView.getDataModel().setRows(new ArrayList(response.getItems()));
        else
            byThreadView.getDataModel().setRows(new ArrayList(response.getItems()));
    }
    
    @Override
    public String getPanelTitle() {
        return STATISTICS_KEY;
    }
    @Override
    public void onClear() {
        super.onClear();
        // Clearing forgets the pending request, so a response to it arriving afterwards is
        // ignored.
        selectedRequest = -1;
    }
    @Override
    public void onSessionStart() {
        super.onSessionStart();
        // The record notice is shown at session start when the session's default action is off.
        if(!((FrontendFrame) getSession()).getSessionControl().getDefaultAction()) {
            showCard(RECORD_NOTICE_KEY);
        }
    }

    public MonitorsView getStatisticsModel() {
        return (MonitorsView) super.getParentContainer();
    }

    @Override
    protected void configureMenu(MenuBuilder menu) {
        super.configureMenu(menu);

        menu.addAction(getStatisticsModel().getRecordButton(), MenuBuilder.PRIORITY_HIGH);
        menu.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder buttons) {
        super.configureToolbar(buttons);
        buttons.addAction(getStatisticsModel().getRecordButton(), ButtonBarBuilder.PRIORITY_HIGH);
    }

    @Override
    protected void createCards() {
        super.createCards();

        // All three tables share the calculate action and differ only in their grouping.
        byMonitorView= new MonitorUsageStatisticsView(this, getCalculateAction(), MonitorType.MONITORS);
        byThreadView= new MonitorUsageStatisticsView(this, getCalculateAction(), MonitorType.THREADS);
byClassView = new MonitorUsageStatisticsView(this, getCalculateAction(), MonitorType.MONITOR_CLASSES);
        
        byMonitorPanel = new LabeledPanel(this, byMonitorView, "Monitor Usage Statistics Grouped by Monitors");
        byThreadPanel = new LabeledPanel(this, byThreadView, "Monitor Usage Statistics Grouped by Threads");
byClassPanel= new LabeledPanel(this, byClassView, "Monitor Usage Statistics Grouped by Classes of Monitors");
        // The by-monitor table counts as current until switchGrouping picks another.
        currentView= byMonitorView;

        contextMenu= new MonitorStatisticsReport(this, getStatisticsModel());
        MonitorsRecordButton buttonPanel = getStatisticsModel().getRecordButton();
        recordButton = new TextButtonPanel(this, buttonPanel, "Press",
                "to record monitor events");
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
        // Card names here must match the ones switchGrouping shows; the view starts on the empty
        // card until a grouping is chosen.
        addCard(byMonitorPanel, BY_MONITOR_TITLE);
        addCard(byThreadPanel, BY_THREAD_TITLE); 
        addCard(byClassPanel, BY_CLASS_TITLE);
        addCard((JComponent) recordButton, RECORD_NOTICE_KEY);
        showEmptyCard();
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        ((FrontendFrame) getSession()).getSessionControl().addMessageHandler(MonitorCollection.class, this);
        getStatisticsModel().getRecordButton().addPropertyChangeListener(this);
    }

    /**
     * Synchronized with onResponse so a response cannot be matched against a half-updated request
     * id. The chosen table is refreshed, its card shown and made current before the request goes
     * out, and the returned id replaces the previous one.
     */
    synchronized void switchGrouping(MonitorType group) {
        if (group == MonitorType.MONITORS) {
            byMonitorView.refreshSelection();
            byMonitorView.onSelected();
            showCard(BY_MONITOR_TITLE);
            currentView = byMonitorView;
        } else if (group == MonitorType.THREADS) {
            byThreadView.refreshSelection();
            byThreadView.onSelected();
            showCard(BY_THREAD_TITLE);
            currentView = byThreadView;
        } else {
            byClassView.refreshSelection();
            byClassView.onSelected();
            showCard(BY_CLASS_TITLE);
            currentView = byClassView;
        }
        MonitorTypeCommand msg = new MonitorTypeCommand(group); 
        selectedRequest = ((FrontendFrame) getSession()).getSessionControl().requestMonitorUsageStats(msg);
        
    }

    @Override
    public SectionContainer getParentContainer() {
        return getStatisticsModel();
    }
}
