/*
 * Hosts a single probe as a card panel. Fixed cards explain why the probe cannot run, and a detail
 * card registered under the probe's name shows its data. currentEntry holds the recording state.
 * User actions build a new recording, send a ProbeRecordingCommand to the controller and set
 * suppressRefresh, so the next applyEntries callback is skipped. Otherwise applyEntries replaces
 * currentEntry and refreshes the view on the Swing thread. savePending copies the entry aside, and
 * a later started session event sends it again. initViews and buildCards must run before the
 * activation and suspend callbacks, which use the run control and the disabled card panel.
 */
package com.zendeno.frontend.j.icons;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.actions.ActionGroup;
import com.welneria.framework.gui.actions.ActionSet;
import com.welneria.framework.gui.actions.DelegatingActionGroup;
import com.welneria.framework.gui.actions.DelegatingActionSet;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.settings.SessionConfig;
import com.zendeno.launch.SessionType;
import com.zendeno.core.model.DataSet;
import com.zendeno.core.protocol.JvmVersion;
import com.zendeno.core.protocol.command.ProbeRecordingCommand;
import com.zendeno.core.protocol.command.ThreadState;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SessionStateEvent;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.protocol.event.ProfilingEvent;
import com.zendeno.core.protocol.event.ProfilingListener;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.view.detail.action.ExportViewAction;
import com.zendeno.frontend.base.view.card.CardContent;
import com.zendeno.frontend.base.view.card.CardPanel;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.views2.ProbeManager;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.calltree2.CallTreeListener;
import com.zendeno.frontend.calltree2.ProbeRunControl;
import com.zendeno.frontend.view.action.ProbeRecordAction;

import java.util.List;
import java.util.Map;

import javax.swing.Action;

public class ProbePanel extends CardPanel<SessionFrame> implements ProfilingListener, CallTreeListener, ProfilingDataListener {
    /**
     * These keys are registered in buildCards and accepted by isKnownCard. The probe's own card
     * uses the probe name as its key.
     */
    private static final String DISABLED_CARD = "disabledCard";
    private static final String NOT_IN_ATTACH_MODE = "notInAttachMode";
    private static final String NEEDS_JVMTI11 = "needsJvmti11";
    private static final String NOT_FOR_IBM = "notForIBM";
    private ProbeContainer detail;
    /**
     * Null means no recording state is known yet. In that case updateCard shows the empty card
     * unless the update is forced or the session is a snapshot.
     */
    private ProbeSettings.ProbeRecording currentEntry;
    /**
     * Copied from currentEntry by savePending. It is consumed by the next started session event
     * and cleared on close.
     */
    private ProbeSettings.ProbeRecording pendingEntry;
    private DataSet probeData;
    private DelegatingActionGroup objectsView;
    private DelegatingActionGroup fieldsView;
    private DelegatingActionSet statsView;
    private ProbeDisabledPanel disabledCardPanel;
    /**
     * Set by storeEntry and reset by the first applyEntries callback after it, which then leaves
     * currentEntry untouched.
     */
    private boolean suppressRefresh;
    private Probe probe;
    private ProbeRunControl runStateControl;

    /**
     * The SessionStateEvent listener added here is removed again in onRegister.
     */
    public ProbePanel(ProbeManager probeManager, Probe probe) {
        super(probeManager);
        this.probe = probe;
        setTitle(probe.getDisplayName());
        ((SessionFrame) getFrame()).getController().addListener(SessionStateEvent.class, this);
    }

    public ProbeRunControl getRunStateControl() {
        return runStateControl;
    }

    public ProbeRecordAction getProbeView() {
        return getFrontendWindow().getRecordAction(probe);
    }

    public Probe getProbe() {
        return probe;
    }

    public ProbeContainer getDetail() {
        return detail;
    }

    @Override
    public void profilingDataAvailable(ProfilingEvent event) {
        ProfilingData profilingData = event.getData();
        if (profilingData instanceof SessionStateEvent) {
            SwingLafUtils.invokeLater(() -> onStatusEvent((SessionStateEvent) profilingData));
        }
    }

    private void onStatusEvent(SessionStateEvent event) {
        // A pending entry that was recording is sent again with the probe's current detail flag,
        // flags and time. A pending entry that was not recording is simply dropped.
        if (event.isStarted() && pendingEntry != null) {
            if (pendingEntry.isRecording()) {
                storeEntry(new ProbeSettings.ProbeRecording(true, probe.isDetailOn(), probe.getFlags(), ((SessionFrame) getFrame()).getMainPanel().getCurrentTime()));
            }
            pendingEntry = null;
        }
    }
    
    public void applyEntries(ProbeSettings settings) {
        // All recordings are timestamped at once on the calling thread. The decision to apply them
        // is made later on the Swing thread.
        final Map<String, ProbeSettings.ProbeRecording> recordings = settings.getProbeRecordings();
        for (ProbeSettings.ProbeRecording recording : recordings.values()) {
            recording.setTime(((SessionFrame) getFrame()).getMainPanel().getCurrentTime());
        }
        SwingLafUtils.invokeLater(() -> {
            // the change was sent by this panel itself, so the view is already up to date
            if (suppressRefresh) {
                suppressRefresh = false;
            } else {
                if (probe.hasDefinition()) {
                    // currentEntry is replaced even when the map has no recording for this probe
                    // name, which leaves it null.
                    ProbeSettings.ProbeRecording recording = recordings.get(probe.getName());
                    // The previous entry's manual time carries over to the incoming recording, so
                    // the settings update does not lose it.
                    if (currentEntry != null && recording != null)
                        recording.setManualTime(currentEntry.getManualTime());
                    currentEntry = recording;
                    refreshView();
                }
            }
        });
    }

    @Override
    protected CardContent createCardContent() {
        return new NoDataPanel(this, getProbeView());
    }

    public void applyData(DataSet dataSet) {
        if (detail != null)
            detail.addData(dataSet);
    }

    public void setProbeData(DataSet dataSet) {
        probeData = dataSet;
        if (detail != null)
            detail.setData(dataSet);
    }

    public DataSet getProbeData() {
        return probeData;
    }

    @Override
    protected boolean isKnownCard(String name) {
        return super.isKnownCard(name) || name.equals(DISABLED_CARD) || name.equals(NOT_IN_ATTACH_MODE)
                || name.equals(NEEDS_JVMTI11) || name.equals(NOT_FOR_IBM);
    }

    @Override
    public void resetIfDetached() {
        super.resetIfDetached();
        showCard("emptyCard");
        if (!((SessionFrame) getFrame()).getController().isConnected()) {
            probeData = null;
            currentEntry = null;
            releaseDetail();
        }
    }

    @Override
    protected void addButtons(ToolBarBuilder buttonList) {
        super.addButtons(buttonList);
        buttonList.addAction(getProbeView(), ToolBarBuilder.PRIORITY_NORMAL + 40);
        buttonList.addSeparator(ToolBarBuilder.PRIORITY_NORMAL + 40);
    }

    @Override
    public void onActivated() {
        super.onActivated();
        runStateControl.setActive(true);
        // The enable button on the disabled card stays off for snapshots, where recording cannot
        // be changed.
        disabledCardPanel.getEnableButton().setEnabled(!((SessionFrame) getFrame()).getController().isSnapshot());
        if (detail != null) {
            refreshProbe(probe);
            detail.activate();
        }
    }

    @Override
    public void savePending() {
        // Saved before the superclass step so onStatusEvent can restore recording once the session
        // starts again.
        pendingEntry = currentEntry;
        super.savePending();
    }

    @Override
    public void onSuspend() {
        super.onSuspend();
        refreshView();
        disabledCardPanel.getEnableButton().setEnabled(false);
        if (detail != null) {
            detail.suspend();
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        // The probe's detail and definition are cleared first, and the panel's own detail
        // reference is then closed.
        if (probe != null) {
            probe.release();
        }
        runStateControl.setActive(false);
        pendingEntry = null;
        if (detail != null) {
            detail.close();
        }
    }

    @Override
    public void onRegister() {
        // Stops receiving session events and destroys the detail. After this, applyData and
        // setProbeData have no effect because detail is null.
        super.onRegister();
        runStateControl.reset();
        ((SessionFrame) getFrame()).getController().removeListener(this);
        releaseDetail();
    }

    /**
     * The run control is cleared and left inactive, and onActivated or onResume turn it back on.
     */
    private void releaseDetail() {
        reset();
        if (detail != null) {
            detail.destroy();
            detail = null;
        }
        runStateControl.clear();
        runStateControl.setActive(false);
    }

    @Override
    protected void reset() {
        super.reset();
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        if (detail != null) {
            detail.update();
        }
    }

    @Override
    protected void onSetup() {
    }

    @Override
    protected void initViews() {
        super.initViews();
        objectsView = new DelegatingActionGroup(getDefaultObjectsView(), null);
        fieldsView = new DelegatingActionGroup(getDefaultFieldsView(), null);
        statsView = new DelegatingActionSet(getDefaultStatsView(), null);
        runStateControl = new ProbeRunControl((SessionFrame) getFrame(), ThreadState.RUNNING);
        runStateControl.addListener(this);
        runStateControl.setActive(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        runStateControl.setActive(true);
    }

    @Override
    protected void buildCards() {
        super.buildCards();
        disabledCardPanel = new ProbeDisabledPanel(this);
        addCard(disabledCardPanel, DISABLED_CARD);
        addCard(new AttachModeUnavailablePanel(this), NOT_IN_ATTACH_MODE);
        addCard(new Java16RequiredPanel(this), NEEDS_JVMTI11);
        addCard(new IbmVmUnavailablePanel(this), NOT_FOR_IBM);
        createCards();
    }

    @Override
    protected void configureMenu(MenuBuilder menuBuilder) {
        super.configureMenu(menuBuilder);
        menuBuilder.addAction(getProbeView(), MenuBuilder.PRIORITY_NORMAL + 74);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 74);
    }

    /**
     * Called from Probe.buildEntries. It both remembers the container as this panel's detail and
     * adds it as the card named after that probe.
     */
    public void bindProbe(Probe p) {
        addCard(detail = p.getDetail(), p.getName());
    }

    @Override
    protected void showCard(String card) {
        super.showCard(card);
    }

    public void refreshProbe(Probe p) {
        updateCard(p, false, true);
    }

    /**
     * The checks run in a fixed order. A restricted JVMTI together with a restricted probe shows
     * NOT_FOR_IBM. Next, a local attach without attach-mode probe support shows
     * NOT_IN_ATTACH_MODE, but only when the definition was just set. Then a JVM without JVMTI 1.1
     * and a newly set definition shows NEEDS_JVMTI11. Otherwise the probe card is chosen.
     */
    public void updateCard(Probe p, boolean forceUpdate, boolean updateView) {
        if (!p.isAvailable()) {
            showCard(DISABLED_CARD);
            return;
        }
        // setDefinition returns true only the first time a definition arrives, so the attach-mode
        // and JVMTI checks that depend on it apply only on that first call.
        boolean definitionChanged = p.setDefinition(((SessionFrame) getFrame()).getController().getProbeDefinition());
        if (getJvmtiSupport() == JvmVersion.JVMTI11_RESTRICTED && p.isRestricted()) {
            showCard(NOT_FOR_IBM);
        } else if (!this.isLocalAttach() || ((SessionFrame) getFrame()).getController().supportsAttachModeProbes() || !definitionChanged) {
            if (!getJvmtiSupport().supports(JvmVersion.JVMTI11) && definitionChanged) {
                showCard(NEEDS_JVMTI11);
            } else {
                String name = p.getName();
                // The probe card is shown when the update is forced, a recording state is known,
                // or the data comes from a snapshot. Otherwise the empty card is shown.
                if (forceUpdate || currentEntry != null || ((SessionFrame) getFrame()).getController().isSnapshot()) {
                    showCard(name);
                    ProbeContainer probeContainer = p.getDetail();
                    if (probeContainer != null) {
                        if (updateView) {
                            probeContainer.update();
                        }
                    } else {
                        // Without a detail container, the probe card has nothing behind it, so the
                        // disabled card replaces it.
                        showCard(DISABLED_CARD);
                    }
                } else {
                    showCard("emptyCard");
                }
            }
        } else {
            showCard(NOT_IN_ATTACH_MODE);
        }
    }

    /**
     * Uses JvmVersion.getDefault() when the controller reports no JVM version, so callers never
     * receive null.
     */
    public JvmVersion getJvmtiSupport() {
        JvmVersion jvmVersion = ((SessionFrame) getFrame()).getController().getJvmVersion();
        if (jvmVersion == null) {
            jvmVersion = JvmVersion.getDefault();
        }
        return jvmVersion;
    }

    public boolean isLocalAttach() {
        // Reports false when no session config is displayed.
        SessionConfig sessionConfig = ((SessionFrame) getFrame()).getDisplayedConf();
        return sessionConfig != null ? sessionConfig.attachToCurrentSession() == SessionType.LOCAL_ATTACH : false;
    }

    @Override
    protected void onReset() {
    }

    /**
     * The second argument to setRecordingState is true only when the entry was recording before
     * and the empty card is still shown. When recording is active while the empty card shows,
     * refreshProbe switches to the probe card. The enabled flag is set later on the Swing thread
     * and stays off for snapshots and for disconnected or unavailable probes.
     */
    public void refreshView() {
        boolean availabe = ((SessionFrame) getFrame()).getController().isConnected();
        ProbeRecordAction recordAction = getProbeView();
        if (availabe && probe.isAvailable()) {
            if (currentEntry != null) {
                boolean emptyShown = getCurrentCard().equals("emptyCard");
                boolean recording = currentEntry.isRecording();
                recordAction.setRecordingState(recording, currentEntry.wasRecording() && emptyShown);
                if (recording && emptyShown && probe.getDetail() != null) {
                    refreshProbe(probe);
                }
            } else {
                recordAction.setRecordingState(false, false);
            }
        } else {
            recordAction.setRecordingState(false, false);
        }
        if (detail != null) {
            detail.setRecordingState(currentEntry, availabe && probe.isAvailable());
        }
        SwingLafUtils.invokeLater(() -> {
            recordAction.setEnabled(availabe && probe.isAvailable() && !((SessionFrame) getFrame()).getController().isSnapshot());
        });
    }

    public ProbeSettings.ProbeRecording getCurrentEntry() {
        return currentEntry;
    }

    public void applyOption(boolean newValue, int option) {
        // Only a probe that is also a TypedNode has per-option flags. Other probes ignore the call
        // and no command is sent.
        if (probe instanceof TypedNode) {
            ((TypedNode) probe).setFlag(newValue, option);
            pushEntry(probe.getDetail().isRecording());
        }
    }

    public void setProbeFlag(boolean flag) {
        probe.setDetailOn(flag);
        pushEntry(probe.getDetail().isRecording());
    }

    /**
     * When recording is turned on, the card update is forced, so the probe card appears even
     * though the empty card was shown before.
     */
    public void setDetailActive(boolean active) {
        probe.getDetail().setRecording(active);
        pushEntry(active);
        if (active) {
            updateCard(probe, true, true);
        }
    }

    private void pushEntry(boolean state) {
        storeEntry(new ProbeSettings.ProbeRecording(state, probe.isDetailOn(), probe.getFlags(), ((SessionFrame) getFrame()).getMainPanel().getCurrentTime()));
    }

    /**
     * The time passed to the constructor is overwritten here with the current time. Only the name
     * and the three recording flags go to the agent. suppressRefresh is set so the settings echo
     * of this change does not reset the view.
     */
    private void storeEntry(ProbeSettings.ProbeRecording entry) {
        entry.setTime(((SessionFrame) getFrame()).getMainPanel().getCurrentTime());
        currentEntry = entry;
        ProbeRecordingCommand probeConf = new ProbeRecordingCommand(probe.getName(), currentEntry.isRecording(), currentEntry.isEventRecording(), currentEntry.isSpecialRecording());
        ((SessionFrame) getFrame()).getController().sendCommand(probeConf);
        suppressRefresh = true;
    }

    public void stopDetail() {
        // Refreshes only while the probe's card is the visible one.
        if (getCurrentCard().equals(probe.getName())) {
            probe.getDetail().refreshCurrent();
        }
    }

    @Override
    public ActionGroup getObjectsView() {
        // The probe-specific delegating group is offered only while the probe card is showing.
        // Otherwise the superclass group is returned.
        return getCurrentCard().equals(probe.getName()) ? objectsView : super.getObjectsView();
    }

    @Override
    public ActionGroup getFieldsView() {
        return getCurrentCard().equals(probe.getName()) ? fieldsView : super.getFieldsView();
    }

    @Override
    public ActionSet getStatsView() {
        return getCurrentCard().equals(probe.getName()) ? statsView : super.getStatsView();
    }

    /**
     * Does nothing while the panel is hidden. With no probe or no detail, the delegates are
     * cleared. Otherwise the three groups, the export action and the view actions all come from
     * the current view's panel, which must be a ProbeView for the cast to succeed.
     */
    public void populateViews() {
        if (!isShowing()) {
            return;
        }
        if (probe == null) {
            clearViews();
            return;
        }
        ProbeContainer probeContainer = probe.getDetail();
        if (probeContainer == null) {
            clearViews();
            return;
        }
        AutoUpdatable viewPanel = probeContainer.getCurrentView().getPanel();
        objectsView.setDelegate(viewPanel.getDefaultObjectsView());
        fieldsView.setDelegate(viewPanel.getDefaultFieldsView());
        statsView.setDelegate(viewPanel.getDefaultStatsView());
        clearViewActions();
        ExportableView exportView = ((ProbeView) viewPanel).getExportView();
        // A view without an export view leaves the export action set to null.
        ExportViewAction exportViewAction = exportView != null ? exportView.getExportAction() : null;
        setExportAction((Action) exportViewAction);
        setViewActions(viewPanel.getViewActions());
        ((SessionFrame) getFrame()).createMenus().setActiveView(viewPanel);
    }

    private void clearViews() {
        objectsView.setDelegate(null);
        fieldsView.setDelegate(null);
        statsView.setDelegate(null);
    }

    public void addTabs(List<ActionDescriptor> actions) {
        actions.add(new ActionDescriptor("Probe", probe.getDisplayName()));
    }

    public ProbeManager getFrontendWindow() {
        return (ProbeManager) getParentWindow();
    }

    @Override
    public void selectNode(ThreadSelection selection) {
        if (detail != null) {
            detail.refreshCurrent();
        }
    }

    @Override
    public void reload() {
        detail.refreshCurrent();
        detail.refreshAllViews();
    }

    @Override
    public void dispose() {
        detail.refreshCurrent();
        detail.refreshAllViews();
    }

    @Override
    public boolean acceptsFilter(SnapshotData.RecordedState state) {
        // Accepts a state only when probe data is available, and when this probe either has no
        // recorded entry or its entry reports no recorded probe data.
        return state.isProbeDataAvailable() && matchesProbe(state);
    }

    private boolean matchesProbe(SnapshotData.RecordedState state) {
        SnapshotData.ProbeRecordedState probeState = state.getProbeRecordedState(getProbe().getName());
        return probeState != null ? !probeState.isProbeDataRecorded() : true;
    }
}
