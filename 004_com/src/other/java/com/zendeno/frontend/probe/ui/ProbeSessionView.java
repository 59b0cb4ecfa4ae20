/*
 * Card-based view for a single probe in a session. It chooses which card to show: the probe's own
 * panel, the empty card, the record hint, or one of the disabled, attach-mode, Java 6 or
 * unsupported-VM cards. It keeps the probe's recording state as the last known state entry and
 * sends state changes to the profiling session. State arrives through applyEntries and through
 * reconnect events, and both are applied on the Swing thread; a state this view sends itself sets
 * suppressNextUpdate, so the next incoming batch is skipped. While the probe's card shows, the
 * menu and action-bar providers delegate to the active tab of the probe panel.
 */
package com.zendeno.frontend.probe.ui;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menus.ActionBarProvider;
import com.welneria.framework.gui.menus.DelegatingActionBarProvider;
import com.welneria.framework.gui.menus.DelegatingMenuProvider;
import com.welneria.framework.gui.menus.MenuContent;
import com.welneria.framework.gui.menus.MenuProvider;
import com.welneria.framework.gui.menus.ToolBarContent;
import com.zendeno.backend.ProbeType;
import com.zendeno.core.config.AgentCapabilities;
import com.zendeno.core.comm.data.DataRequest;
import com.zendeno.core.comm.data.FocusableComponent;
import com.zendeno.core.comm.data.ProbeStatesResponse;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.comm.event.ProfilingDataEvent;
import com.zendeno.core.comm.event.ProfilingDataListener;
import com.zendeno.core.comm.request.BooleanArrayRequest;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.util.ProgressMonitor;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DockableView;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.SectionViewFilterPanel;
import com.zendeno.frontend.display.base.cards.CardPanel;
import com.zendeno.frontend.display.base.cards.ProbeContext;
import com.zendeno.frontend.threadselector.SelectionFilter;
import com.zendeno.frontend.views.AnalysisPage;
import com.zendeno.frontend.views.ProbeManager;
import com.zendeno.frontend.calltree2.PayloadListener;
import com.zendeno.frontend.calltree2.ViewSettings;
import com.zendeno.frontend.view.action.RecordProbeAction;

import java.util.List;
import java.util.Map;

import javax.swing.Action;

public class ProbeSessionView extends ProbeContext<MainWindow>
                              implements ProfilingDataListener, PayloadListener, AnalysisPage {

    /**
     * Card names registered in layoutComponents; the probe's own panel is registered under its
     * group key instead.
     */
    private static final String CARD_DISABLED = "disabledCard";
    private static final String CARD_NOT_IN_ATTACH = "notInAttachMode";
    private static final String CARD_NEEDS_JVMTI11 = "needsJvmti11";
    private static final String CARD_UNSUPPORTED_VM = "unsupportedVm";

    private ProbeDescriptor probe;
    private ProbeContainerPanel view;
    /**
     * lastEntry is the last known recording state and drives the record action and card choice;
     * pendingEntry is a copy taken on reattach and replayed once after a reconnect.
     */
    private ProbeStatesResponse.Entry lastEntry;
    private ProbeStatesResponse.Entry pendingEntry;
    private ProgressMonitor profilingData;
    private DelegatingMenuProvider primaryInfo;
    private DelegatingMenuProvider secondaryInfo;
    private DelegatingActionBarProvider tertiaryInfo;
    private DisabledProbeCard disabledCard;
    private ViewSettings profilingState;
    /**
     * Set after this view sends a state; makes applyEntries skip exactly one following batch.
     */
    private boolean suppressNextUpdate;

    public ProbeSessionView(ProbeManager tool, ProbeDescriptor probe) {
        super(tool);
        this.probe = probe;
        setTitle(probe.getDisplayName());
        // Registers for FocusableComponent data; unregisterListeners removes the listener again.
        getOwner().getProfilingSession().addDataListener(FocusableComponent.class, this);
    }

    public ProbeManager getSession() {
        return (ProbeManager)super.getContainer();
    }

    public ViewSettings getProfilingState() {
        return profilingState;
    }

    public RecordProbeAction getProbeView() {
        return getSession().getRecordAction(probe);
    }

    public ProbeDescriptor getProbe() {
        return probe;
    }

    public ProbeContainerPanel getView() {
        return view;
    }

    @Override
    public void profilingDataAvailable(ProfilingDataEvent e) {
        ProfilingData event = e.getResponse();
        // The handling is posted to the Swing event thread, where the state fields are read and
        // written.
        if (event instanceof FocusableComponent)
            SwingUtils.runLater(() -> handleStatusChange((FocusableComponent)event));
    }

    private void handleStatusChange(FocusableComponent changeEvent) {
        // Only a reconnect with a saved entry matters. If the saved entry was recording, a fresh
        // recording state built from the current configuration is sent again. The saved entry is
        // used only once either way.
        if (!changeEvent.isReconnect() || pendingEntry == null)
            return;

        if (pendingEntry.isRecording()) {
            publishEntry(new ProbeStatesResponse.Entry(true, probe.hasEnabledConf(), probe.getEnabledFlags(),
                    getOwner().getClock().now()));
        }
        pendingEntry = null;
    }

    /**
     * Timestamps are set at once on the calling thread, but the entry is applied later on the
     * Swing thread. The recording start of the previous entry carries into the new one: a probe
     * recording since time 100 keeps start 100 across updates. If the batch has no entry for the
     * group, lastEntry becomes null.
     */
    public void applyEntries(ProbeStatesResponse entries) {
        Map<?, ProbeStatesResponse.Entry> map = entries.getEntries();
        for (ProbeStatesResponse.Entry e: map.values())
            e.setTimestamp(getOwner().getClock().now());

        SwingUtils.runLater(() -> {
            if (suppressNextUpdate) {
                suppressNextUpdate = false;
                return;
            }
            // An unbound probe, for example after onDetach reset it, ignores state updates.
            if (probe.isBound()) {
                ProbeStatesResponse.Entry e = map.get(probe.getGroup());
                if (lastEntry != null) {
                    if (e != null)
                        e.setRecordingStart(lastEntry.getRecordingStart());
                }
                lastEntry = e;
                refreshState();
            }
        });
    }

    @Override
    protected CardPanel createCard() {
        // The hint card embeds the session's record action for this probe.
        return new RecordDataCard(this, getProbeView());
    }

    public void applySettings(ProgressMonitor data) {
        if (view != null)
            view.applySettings(data);
    }

    /**
     * Kept even while no panel exists, so getProfilingData can return it later.
     */
    public void applyInitialSettings(ProgressMonitor data) {
        this.profilingData = data;
        if (view != null)
            view.applyInitialSettings(data);
    }

    public ProgressMonitor getProfilingData() {
        return profilingData;
    }

    @Override
    protected boolean isKnownCard(String viewName) {
        // Adds the four extra card names to those the base class recognizes.
        return super.isKnownCard(viewName) || viewName.equals(CARD_DISABLED) || viewName.equals(CARD_NOT_IN_ATTACH) || viewName.equals(CARD_NEEDS_JVMTI11) || viewName.equals(CARD_UNSUPPORTED_VM);
    }

    @Override
    public void attach() {
        super.attach();
        // Starts on the empty card; when the session is not attached, the stored data, the last
        // state and the panel are all dropped.
        showCard("emptyCard");
        if (!getOwner().getProfilingSession().isAttached()) {
            profilingData = null;
            lastEntry = null;
            releaseView();
        }
    }

    @Override
    protected void fillToolBar(ToolBarContent toolBar) {
        super.fillToolBar(toolBar);
        toolBar.addSeparator(ToolBarContent.MAIN);
        toolBar.addAction(getProbeView(), ToolBarContent.MAIN);
        toolBar.addSeparator(ToolBarContent.MAIN);
    }

    @Override
    public void onActivate() {
        super.onActivate();
        profilingState.setActive(true);
        // The enable button on the disabled card works only for sessions that are not offline;
        // when a panel exists, the card is chosen again and the panel is told the session is
        // active.
        disabledCard.getButton().setEnabled(!getOwner().getProfilingSession().isOffline());
        if (view != null) {
            refreshProbe(probe);
            view.sessionActivated();
        }
    }

    @Override
    protected boolean isOfflineView() {
        return getOwner().getProfilingSession().isOffline();
    }

    @Override
    public void reattach() {
        // Saves the last state before reattaching, so handleStatusChange can resume recording
        // after the reconnect.
        pendingEntry = lastEntry;
        super.reattach();
    }

    @Override
    public void setDefaultCursor() {
        super.setDefaultCursor();
        refreshState();
        // The enable button stays off from here until onActivate turns it on again.
        disabledCard.getButton().setEnabled(false);
        if (view != null) {
            view.sessionStopped();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unbinding the probe makes later applyEntries batches no-ops; any pending reconnect state
        // is forgotten as well.
        if (probe != null)
            probe.reset();
        profilingState.setActive(false);
        pendingEntry = null;
        if (view != null) {
            view.sessionDetached();
        }
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
        profilingState.removeListeners();
        getOwner().getProfilingSession().removeDataListener(this);
        releaseView();
    }

    private void releaseView() {
        // The menu delegates are cleared before the panel is disposed, so no provider keeps
        // pointing at the disposed panel's tabs.
        clearInfoCards();
        clearContent();
        if (view != null) {
            view.dispose();
            view = null;
        }
        profilingState.reset();
        profilingState.setActive(false);
    }

    @Override
    protected void clearContent() {
        super.clearContent();
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        if (view != null) {
            view.refreshContent();
        }
    }

    @Override
    protected void setupListeners() {
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Providers start with no delegate; refreshInfoCards points them at the active tab's
        // menus.
        primaryInfo = new DelegatingMenuProvider(getLeftMenu(), null);
        secondaryInfo = new DelegatingMenuProvider(getRightMenu(), null);
        tertiaryInfo = new DelegatingActionBarProvider(getActionBar(), null);

        // profilingState must exist before onActivate, activate, onDetach, unregisterListeners and
        // releaseView, which all use it without a null check.
        profilingState = new ViewSettings(getOwner(), ThreadStatus2.RUNNING, false);
        profilingState.addListener(this);
        profilingState.setActive(false);
    }

    @Override
    public void activate() {
        super.activate();
        profilingState.setActive(true);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        // Kept in a field so its button can be switched on and off later.
        disabledCard = new DisabledProbeCard(this);
        addCard(disabledCard, CARD_DISABLED);
        addCard(new AttachModeUnavailableCard(this), CARD_NOT_IN_ATTACH);
        addCard(new Java6RequiredCard(this), CARD_NEEDS_JVMTI11);
        addCard(new JvmUnsupportedCard(this), CARD_UNSUPPORTED_VM);

        applyDefaultBorder();
    }

    @Override
    protected void fillContextMenu(MenuContent menu) {
        super.fillContextMenu(menu);
        menu.addAction(getProbeView(), MenuContent.MAIN);
        menu.addSeparator(MenuContent.MAIN);
    }

    /**
     * Called from ProbeDescriptor.initialize. The panel becomes a card named by the probe's group,
     * which is how updateCard, restartIfCurrent and the menu getters recognise it.
     */
    public void attachView(ProbeDescriptor probe) {
        view = probe.getView();
        addCard(view, probe.getGroup());
    }

    @Override
    protected void showCard(String card) {
        super.showCard(card);
    }

    public void refreshProbe(ProbeDescriptor probe) {
        updateCard(probe, false, true);
    }

    /**
     * Checks run in this order: unsupported VM, attach mode by availability, attach mode without
     * attach capability, JVMTI 1.1 missing, then the probe's own card. The third and fourth checks
     * apply only when the probe supports the session's version index. With a base ProbeDescriptor
     * (availability YES, no index supported), only the last branch is reached.
     */
    public void updateCard(ProbeDescriptor probe, boolean focus, boolean activate) {
        if (probe.isSelectable()) {
            boolean probeOk = probe.isIndexSupported(getOwner().getProfilingSession().getVersionIndex());
            ProbeType.Availability availability = probe.getSupportLevel(getSessionSettings());
            if (availability == ProbeType.Availability.NO_GENERAL) {
                showCard(CARD_UNSUPPORTED_VM);
            } else if (availability == ProbeType.Availability.NO_ATTACH) {
                showCard(CARD_NOT_IN_ATTACH);
            } else if (getOwner().getProfilingSession().isAttachMode() && !getOwner().getProfilingSession().isAttachCapable() && probeOk) {
                showCard(CARD_NOT_IN_ATTACH);
            } else if (!getSessionSettings().hasJvmti11() && probeOk) {
                showCard(CARD_NEEDS_JVMTI11);
            } else {
                String key = probe.getGroup();
                // Example: with focus false, no state received yet and an online session, the
                // empty card shows; offline sessions and focused calls go straight to the probe's
                // card.
                if (!focus && lastEntry == null && !getOwner().getProfilingSession().isOffline()) {
                    showCard("emptyCard");
                } else {
                    showCard(key);
                    ProbeContainerPanel view = probe.getView();
                    if (view != null) {
                        if (activate)
                            view.refreshContent();
                    } else {
                        // The probe's key card is shown first and then replaced by the disabled
                        // card when no panel exists.
                        showCard(CARD_DISABLED);
                    }
                }
            }
        } else {
            showCard(CARD_DISABLED);
        }
    }

    public AgentCapabilities getSessionSettings() {
        return getOwner().getProfilingSession().getCapabilities();
    }

    @Override
    protected void initActions() {
    }

    public void refreshState() {
        boolean attached = getOwner().getProfilingSession().isAttached();
        RecordProbeAction probeAction = getProbeView();
        if (attached && probe.isSelectable()) {
            if (lastEntry != null) {
                // The record action reports data only while the empty card is current and the last
                // entry has data. While recording, the empty card is replaced by the probe's card
                // through refreshProbe, because lastEntry is now set.
                boolean active = getCurrentCard().equals("emptyCard");
                boolean recording = lastEntry.isRecording();
                probeAction.setRecordingState(recording, lastEntry.hasData() && active);
                if (recording && active && probe.getView() != null)
                    refreshProbe(probe);
            } else {
                probeAction.setRecordingState(false, false);
            }
        } else {
            probeAction.setRecordingState(false, false);
        }
        if (view != null)
            view.updateEntry(lastEntry, attached && probe.isSelectable());

        // Enabling is posted to the Swing thread and needs an attached, online session with a
        // selectable probe.
        SwingUtils.runLater(() -> probeAction.setEnabled(attached && probe.isSelectable()
                && !getOwner().getProfilingSession().isOffline()));
    }

    public ProbeStatesResponse.Entry getLastEntry() {
        return lastEntry;
    }

    public void setProbeFlag(boolean rec) {
        // Needs the panel to exist; the panel's tracking mode decides the recording flag of the
        // state that is sent.
        probe.setConfEnabled(rec);
        sendEntry(probe.getView().hasTrackingMode());
    }

    public void setProbeValue(boolean flag, int value) {
        // Only ProbeNode descriptors accept a value; other descriptors ignore the call and send
        // nothing.
        if (probe instanceof ProbeNode) {
            ((ProbeNode)probe).setValue(flag, value);
            sendEntry(probe.getView().hasTrackingMode());
        }
    }

    public void setActive(boolean active) {
        // Turning tracking on also chooses the card with focus, so the probe's card is shown even
        // if no state had been received.
        probe.getView().setTrackingActive(active);
        sendEntry(active);
        if (active)
            updateCard(probe, true, true);
    }

    private void sendEntry(boolean active) {
        publishEntry(new ProbeStatesResponse.Entry(active, probe.hasEnabledConf(), probe.getEnabledFlags(),
                getOwner().getClock().now()));
    }

    /**
     * Stamps the entry, makes it the last entry, and sends the group's recording flag, enabled
     * flag and per-item flags as one request. It then sets suppressNextUpdate so applyEntries
     * skips its next batch.
     */
    private void publishEntry(ProbeStatesResponse.Entry e) {
        e.setTimestamp(getOwner().getClock().now());
        lastEntry = e;

        BooleanArrayRequest msg;
        msg = new BooleanArrayRequest(probe.getGroup(), e.isRecording(), e.isConfEnabled(), e.getFlags());
        getOwner().getProfilingSession().sendRequest(msg);
        suppressNextUpdate = true;
    }

    public void restartIfCurrent() {
        // Refreshes only while the probe's own card is current.
        if (getCurrentCard().equals(probe.getGroup()))
            probe.getView().refreshActiveTab();
    }

    @Override
    public MenuProvider getLeftMenuPanel() {
        // While the probe's card shows, menus come from the active tab through the delegating
        // providers; otherwise the base class supplies them.
        if (getCurrentCard().equals(probe.getGroup()))
            return primaryInfo;
        else
            return super.getLeftMenuPanel();
    }

    @Override
    public MenuProvider getRightMenuPanel() {
        if (getCurrentCard().equals(probe.getGroup()))
            return secondaryInfo;
        else
            return super.getRightMenuPanel();
    }

    @Override
    public ActionBarProvider getActionBarPanel() {
        if (getCurrentCard().equals(probe.getGroup()))
            return tertiaryInfo;
        else
            return super.getActionBarPanel();
    }

    public void refreshInfoCards() {
        // Does nothing while hidden and clears the delegates when there is no probe or panel.
        // Otherwise it points the menus, export action and toolbar action at the active tab and
        // marks the tab active in the view tracker. The tab's view must be both a DockableView and
        // a ProbeTab, or the casts throw ClassCastException.
        if (!isShowing())
            return;

        if (probe == null) {
            clearInfoCards();
            return;
        }

        ProbeContainerPanel view = probe.getView();
        if (view == null) {
            clearInfoCards();
            return;
        }

        Object active = view.getActiveTab().getView();

        primaryInfo.setDelegate(((DockableView)active).getLeftMenu());
        secondaryInfo.setDelegate(((DockableView)active).getRightMenu());
        tertiaryInfo.setDelegate(((DockableView)active).getActionBar());
        applyMenus();
        ExportView exportable = ((ProbeTab)active).getDetailSource();
        // No export action is offered when the tab has no detail source.
        applyAction((Action)(exportable != null ? exportable.getExportAction() : null));
        applyToolbarAction(((DockableView)active).getToolbarAction());

        getOwner().getViewTracker().setActiveView((DockableView)active);
    }

    private void clearInfoCards() {
        primaryInfo.setDelegate(null);
        secondaryInfo.setDelegate(null);
        tertiaryInfo.setDelegate(null);
    }

    public void addParameters(List<ParameterEntry> params) {
        // Reports the probe's display name under the key probe.
        params.add(new ParameterEntry(FrontendMessages.getMessage("probe.parameter.label"), "probe", probe.getDisplayName()));
    }

    @Override
    public void filterChanged(SelectionFilter filter) {
        if (view != null)
            view.refreshActiveTab();
    }

    @Override
    public void onRefresh() {
        // Both this and onClose assume the panel exists.
        view.refreshActiveTab();
        view.refreshTabs();
    }

    @Override
    public void onClose() {
        view.refreshActiveTab();
        view.refreshTabs();
    }

    @Override
    public boolean accepts(DataRequest.FilterRule entry) {
        // An enabled rule accepts this probe unless it holds an entry for the probe's group marked
        // hidden; a rule without such an entry shows it.
        return entry.isEnabled() && isVisibleFor(entry);
    }

    private boolean isVisibleFor(DataRequest.FilterRule entry) {
        DataRequest.Entry item = entry.getEntry(getProbe().getGroup());
        return item != null ? (!item.isHidden()) : true;
    }

    @Override
    public SectionViewFilterPanel getContainer() {
        // Returns the session's probe manager, the same object getSession gives.
        return getSession();
    }
}
