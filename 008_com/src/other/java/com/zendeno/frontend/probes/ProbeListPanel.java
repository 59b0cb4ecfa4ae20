/*
 * Card panel showing the probe selector, the record button and one card per probe; it tracks each
 * probe's recording state by probe key. Agent messages arrive through handleMessage. Payload-info
 * responses rebuild the list entries and, after a suspension, restore recording. Refresh results
 * merge fresh per-probe states into attachedStates on the event thread. showProbeCard picks the
 * card to display from the item, the session kind, the agent capabilities and the known state,
 * while updateToolbar and updateSelection keep the record action, context menu and toolbar buttons
 * in line with the selected probe. Lifecycle callbacks are forwarded to every registered
 * ProbeCard.
 */
package com.zendeno.frontend.probes;

import com.install4j.api.Util;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.messaging.Message;
import com.zendeno.core.comm.messaging.MessageListener;
import com.zendeno.core.comm.commands.RecordingUpdate;
import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.PayloadInfoResponse;
import com.zendeno.core.comm.response.RefreshResult;
import com.zendeno.core.comm.response.RefreshResult.StateEntry;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.frontend.common.views.BaseView;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.calltree.ThreadSelector;
import com.zendeno.frontend.cardviews.CardPanel;
import com.zendeno.frontend.cardviews.EmptyPanel;
import com.zendeno.frontend.cardviews.ViewPanel;
import com.zendeno.frontend.probes.entries.ProbeRecordAction;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.launch.SessionKind;
import com.zendeno.model.FilterSettings;
import com.sylanex.ui.widgets.menu.ContextMenu;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ProbeListPanel extends CardPanel<MainWindow> implements MessageListener {
    /**
     * Names of the info cards; isEmptyCard treats them like the base empty card.
     */
    private static final String DISABLED_CARD = "disabledCard";
    private static final String NOT_IN_ATTACH_MODE = "notInAttachMode";
    private static final String NEEDS_JVMTI11 = "needsJvmti11";

    /**
     * Latest recording state per probe key. Its monitor also guards ignoreNextUpdate wherever
     * states are merged or stored.
     */
    private final Map<String, StateEntry> attachedStates = new HashMap<String, StateEntry>();
    private ProbeList probeList;
    private List<ProbeCard> probeCards = new ArrayList<ProbeCard>();
    private ProbeRecordAction probeActions;
    /**
     * Copy of attachedStates taken in onSuspend and used up by the next enabled payload-info
     * update; it is null when there is nothing to restore.
     */
    private Map<String, StateEntry> savedStates;
    private AnalysisSettings session;
    private ThreadSelector statusBar;
    private ContextMenu contextMenu;
    private DisabledCard disabledPanel;
    /**
     * Buttons of the selected probe's view, set by updateSelection; while null, the base class
     * buttons are used.
     */
    private AbstractButton[] toolbarButtons;
    /**
     * Set by storeState so that the next refresh result is dropped instead of being merged over
     * the state just sent.
     */
    private boolean ignoreNextUpdate;

    public ProbeListPanel(ViewHost host) {
        super(host);
        setTitle("JEE & Probes");

        SessionController sessionController = getWindow().getSessionController();
        sessionController.registerHandler(PayloadInfoResponse.class, this);
        sessionController.registerHandler(RefreshResult.class, this);
    }

    public ProbeList getProbeList() {
        return probeList;
    }

    public ThreadSelector getStatusBar() {
        return statusBar;
    }

    @Override
    public void handleMessage(Message message) {
        final CommResult result = message.getResult();
        // Payload-info responses change Swing components, so they are applied on the event thread.
        // Refresh results are timestamped on the calling thread, and processStates moves the rest
        // of the work onto the event thread itself.
        if (result instanceof PayloadInfoResponse) {
            GuiHelper.runOnEventThread(new Runnable() {
                @Override
                public void run() {
                    applyUpdate((PayloadInfoResponse) result);
                }
            });
        } else if (result instanceof RefreshResult) {
            processStates((RefreshResult) result);
        }
    }

    /**
     * Replaces the list entries. Only when the response reports probes as enabled does it go on to
     * either restore recording or reload all items. Restoring sends a fresh recording state for
     * each probe that was recording in savedStates and still exists in the list; for example,
     * savedStates {a: recording, b: idle}, with only a still in the list, sends one update for a.
     * Clearing savedStates afterwards makes the next update a plain reload.
     */
    private void applyUpdate(PayloadInfoResponse payloadInfoResponse) {
        probeList.updateEntries(payloadInfoResponse.getPayloadEntries());
        if (payloadInfoResponse.isEnabled()) {
            // restart recording for probes that were recording before the suspension
            if (savedStates != null) {
                for (Map.Entry<String, StateEntry> entry : savedStates.entrySet()) {
                    StateEntry stateEntry = entry.getValue();
                    if (stateEntry != null && stateEntry.isRecording()) {
                        String key = entry.getKey();
                        ProbeItem probeItem = probeList.findProbe(key);
                        if (probeItem != null) {
                            // storeState also informs the agent and sets ignoreNextUpdate.
                            storeState(key, new StateEntry(true,
                                                          probeItem.isRecordingEvents(),
                                                          getWindow().getClock().now()));
                        }
                    }
                    probeList.repaint();
                }
                savedStates = null;
            } else {
                probeList.reloadAll();
            }
        }
    }

    /**
     * Stamps every received state with the current clock time, then on the event thread merges the
     * states into attachedStates and refreshes the toolbar and the changed list rows. If
     * storeState has set ignoreNextUpdate, this whole result is dropped, the flag is cleared, and
     * neither the toolbar nor the list is touched.
     */
    private void processStates(RefreshResult refreshResult) {
        final Map<String, StateEntry> states = refreshResult.getStates();
        for (StateEntry stateEntry : states.values()) {
            stateEntry.setTime(getWindow().getClock().now());
        }
        GuiHelper.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                // Computed before the merge, since the merge overwrites the old states it compares
                // against.
                List<String> changedKeys = changedKeys(states);
                synchronized (attachedStates) {
                    if (ignoreNextUpdate) {
                        ignoreNextUpdate = false;
                        return;
                    }
                    for (Map.Entry<String, StateEntry> entry : states.entrySet()) {
                        StateEntry oldState = attachedStates.get(entry.getKey());
                        if (oldState != null) {
                            // keep the "resetPending" state of the previous entry
                            entry.getValue().setResetPending(oldState.isResetPending());
                        }
                    }
                    attachedStates.putAll(states);
                }
                updateToolbar();
                probeList.markChanged(changedKeys);
            }
        });
    }

    /**
     * A key counts as changed when it had no previous state or its recording flag flipped; a
     * change in time alone does not count. For example, old {a: recording} and new {a: idle, b:
     * recording} give [a, b]. Keys missing from newStates are never reported.
     */
    private List<String> changedKeys(Map<String, StateEntry> newStates) {
        List<String> changedKeys = new ArrayList<String>();
        for (Map.Entry<String, StateEntry> entry : newStates.entrySet()) {
            String key = entry.getKey();
            StateEntry oldState = attachedStates.get(key);
            if (oldState == null || oldState.isRecording() != entry.getValue().isRecording()) {
                changedKeys.add(key);
            }
        }
        return changedKeys;
    }

    @Override
    protected void createActions() {
        super.createActions();
        // A single record action, shared by the menu, the toolbar button and the empty view.
        probeActions = new ProbeRecordAction(this);
    }

    @Override
    protected EmptyPanel createEmptyView() {
        return new ProbeController(this, probeActions);
    }

    public void propagateSession(AnalysisSettings session) {
        for (ProbeCard card : probeCards) {
            card.propagateSession(session);
        }
    }

    public void setSession(AnalysisSettings session) {
        for (ProbeCard card : probeCards) {
            card.setSession(session);
        }
        this.session = session;
    }

    public AnalysisSettings getSession() {
        return session;
    }

    @Override
    protected boolean isEmptyCard(String cardName) {
        return super.isEmptyCard(cardName) || cardName.equals(DISABLED_CARD) || cardName.equals(NOT_IN_ATTACH_MODE) || cardName.equals(NEEDS_JVMTI11);
    }

    @Override
    public void onReset() {
        session = null;
        super.onReset();
        attachedStates.clear();
        refreshAll();
        statusBar.reset();
        statusBar.setPanelsEnabled(false);
    }

    @Override
    public void onActivate() {
        super.onReset();
        disabledPanel.getAction().setEnabled(!getWindow().getSessionController().isLoadingSnapshot());
        probeList.refreshItems();
        for (ProbeCard card : probeCards) {
            card.onActivate();
        }
        statusBar.setPanelsEnabled(true);
    }

    @Override
    public void onSuspend() {
        // Taken as a copy, so later merges into attachedStates do not change what applyUpdate
        // restores.
        savedStates = new HashMap<String, StateEntry>(attachedStates);
        super.onSuspend();
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        updateToolbar();
        disabledPanel.getAction().setEnabled(false);
        probeList.markChanged(null);
        for (ProbeCard card : probeCards) {
            card.onDeactivate();
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // After a release there is no recording left to restore.
        savedStates = null;
        for (ProbeCard card : probeCards) {
            card.onRelease();
        }
        statusBar.setPanelsEnabled(false);
    }

    @Override
    public void onRefresh2() {
        super.onRefresh2();
        refreshAll();
        statusBar.unregister();
    }

    /**
     * Returns the default tab of the probe card that is showing, or null while an info card or the
     * empty card is showing.
     */
    public String getSelectedProbeName() {
        ViewPanel currentPanel = getCurrentPanel();
        if (currentPanel instanceof ProbeCard) {
            return ((ProbeCard) currentPanel).getDefaultTab();
        } else {
            return null;
        }
    }

    private void refreshAll() {
        removeStaleCards();
        probeList.rebuild();
    }

    @Override
    protected void removeStaleCards() {
        // Each card drops its own stale content before the base class removes stale cards.
        for (ProbeCard card : probeCards) {
            card.removeStale();
        }
        super.removeStaleCards();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        probeList.refreshItems();
        updateSelection();
    }

    @Override
    protected void refreshCurrent() {
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // The thread selector starts disabled and is enabled in onActivate.
        statusBar = new ThreadSelector(getWindow(), ThreadState.ALL);
        statusBar.setPanelsEnabled(false);
        probeList = new ProbeList(this);
        contextMenu = new ContextMenu(getMenuTarget(), null);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Kept in a field so that its action can be switched on and off in onActivate and
        // onDeactivate.
        disabledPanel = new DisabledCard(this);
        addCard(disabledPanel, DISABLED_CARD);
        addCard(new AttachModeCard(this), NOT_IN_ATTACH_MODE);
        addCard(new JavaVersionCard(this), NEEDS_JVMTI11);
        Container contentPane = getContentPane();
        contentPane.add(createToolbarPanel(), BorderLayout.NORTH);
        probeList.refreshItems();
    }

    @Override
    protected void configureMenu(MenuBuilder menuBuilder) {
        super.configureMenu(menuBuilder);
        menuBuilder.add(probeActions, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.setOrder(MenuBuilder.PRIORITY_NORMAL);
    }

    private JPanel createToolbarPanel() {
        // The probe list and the record button share one row through the size group "line", with a
        // full-width separator below them.
        JPanel toolbarPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow][]", "[]unrel[]0"));
        toolbarPanel.add(probeList, "growx, gapleft 5, gaptop 5, sgy line");
        JButton recordBtn = probeActions.createButton(!Util.isMacOS(), true);
        recordBtn.setName("record");
        recordBtn.setMaximumSize(null);
        toolbarPanel.add(recordBtn, "gapright 3, gaptop 5, sgy line, growy");
        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        toolbarPanel.add(separator, "spanx, growx");
        return toolbarPanel;
    }

    /**
     * Registers the card under the probe key, which is the card name that showProbeCard later
     * passes to showCard.
     */
    public void addProbe(ProbeItem probeItem) {
        ProbeCard card = probeItem.getCard();
        probeCards.add(card);
        addCard(card, probeItem.getKey());
    }

    public void selectProbe(ProbeItem probeItem) {
        showProbeCard(probeItem, false, true);
    }

    /**
     * Checks run in this order. A disabled item gets the disabled card. An item whose
     * supportsAttach is true gets the attach-mode card in a local attach session, or else the
     * interface-level card when the capabilities are below JVMTI11_RESTRICTED. Otherwise the
     * probe's own card is shown if force is set, a state is known or a snapshot is loading, and
     * the empty card is shown if none of these holds. For example, selecting a probe the agent has
     * not reported yet shows emptyCard, while setRecording passes force so the probe card appears
     * at once.
     */
    public void showProbeCard(ProbeItem probeItem, boolean force, boolean refresh) {
        if (probeItem.isEnabled()) {
            boolean supportsAttach = probeItem.supportsAttach();
            if (isLocalAttach() && supportsAttach) {
                showCard(NOT_IN_ATTACH_MODE);
            } else if (!getCapabilities().isAtLeast(AgentInterface.JVMTI11_RESTRICTED) && supportsAttach) {
                showCard(NEEDS_JVMTI11);
            } else {
                String key = probeItem.getKey();
                StateEntry stateEntry = attachedStates.get(key);
                if (!force && stateEntry == null && !getWindow().getSessionController().isLoadingSnapshot()) {
                    showCard("emptyCard");
                } else {
                    showCard(key);
                    ProbeCard card = probeItem.getCard();
                    // If the item has no card, the disabled card replaces the key card shown just
                    // above.
                    if (card != null) {
                        if (refresh) {
                            card.refresh();
                        }
                    } else {
                        showCard(DISABLED_CARD);
                    }
                }
            }
        } else {
            showCard(DISABLED_CARD);
        }
    }

    public AgentInterface getCapabilities() {
        // When no agent version is known yet, the latest interface is assumed.
        AgentInterface jvmtiVersion = getWindow().getSessionController().getJvmtiVersion();
        if (jvmtiVersion == null) {
            return AgentInterface.latest();
        }
        return jvmtiVersion;
    }

    public boolean isLocalAttach() {
        FilterSettings filterSettings = getWindow().getFilterSettings();
        // Returns false when no filter settings are loaded.
        if (filterSettings != null) {
            return filterSettings.getSessionKind() == SessionKind.LOCAL_ATTACH;
        } else {
            return false;
        }
    }

    @Override
    protected void showEmptyCard() {
    }

    /**
     * Sets the record action's two flags from the selected probe's state; without a connection,
     * with a disabled item or with no state, both flags are false. When the probe is recording
     * while the empty card shows and the probe has a card, the probe's own card is selected. The
     * action's enabled state is set on the event thread and stays off while a snapshot is loading.
     */
    public void updateToolbar() {
        final ProbeItem item = probeList.getSelected();

        final boolean connected = getWindow().getSessionController().isConnected();
        if (connected && item.isEnabled()) {
            StateEntry stateEntry = getStateFor(item);
            if (stateEntry != null) {
                // The second flag holds only for a started state while the empty card is visible.
                boolean isEmpty = getCurrentCard().equals("emptyCard");
                boolean isRecording = stateEntry.isRecording();
                probeActions.updateRecordingState(isRecording, stateEntry.isStarted() && isEmpty);
                if (isRecording && isEmpty && item.getCard() != null) {
                    selectProbe(item);
                }
            } else {
                probeActions.updateRecordingState(false, false);
            }
        } else {
            probeActions.updateRecordingState(false, false);
        }

        GuiHelper.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                probeActions.setEnabled(connected && item.isEnabled() &&
                                        !getWindow().getSessionController().isLoadingSnapshot());
            }
        });

    }

    public StateEntry getStateFor(ProbeItem item) {
        return attachedStates.get(item.getKey());
    }

    /**
     * Applies a user start or stop to the selected probe. The card is updated first, then
     * storeState records the new state and informs the agent. Starting forces the probe card to
     * show even before the agent has reported any state.
     */
    public void setRecording(boolean recording) {
        ProbeItem item = probeList.getSelected();

        ProbeCard card = probeList.getSelected().getCard();
        card.setRecordingState(recording);
        StateEntry state = new StateEntry(recording, item.isRecordingEvents(), getWindow().getClock().now());
        storeState(item.getKey(), state);
        if (recording) {
            showProbeCard(item, true, true);
        }
        probeList.repaint();
    }

    private void storeState(String key, StateEntry state) {
        synchronized (attachedStates) {
            // The time is set again under the lock, so the stored entry and the RecordingUpdate
            // sent to the agent carry the same time.
            state.setTime(getWindow().getClock().now());
            attachedStates.put(key, state);
            RecordingUpdate recordingUpdate = new RecordingUpdate(key, state.isRecording(), state.getTime());
            getWindow().getSessionController().setProbeDataRecording(recordingUpdate);
            // we don't want to handle this again in processStates
            ignoreNextUpdate = true;
        }
    }

    public void clearRecording() {
        ProbeItem item = probeList.getSelected();
        // Clears only when the selected probe's own card is showing, not an info card or the empty
        // card.
        if (getCurrentCard().equals(item.getKey())) {
            ProbeCard card = item.getCard();
            card.clear();
        }
    }

    @Override
    public JMenuItem[] getMenuItems() {
        ProbeItem item = probeList.getSelected();
        // Uses the probe view's context menu only while its card is showing, and the base items
        // otherwise.
        if (getCurrentCard().equals(item.getKey())) {
            return contextMenu.getItems();
        } else {
            return super.getMenuItems();
        }
    }

    @Override
    public AbstractButton[] getToolbarButtons() {
        return toolbarButtons != null ? toolbarButtons : super.getToolbarButtons();
    }

    /**
     * Does nothing while the panel is hidden. With no selection or no card, the context menu
     * target and the buttons are cleared. Otherwise they are taken from the card's view, which is
     * cast to ProbeView so its selection model can be used; its presentation and navigator entry
     * then become current.
     */
    public void updateSelection() {
        if (!isShowing()) {
            return;
        }

        ProbeItem item = probeList.getSelected();
        if (item == null) {
            contextMenu.setTarget(null);
            toolbarButtons = null;
            return;
        }

        ProbeCard card = item.getCard();
        if (card == null) {
            contextMenu.setTarget(null);
            toolbarButtons = null;
            return;
        }
        BaseView view = card.getView();
        contextMenu.setTarget(view.getMenuTarget());
        toolbarButtons = (view).getToolbarButtons();
        updateActions();

        SelectionView selectionView = ((ProbeView) view).getSelectionView();
        setModel(selectionView != null ? selectionView.getModel() : null);
        setPresentation(view.getPresentation());
        getWindow().getNavigator().select(view);
    }

    public void addNavigationEntries(List<SelectableItem> entries) {
        // Labels the entry "Probe" with the selected probe's name.
        entries.add(new SelectableItem("Probe", getProbeList().getSelected().getName()));
    }
}
