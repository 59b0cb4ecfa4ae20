/*
 * Swing panel for one probe inside a probes section. It switches between the probe's own view
 * card, a disabled card, a not-available message card and the empty card, and keeps the probe's
 * recording state in step with the agent. Recording changes go out through publishRecord as
 * SET_RECORD_PROBE_DATA commands. ProbeConfigData events and ProbeSnapshot updates come back
 * through profilingDataAvailable and updateRecords and are applied on the Swing thread, after
 * which refreshCard updates the record action and the view. While the probe card is current, the
 * combined toolbars merge the panel's own models with those of the probe view.
 */
package com.zendeno.frontend.probes2;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.ButtonSource;
import com.welneria.framework.gui.menutoolbar.CombinedButtonSource;
import com.welneria.framework.gui.menutoolbar.CombinedMenuItemSource;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.MenuItemSource;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.agent.runtime.jfr.JfrAvailability;
import com.zendeno.core.base.AgentCapabilities;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.base.request.ProbeDataRequest;
import com.zendeno.core.snapshot.ProbeConfigData;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.base.snapshot.RecordedData;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.LabelPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.view.display.actions.ExportAction;
import com.zendeno.frontend.statistics.ui.AbstractStatisticsView;
import com.zendeno.frontend.statistics.ui.ToolbarPanel;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.sections.ProbesSection;
import com.zendeno.frontend.views.base.threads.ThreadSelectionListener;
import com.zendeno.frontend.calltree2.ThreadSelectionManager;
import com.zendeno.frontend.views.probes.nodes.RecordAction;
import com.zendeno.settings.ProbeSupport;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

public class ProbePanel extends AbstractStatisticsView<FrontendContext> implements DataListener, ThreadSelectionListener, CallTracerListener {
    /**
     * The code below uses these card names as literal strings, so a rename must change both.
     */
    private static final String CARD_DISABLED = "disabledCard";
    private static final String CARD_NOT_AVAILABLE = "notAvailable";

    private GcTabContainer view;
    /**
     * Latest recording state for this probe, set by publishRecord and updateRecords. It is null
     * until one is known and again after resetCursor.
     */
    private ProbeSnapshot.ProbeRecording activeRecord;
    /**
     * Copy of activeRecord taken in onViewShown. The next enabled ProbeConfigData republishes it
     * if it was recording and then clears it.
     */
    private ProbeSnapshot.ProbeRecording pendingRecord;
    private GcSnapshot snapshot;
    private CombinedMenuItemSource primaryToolbar;
    private CombinedMenuItemSource secondaryToolbar;
    private CombinedButtonSource tertiaryToolbar;
    private ProbeCardPanel disabledPanel;
    private ProbeModel probeModel;
    private ThreadSelectionManager statusPanel;
    private LabelPanel<FrontendContext> notAvailablePanel;
    /**
     * Result of the last SET_RECORD_PROBE_DATA command, against which updateRecords checks each
     * snapshot. It is volatile because updateRecords reads it before switching to the Swing
     * thread.
     */
    private volatile AgentConnection.ExecutionResult recordFuture;

    public ProbePanel(ProbesSection section, ProbeModel probeModel) {
        super(section);
        this.probeModel = probeModel;
        // The panel stays a session listener for ProbeConfigData until detachView removes it.
        init(probeModel.getName());
        ((FrontendContext) getOwner()).getSession().addListener(ProbeConfigData.class, this);
    }

    public ProbesSection getProbesSection() {
        return (ProbesSection) super.getParentGroup();
    }

    public ThreadSelectionManager getStatusPanel() {
        return statusPanel;
    }

    /**
     * Asks the probes section for the record action tied to this model. The toolbar, the menu, the
     * calculator panel and refreshCard each call this.
     */
    public RecordAction getRecordView() {
        return getProbesSection().addSection(this.probeModel);
    }

    public ProbeModel getProbeModel() {
        return probeModel;
    }

    public GcTabContainer getView() {
        return view;
    }

    @Override
    public void profilingDataAvailable(DataEvent event) {
        ProfilingData data = event.getData();
        // Only ProbeConfigData is handled, and always later on the Swing thread.
        if (data instanceof ProbeConfigData) {
            SwingUtils.runLater(() -> onProbeStatus((ProbeConfigData) data));
        }
    }

    /**
     * A disabled config returns at once and leaves pendingRecord in place. An enabled one
     * republishes a recording built from the model's current flags when the remembered record was
     * recording, and clears pendingRecord either way.
     */
    private void onProbeStatus(ProbeConfigData probeConfig) {
        if (!probeConfig.isEnabled()) {
            return;
        }
        if (this.pendingRecord != null) {
            if (this.pendingRecord.isRecording()) {
                ProbeSnapshot.ProbeRecording record;
                record = new ProbeSnapshot.ProbeRecording(true, this.probeModel.isRecording(), this.probeModel.getColumnFlags(),
                        ((FrontendContext) getOwner()).getTimeSource().now());
                publishRecord(record);
            }

            this.pendingRecord = null;
        }
    }

    /**
     * Snapshots whose acceptsEvent rejects the last command result are dropped. Every recording is
     * stamped with the current time on the calling thread, before the Swing-side update.
     */
    public void updateRecords(ProbeSnapshot records) {
        if (!records.acceptsEvent(this.recordFuture)) {
            return;
        }
        Map map = records.getProbeRecordings();
        for (ProbeSnapshot.ProbeRecording recording : (Collection<ProbeSnapshot.ProbeRecording>) map.values()) {
            recording.setTime(((FrontendContext) getOwner()).getTimeSource().now());
        }
        SwingUtils.runLater(() -> {
            // Skipped once release has cleared the model's metadata.
            if (ProbePanel.this.probeModel.hasProbeDef()) {
                ProbeSnapshot.ProbeRecording current = (ProbeSnapshot.ProbeRecording) map.get(ProbePanel.this.probeModel.getProbeName());
                // Carries the previous record's manual time into the new one. If the snapshot has
                // no entry for this probe name, activeRecord becomes null.
                if (ProbePanel.this.activeRecord != null && current != null) {
                    current.setManualTime(ProbePanel.this.activeRecord.getManualTime());
                }

                ProbePanel.this.activeRecord = current;
                ProbePanel.this.refreshCard();
            }
        });
    }

    @Override
    protected ToolbarPanel createCalculatorPanel() {
        return new ProbeToolbarPanel(this, getRecordView());
    }

    public void applySnapshot(GcSnapshot snapshot) {
        if (this.view != null) {
            this.view.applySnapshot(snapshot);
        }
    }

    public void setSnapshot(GcSnapshot snapshot) {
        this.snapshot = snapshot;
        if (this.view != null) {
            this.view.setSnapshot(snapshot);
        }
    }

    public GcSnapshot getSnapshotValue() {
        return this.snapshot;
    }

    @Override
    protected boolean isEmptyCard(String name) {
        // The disabled and not-available cards count as empty alongside the base class's empty
        // cards.
        return super.isEmptyCard(name) || name.equals("disabledCard") || name.equals("notAvailable");
    }

    @Override
    public void clearContent() {
        super.clearContent();
        showCard("emptyCard");
    }

    @Override
    protected void configureToolbar(ToolBarBuilder builder) {
        super.configureToolbar(builder);
        builder.appendSpacer(ToolBarBuilder.PRIORITY_LOW);
        builder.addPlainButton(getRecordView(), ToolBarBuilder.PRIORITY_LOW);
        builder.appendSpacer(ToolBarBuilder.PRIORITY_LOW);
    }

    @Override
    public void onActivate() {
        super.onActivate();
        this.statusPanel.setPanelsEnabled(true);
        // The enable button on the disabled card stays off in read-only sessions.
        this.disabledPanel.getEnableButton().setEnabled(!((FrontendContext) getOwner()).getSession().isReadOnly());
        if (this.view != null) {
            // refreshView is true here, so the probe view is refreshed whenever its card is
            // chosen.
            loadProbe(this.probeModel);
            this.view.onShow();
        }
    }

    @Override
    protected boolean isRecalcPending() {
        return ((FrontendContext) getOwner()).getSession().isReadOnly();
    }

    @Override
    public void onViewShown() {
        // Remembered so that onProbeStatus can re-send the recording once the agent reports the
        // probe enabled.
        this.pendingRecord = this.activeRecord;
        super.onViewShown();
    }

    @Override
    public void resetCursor() {
        super.resetCursor();
        // refreshCard still sees the old activeRecord, which is cleared below together with the
        // snapshot.
        refreshCard();
        this.disabledPanel.getEnableButton().setEnabled(false);
        if (this.view != null) {
            this.view.clearData();
        }

        this.snapshot = null;
        this.activeRecord = null;
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        if (this.probeModel != null) {
            // After release, pending updateRecords callbacks skip their Swing-side work.
            this.probeModel.release();
        }

        this.statusPanel.setPanelsEnabled(false);
        this.pendingRecord = null;
        if (this.view != null) {
            this.view.onHide();
        }
    }

    @Override
    public void detachView() {
        super.detachView();
        statusPanel.unregister();
        ((FrontendContext) getOwner()).getSession().removeListener(this);
        // Toolbars are cleared, cards removed and the view detached. statusPanel is reset and
        // disabled.
        releaseResources();
    }

    private void releaseResources() {
        clearToolbars();
        removeCards();
        if (this.view != null) {
            this.view.detach();
            this.view = null;
        }

        this.statusPanel.reset();
        this.statusPanel.setPanelsEnabled(false);
    }

    @Override
    protected void removeCards() {
        super.removeCards();
    }

    @Override
    public void refresh() {
        super.refresh();
        if (this.view != null) {
            this.view.refresh();
        }
    }

    @Override
    protected void showEmptyCard() {
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();
        // The second sources start null and are filled in refreshContent from the probe view's own
        // toolbar models.
        this.primaryToolbar = new CombinedMenuItemSource(getTopPanelModel(), (MenuItemSource) null);
        this.secondaryToolbar = new CombinedMenuItemSource(getBottomPanelModel(), (MenuItemSource) null);
        this.tertiaryToolbar = new CombinedButtonSource(getLayoutModel(), (ButtonSource) null);
        // Tracks running threads, and each selection change refreshes the probe view through
        // onSelectionChanged. It stays disabled until onActivate or onViewHidden.
        this.statusPanel = new ThreadSelectionManager((FrontendContext) getOwner(), CallTreeScope.RUNNING, false);
        this.statusPanel.addListener(this);
        this.statusPanel.setPanelsEnabled(false);
        this.notAvailablePanel = new LabelPanel<>(this);
    }

    @Override
    public void onViewHidden() {
        super.onViewHidden();
        this.statusPanel.setPanelsEnabled(true);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // disabledPanel is created here and notAvailablePanel in buildComponents, so onActivate
        // and resetCursor rely on both methods having run.
        this.disabledPanel = new ProbeCardPanel(this);
        addCard(this.disabledPanel, "disabledCard");
        addCard(this.notAvailablePanel, "notAvailable");
        applyBorder();
    }

    @Override
    protected void configureButtons(MenuBuilder builder) {
        super.configureButtons(builder);
        builder.addAction(getRecordView(), MenuBuilder.PRIORITY_LOW);
        builder.addSpacer(MenuBuilder.PRIORITY_LOW);
    }

    public void setProbe(ProbeModel probe) {
        GcTabContainer newView = probe.getView();
        // A different existing view is detached before it is replaced. The new card's name is the
        // probe name, which the toolbar getters and refreshProbeData compare against.
        if (this.view != null && this.view != newView) {
            this.view.detach();
        }

        this.view = newView;
        addCard(newView, probe.getProbeName());
    }

    @Override
    protected void showCard(String name) {
        super.showCard(name);
    }

    public void loadProbe(ProbeModel probe) {
        updateProbe(probe, false, true);
    }

    /**
     * Cards are checked in this order. A disabled model gets the disabled card, and NO_GENERAL
     * gets the JVM message. The inner branch runs when attach is possible and the session is not
     * live, is filtered or the node is unsupported. Any other case shows the attach-mode message.
     */
    public void updateProbe(ProbeModel probe, boolean forceShow, boolean refreshView) {
        if (!probe.isEnabled()) {
            showCard("disabledCard");
        } else {
            boolean supported = probe.isNodeSupported(((FrontendContext) this.getOwner()).getConnection().getProtocolVersion());
            ProbeSupport.AttachStatus attachStatus = probe.getAvailability(this.getCurrentJvm());
            if (attachStatus == ProbeSupport.AttachStatus.NO_GENERAL) {
                this.showMessage(ProbeMessages.getString("probe.not.available.for.current.jvm"));
            } else if (attachStatus != ProbeSupport.AttachStatus.NO_ATTACH && (!((FrontendContext) this.getOwner()).getSession().isLive() || ((FrontendContext) this.getOwner()).getSession().isFiltered() || !supported)) {
                // The Java 6 message appears only for a supported node. builtin.GCProbe
                // additionally needs JFR status AVAILABLE and otherwise shows the mapped reason.
                if (!this.getCurrentJvm().isJava6() && supported) {
                    this.showMessage(ProbeMessages.getString("probe.requires.java.6.label"));
                } else if (probe.getProbeName().equals("builtin.GCProbe") && this.getCurrentJvm().getJfrStatus() != JfrAvailability.AVAILABLE) {
                    this.showMessage(this.getUnavailableReason(this.getCurrentJvm().getJfrStatus()));
                } else {
                    String name = probe.getProbeName();
                    // Example: with the base model (supported false) in a live session, the probe
                    // card shows only with forceShow, an active record or a read-only session, and
                    // otherwise the empty card shows. A probe without a view falls back to the
                    // disabled card.
                    if (forceShow || this.activeRecord != null || ((FrontendContext) this.getOwner()).getSession().isReadOnly()) {
                        this.showCard(name);
                        GcTabContainer probeView = probe.getView();
                        if (probeView != null) {
                            if (refreshView) {
                                probeView.refresh();
                            }
                        } else {
                            this.showCard("disabledCard");
                        }
                    } else {
                        this.showCard("emptyCard");
                    }

                }
            } else {
                this.showMessage(ProbeMessages.getString("probe.not.available.in.attach.mode.label"));
            }
        }
    }

    /**
     * Four specific JFR states map to their own messages. Every other state gets the generic
     * message.
     */
    private String getUnavailableReason(JfrAvailability status) {
        switch (status) {
            case UNAVAILABLE_IBM:
                return ProbeMessages.getString("jfr.unavailable.ibm");
            case UNAVAILABLE_JDK_JFR_MODULE_MISSING:
                return ProbeMessages.getString("jfr.unavailable.module.missing");
            case UNAVAILABLE_OLD_SNAPSHOT:
                return ProbeMessages.getString("jfr.unavailable.old.version");
            case UNAVAILABLE_JAVA_BELOW_17:
                return ProbeMessages.getString("jfr.unavailable.java17");
            default:
                return ProbeMessages.getString("jfr.unavailable.other");
        }
    }

    private void showMessage(String message) {
        this.notAvailablePanel.setText(message);
        this.showCard("notAvailable");
    }

    public AgentCapabilities getCurrentJvm() {
        return ((FrontendContext) this.getOwner()).getSession().getCapabilities();
    }

    @Override
    protected void releaseView() {
    }

    /**
     * Without a connection or an enabled model, or with no active record, the record action gets
     * both flags false. Otherwise the first flag follows isRecording, and the data flag is set
     * only when data exists while the empty card shows. A recording probe that is still on the
     * empty card is loaded into its own card.
     */
    public void refreshCard() {
        boolean connected = ((FrontendContext) getOwner()).getSession().isConnected();

        boolean enabled;
        RecordAction toolbar = getRecordView();
        if (connected && this.probeModel.isEnabled()) {
            if (this.activeRecord != null) {
                boolean onEmptyCard = this.getCurrentCardName().equals("emptyCard");
                enabled = this.activeRecord.isRecording();
                boolean dataAvailable = this.activeRecord.hasData() && onEmptyCard;
                toolbar.setEnabledState(enabled, dataAvailable);
                if (enabled && onEmptyCard && this.probeModel.getView() != null) {
                    loadProbe(this.probeModel);
                }
            } else {
                toolbar.setEnabledState(false, false);
            }
        } else {
            toolbar.setEnabledState(false, false);
        }

        if (this.view != null) {
            this.view.applyRecording(this.activeRecord, connected && this.probeModel.isEnabled());
        }
        // Enabling the action is deferred to the Swing thread and is always off in read-only
        // sessions.
        SwingUtils.runLater(() -> {
            toolbar.setEnabled(connected && ProbePanel.this.probeModel.isEnabled() && !((FrontendContext) getOwner()).getSession().isReadOnly());
        });
    }

    public ProbeSnapshot.ProbeRecording getRecord() {
        return this.activeRecord;
    }

    public void setProbeOption(boolean value) {
        this.probeModel.setRecording(value);
        // Changes the model's event-recording flag, then republishes it together with the view's
        // current active state.
        this.saveRecord(this.probeModel.getView().getState());
    }

    public void setConfigValue(boolean value, int index) {
        // Only configurable models accept per-index config values, and for any other model the
        // call does nothing.
        if (this.probeModel instanceof ConfigurableProbeModel) {
            ((ConfigurableProbeModel) this.probeModel).setConfigValue(value, index);
            this.saveRecord(this.probeModel.getView().getState());
        }
    }

    public void setActive(boolean active) {
        // Activating also forces the probe card via updateProbe with forceShow true, while
        // deactivating only republishes.
        this.probeModel.getView().setActive(active);
        this.saveRecord(active);
        if (active) {
            this.updateProbe(this.probeModel, true, true);
        }

    }

    private void saveRecord(boolean recording) {
        publishRecord(new ProbeSnapshot.ProbeRecording(recording, this.probeModel.isRecording(), this.probeModel.getColumnFlags(),
                ((FrontendContext) getOwner()).getTimeSource().now()));
    }

    /**
     * The record becomes activeRecord at once, before the agent answers. The command result is
     * kept so that updateRecords can drop snapshots that do not accept it.
     */
    private void publishRecord(ProbeSnapshot.ProbeRecording recording) {
        recording.setTime(((FrontendContext) getOwner()).getTimeSource().now());
        this.activeRecord = recording;
        ProbeDataRequest request = new ProbeDataRequest(this.probeModel.getProbeName(), recording.isRecording(), recording.isEventRecording(),
                recording.isSpecialRecording());
        this.recordFuture = ((FrontendContext) getOwner()).getConnection().execute(CommandType.SET_RECORD_PROBE_DATA, request);
    }

    public void refreshProbeData() {
        // Refreshes only while the probe's own card is current.
        if (this.getCurrentCardName().equals(this.probeModel.getProbeName())) {
            this.probeModel.getView().refreshData();
        }

    }

    @Override
    public MenuItemSource getPrimaryToolbarSource() {
        // The merged toolbar is offered only while the probe card is current, and other cards get
        // the base sources.
        return this.getCurrentCardName().equals(this.probeModel.getProbeName()) ? this.primaryToolbar : super.getPrimaryToolbarSource();
    }

    @Override
    public MenuItemSource getSecondaryToolbarSource() {
        return this.getCurrentCardName().equals(this.probeModel.getProbeName()) ? this.secondaryToolbar : super.getSecondaryToolbarSource();
    }

    @Override
    public ButtonSource getTertiaryToolbarSource() {
        return this.getCurrentCardName().equals(this.probeModel.getProbeName()) ? this.tertiaryToolbar : super.getTertiaryToolbarSource();
    }

    /**
     * Does nothing while the panel is hidden. Otherwise it wires the probe view's top, bottom and
     * layout models in as second toolbar sources, then adopts the view's export action (null
     * without a base panel) and data source. Finally it shows the view panel in the registry. With
     * no model or view the second sources are cleared.
     */
    public void refreshContent() {
        if (!this.isShowing()) {
            return;
        }

        if (this.probeModel == null) {
            clearToolbars();
        } else {
            GcTabContainer probeView = this.probeModel.getView();
            if (probeView == null) {
                clearToolbars();
            } else {
                ViewPanel viewPanel = probeView.getOwnerView().asViewPanel();
                this.primaryToolbar.setSecondSource(viewPanel.getTopPanelModel());
                this.secondaryToolbar.setSecondSource(viewPanel.getBottomPanelModel());
                this.tertiaryToolbar.setSecondSource(viewPanel.getLayoutModel());
                this.addToolbarButtons();
                // The view panel is cast to ProfileObserver to reach its base panel.
                BasePanel basePanel = ((ProfileObserver) viewPanel).getBasePanel();
                ExportAction exportAction;
                if (basePanel != null) {
                    exportAction = basePanel.getExportAction();
                } else {
                    exportAction = null;
                }
                this.setToolbarAction((Action) exportAction);
                this.setDataSource(viewPanel.getDataSource());
                ((FrontendContext) getOwner()).getViewRegistry().showView(viewPanel);
            }
        }
    }

    private void clearToolbars() {
        this.primaryToolbar.setSecondSource(null);
        this.secondaryToolbar.setSecondSource(null);
        this.tertiaryToolbar.setSecondSource(null);
    }

    public void addParameters(List<ItemDescriptor> list) {
        list.add(new ItemDescriptor(FrontendMessages.getString("probe.parameter.label"), "probe", this.probeModel.getName()));
    }

    @Override
    public void onSelectionChanged(ThreadSelection selection) {
        if (this.view != null) {
            this.view.refreshData();
        }

    }

    @Override
    public void onTracerStarted() {
        this.view.refreshData();
        this.view.refreshTitle();
    }

    @Override
    public void onTracerStopped() {
        this.view.refreshData();
        this.view.refreshTitle();
    }

    @Override
    public boolean acceptsRecord(RecordedData.RecordedState state) {
        return state.isAvailable() && this.isRecordAllowed(state);
    }

    /**
     * Allowed when there is no state for this probe's name, or when that state reports it is not
     * recorded.
     */
    private boolean isRecordAllowed(RecordedData.RecordedState state) {
        RecordedData.ProbeRecordedState probeState = state.getProbeState(this.getProbeModel().getProbeName());
        return probeState != null ? !probeState.isRecorded() : true;
    }

    @Override
    public FilterSectionPanel getParentGroup() {
        // Returns the same object as getProbesSection, typed as the filter-section parent.
        return this.getProbesSection();
    }
}
