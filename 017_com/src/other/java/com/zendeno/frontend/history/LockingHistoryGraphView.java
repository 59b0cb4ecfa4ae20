/*
 * Page for the locking history graph. It requests monitor history and feeds MonitorHistoryReply
 * data to a LockHistoryGraph. Around the graph it places a north label panel, a south panel
 * holding an overview graph, and a record-notice card shown while recording is off or no history
 * exists. propertyChange handles record setting changes and onProfileEvent handles profile
 * changes. createComponents must run before layoutComponents, which adds the panels and notice it
 * creates.
 */
package com.zendeno.frontend.history;

import com.zendeno.core.comm.message.ResponseMessage;
import com.zendeno.core.comm.payload.BaseResponse;
import com.zendeno.core.comm.payload.MonitorHistoryReply;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ProfilingSettings;
import com.zendeno.frontend.Recordable;
import com.zendeno.frontend.monitor.MonitorSession;
import com.zendeno.frontend.monitor.views.recording.RecordingSetting;
import com.zendeno.frontend.profile.ProfileEvent;
import com.zendeno.frontend.profile.settings.MonitorProfileSetting;
import com.zendeno.frontend.toolbar.filter.FilterState;
import com.zendeno.frontend.toolbar.filter.LockingGraphToolbar;
import com.zendeno.frontend.view.common.notice.RecordNotice;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;

public class LockingHistoryGraphView extends MonitorGraphPage<LockHistoryGraph> {

    /**
     * Key of the record notice card.
     */
    private static final String recordNoticeKey = "recordNotice";

    /**
     * ID for this view
     */
    private final static String historyGraphViewId = "zendeno.views.monitors.graphHistory";

    /**
     * The top panel.
     */
    private HistoryNorthPanel northPanel;

    /**
     * The bottom panel.
     */
    private HistorySouthPanel southPanel;

    /**
     * Button that controls whether data should be recorded.
     */
    private RecordNotice<Recordable> recordButton;

    /**
     * Returned by getFilterState; it stays null if canCreateToolbar was false in createComponents.
     */
    private LockingGraphToolbar toolbar2;

    public LockingHistoryGraphView(MonitorSession session) {
        super(session);
    }

    @Override
    public void resetView() {
        super.resetView();
        // The south panel's overview graph is reset and cleared in addition to the parent's reset.
        OverviewGraph graph = southPanel.getOverviewGraph();
        graph.reset();
        graph.clear();
    }

    @Override
    public void updateData() {
        super.updateData();
        // The notice card is shown when recording is inactive or there is no monitor history. The
        // panels refresh in either case.
        if(!getSession().getProfilingSettings().isMonitorRecordingActive() || !getSession().getProfilingSettings().hasMonitorHistory())
            showCard(recordNoticeKey);
        southPanel.refreshPanel();
        northPanel.updateLabels();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Turning record on clears the graph's old events and shows the enabled card. Every other
        // change, including record turning off, goes to the parent. A null new value for record
        // would fail on unboxing.
        if (evt.getPropertyName().equals("record") && (Boolean) evt.getNewValue()) {
            getGraph().clearEvents();
            showCard("enabled");
        } else
            super.propertyChange(evt);
    }

    @Override
    public void onData(ResponseMessage response) {
        super.onData(response);
        // The payload is cast to MonitorHistoryReply. Once a non-empty reply arrives while the
        // notice card is up, the enabled card is shown on the event thread.
        if (((MonitorHistoryReply)response.getPayload()).getEntries().size() > 0 &&
            getCurrentNotice().equals(recordNoticeKey)) {
            FrontendApplication.runOnEventThread(new Runnable() {
                public void run() {
                    showCard("enabled");
                }
            });
        }

    }

    public HistoryNorthPanel getNorthPanel() {
        return northPanel;
    }

    @Override
    protected String getPageTitle() {
        return "Locking History Graph";
    }

    @Override
    protected String getId() {
        return "monitorHistory";
    }

    @Override
    protected Class<? extends BaseResponse> getEventType() {
        return MonitorHistoryReply.class;
    }

    @Override
    protected void configure(ProfilingSettings settings) {
        settings.requestMonitorHistory();
    }

    @Override
    public String getViewId() {
        return historyGraphViewId;
    }

    @Override
    public FilterState getFilterState() {
        return toolbar2;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The notice and both panels receive this page, so the history session and its settings
        // must be available by this point.
        RecordingSetting s = getHistorySession().getSettings();

        recordButton = new RecordNotice<Recordable>(this, s, "Press", "to record monitor events");

        northPanel = new HistoryNorthPanel(this);
        southPanel = new HistorySouthPanel(this);
        if(canCreateToolbar())
            toolbar2 = new LockingGraphToolbar(getSession());
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        getHistorySession().getSettings().addPropertyChangeListener(this);
        getGraph().attachTo(getPanel());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // The panels take the NORTH and SOUTH slots of the page panel. The notice is added as a
        // card under recordNoticeKey so that showCard can switch to it.
        JPanel panel = getPanel();
        panel.add(northPanel, BorderLayout.NORTH);
        panel.add(southPanel, BorderLayout.SOUTH);
        addCard(recordButton, recordNoticeKey);
    }

    @Override
    public MonitorSession getHistorySession() {
        return (MonitorSession) super.getHistorySession();
    }

    @Override
    protected void bindPrimary(com.A.A.B.K.E tm) {
        // The parent's bindings come first and this page's follow; MonitorHistoryView binds in the
        // reverse order.
        super.bindPrimary(tm);
        tm.M(getHistorySession().getSettings(), com.A.A.B.K.E.D);
        tm.H(com.A.A.B.K.E.D);
        LockHistoryGraph graph = getGraph();
        tm.M(graph.getPrimaryAction(), com.A.A.B.K.E.I);
        tm.M(graph.getSecondaryAction(), com.A.A.B.K.E.I);
        tm.H(com.A.A.B.K.E.I);
    }

    @Override
    protected void bindSecondary(com.A.A.B.K.A tm) {
        super.bindSecondary(tm);
        tm.M(getHistorySession().getSettings(), com.A.A.B.K.A.F);
        tm.L(com.A.A.B.K.A.F);
        LockHistoryGraph graph = getGraph();
        // Only the primary action is bound in this variant, at one past the int value of M.
        tm.M(graph.getPrimaryAction(), com.A.A.B.K.A.M.intValue() + 1);
    }

    @Override
    protected LockHistoryGraph createGraph() {
        return new LockHistoryGraph(this);
    }

    public void repaintGraph(){
        southPanel.repaintOverview();
    }

    @Override
    public void onProfileEvent(ProfileEvent event) {
        super.onProfileEvent(event);
        // The parent handles every event first. Only events for this profile's monitor setting
        // then refresh the south panel, the monitor data and the labels.
        if (event.getSettingId().equals(getProfilerSettings().getId())) {
            southPanel.onProfileEvent(event);
            getHistorySession().refreshMonitorData();
            northPanel.updateLabels();
        }
    }

    public MonitorProfileSetting getProfilerSettings() {
        return getSession().getProfile().getMonitorSetting();
    }

    public void reloadGraph() {
        // The canvas refresh is queued on the event thread, so callers on any thread may use this
        // method.
        FrontendApplication.runOnEventThread(new Runnable() {
            public void run() {
                ((OverviewGraph)southPanel.getOverviewGraph()).getCanvas().refresh();
            }
        });
    }

    public OverviewGraph getGraph2() {
        return southPanel.getOverviewGraph();
    }
}
