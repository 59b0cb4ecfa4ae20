/*
 * Abstract card view that hosts one allocation view, supplied by the subclass through createView,
 * and switches it among three cards: a record notice, a delayed progress card and the content
 * card. Class or package selections go to the AllocationOptionsPanel owned by the parent
 * MemoryView. When that panel accepts a request, startWaiting marks it pending, and a one-shot
 * timer shows the progress card if the request is still pending 300 ms later. When data arrives,
 * the filter and liveness mode are copied from that panel into the content view, which is reloaded
 * and shown. Session lifecycle callbacks are forwarded to the content view after the superclass
 * handles them.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.menu.LayoutLevels;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.model.ClassDescriptor;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.data.ClientState;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.protocol.data.classes.TypeInfo;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.request.RecordingStream;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.view.ContentView;
import com.zendeno.frontend.ui.view.ViewModel;
import com.zendeno.frontend.ui.view.cards.CardView;
import com.zendeno.frontend.ui.view.cards.ProgressPanel;
import com.zendeno.frontend.ui.view.cards.RecordHintPanel;
import com.zendeno.frontend.ui.view.cards.actions.RecordAction;
import com.zendeno.frontend.views.HeapWalkerModel;
import com.zendeno.frontend.views.MemoryView;
import com.zendeno.frontend.views.MonitorPageListener;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.aggregation.RecordingOptionsLabel;
import com.zendeno.frontend.aggregation.SamplingAllocationOptionsLabel;
import com.zendeno.frontend.views.aggregation.controls.RecordingToggleAction;
import com.zendeno.frontend.views.common.panels.ContentPanel;
import com.zendeno.frontend.removal.RemovalSelection;

import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

public abstract class ViewController extends CardView<FrontendContext> implements ContentView.Holder<FrontendContext>, MonitorPageListener, ViewKeys
{
    /**
     * Card keys registered in setupCards; isAllocationsActive compares against the literal
     * "default", which must stay equal to DEFAULT_STATE.
     */
    private static final String WAIT_STATE = "wait";
    private static final String RECORD_NOTICE_STATE = "recordNotice";
    private static final String DEFAULT_STATE = "default";

    /**
     * Set by startWaiting and cleared only through setPending; both writers and the timer use the
     * content view as their lock.
     */
    private boolean pending = false;
    private String statisticsName;
    private boolean statisticsNamePlural;
    private RecordingOptionsLabel recordNoticePanel;
    private ProgressPanel progressPanel;
    private RecordAction recordButton;
    private AllocationViewBase content;
    private Timer waitTimer;

    /**
     * Static because it runs as an argument to the super constructor, before any instance field
     * exists; the created model is marked detached before being handed over.
     */
    private static ViewModel<FrontendContext> createSessionState(MemoryView frontendSession)
    {
        HeapWalkerModel heapWalkerModel = (HeapWalkerModel) frontendSession.getModelFactory().createModel();
        heapWalkerModel.setDetached(true);
        return heapWalkerModel;
    }

    /**
     * content is assigned in initComponents, so reading its name relies on init() having run that
     * first.
     */
    public ViewController(MemoryView frontendSession)
    {
        super(frontendSession, createSessionState(frontendSession));
        init();
        setName(content.getName());
    }

    public void setPending(boolean pending)
    {
        this.pending = pending;
    }

    @Override
    public ContentView<FrontendContext> getContentView()
    {
        return content;
    }

    protected abstract AllocationViewBase createView();

    protected AllocationViewBase getView()
    {
        return content;
    }

    @Override
    public boolean accepts(String dataSource)
    {
        SessionConfig sessionConf = ((FrontendContext) getContext()).getSessionConf();
        // The conditions are checked left to right, so the null check on sessionConf guards the
        // call to isAllocationRecordingEnabled.
        return dataSource.equals("allocations") && isShowing() && isAllocationsActive() && sessionConf != null && sessionConf.isAllocationRecordingEnabled();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Only a "record" event whose new value is true enables the view; a false value and every
        // other property go to the superclass.
        if (evt.getPropertyName().equals("record") && (Boolean) evt.getNewValue()) {
            showRecordingState();
        } else {
            super.propertyChange(evt);
        }
    }

    private void showRecordingState()
    {
        // "enabled" is the activation state that isAllocationsActive requires.
        setActivationState("enabled");
        recordButton.setEnabled(true);
    }

    public RecordAction getRecordButton()
    {
        return recordButton;
    }

    @Override
    public String getStatisticsName()
    {
        return statisticsName;
    }

    @Override
    public boolean isStatisticsNamePlural()
    {
        return statisticsNamePlural;
    }

    /**
     * Returns true only when the options panel accepted the class selection; only then is the wait
     * started.
     */
    public boolean updateFromClasses(ClassDescriptor[] refs, LivenessMode livenessType)
    {
        showView();
        if (getAllocationStatistics().selectClasses(refs, livenessType, getParentWindow()))
        {
            startWaiting();
            return true;
        }
        return false;
    }

    public boolean updateFromClassName(String className, LivenessMode livenessType)
    {
        showView();
        if (getAllocationStatistics().selectPackage(className, livenessType, getParentWindow()))
        {
            startWaiting();
            return true;
        }
        return false;
    }

    @Override
    public boolean applyAllocationSettings()
    {
        FrontendContext fs = (FrontendContext) getContext();
        ActionHost localCurrentProfilingState = fs.getActionHost();
        // Any value under the disableAllocationsMonitor key blocks snapshots, because only the
        // key's presence is tested.
        if (localCurrentProfilingState.isSnapshot() && fs.getSessionConf().getProperties().containsKey("disableAllocationsMonitor"))
        {
            DialogUtil.showMessage(getParentWindow(), "This feature was disabled for the current snapshot.", null, 2);
            return false;
        }
        localCurrentProfilingState.prepareRecording();
        AllocationOptionsPanel panel = getAllocationStatistics();
        // Without an interactive frontend, recording is switched on directly.
        if (!FrontendApplication.getInstance().isInteractive()) {
            panel.setRecording(true);
        }
        // The progress card is scheduled only when the panel has no data yet; otherwise the view
        // is selected at once.
        if (!panel.isDataAvailable())
        {
            startWaiting();
        }
        ((FrontendContext) getContext()).getNavigator().select(content);
        return true;
    }

    public void refreshView()
    {
        AllocationOptionsPanel statistics = getAllocationStatistics();
        // While updates are suppressed, neither the stream, the liveness mode nor the label
        // changes.
        if (statistics.isUpdateSuppressed()) {
            return;
        }
        content.setLivenessMode(statistics.getLivenessType());
        if (statistics.isAllCumulated()) {
            // A null stream is passed when all data is cumulated, rather than a per-selection
            // filter.
            content.setRecordingStream((RecordingStream) null);
        } else {
            RecordingStream newFilter = statistics.getSelectedFilter();
            if (newFilter.hasClassSelection())
            {
                TypeInfo info = statistics.findClassInfo(newFilter.getClassId());
                // Class details are attached only when the lookup yields a ClassInfo; other
                // TypeInfo results leave the filter unchanged.
                if ((info instanceof ClassInfo)) {
                    newFilter.setClassInfo((ClassInfo) info);
                }
            }
            content.setRecordingStream(newFilter);
        }
        // The label update is deferred to the UI event queue and reads the panel's selection label
        // only when it runs.
        EditorUiUtils.invokeLater(() -> {
            content.setAllocationFilter(statistics.getSelectionLabel(), statistics.getLivenessType());
        });
    }

    @Override
    public String getTitleSuffix()
    {
        return content.getTitleSuffix();
    }

    public String getContentName()
    {
        return content.getAllocationDescription();
    }

    @Override
    public void onSessionStart()
    {
        super.onSessionStart();
        content.onSessionStart();
        FrontendContext fs = (FrontendContext) getContext();
        // The record notice appears only for a live session that neither records from startup nor
        // is already recording; the record button stays disabled until a "record" event turns
        // true.
        if ((!fs.getSessionConf().isRecordingOnStartup()) && (!fs.getActionHost().isSnapshot()) && (!getSessionStatistics().isRecording()))
        {
            setActivationState(RECORD_NOTICE_STATE);
            recordButton.setEnabled(false);
        }
        else
        {
            showRecordingState();
        }
        // The content stays disabled in every case until restoreDefaultState enables it.
        content.setEnabled(false);
    }

    public boolean isAllocationsActive()
    {
        return getActivationState().equals("enabled") && getCurrentCard().equals("default");
    }

    @Override
    public void onSessionStop()
    {
        super.onSessionStop();
        content.onSessionStop();
    }

    @Override
    public void onDisconnect()
    {
        super.onDisconnect();
        content.onDisconnect();
    }

    @Override
    public void onDataAvailable()
    {
        super.onDataAvailable();
        // Nothing is refreshed while the parent session is frozen. refreshView must run first so
        // that the reload, which resets the call tree, uses the new stream and liveness mode.
        if ((((FrontendContext) getContext()).getSessionConf().isAllocationRecordingEnabled()) && (!getFrontendSession().isFrozen()))
        {
            refreshView();
            applyFilter(true);
            restoreDefaultState();
        }
    }

    @Override
    public void onClose()
    {
        super.onClose();
        content.onClose();
    }

    public void restoreDefaultState()
    {
        // Guarded so that repeated calls, one per data update, do not re-enable the actions each
        // time.
        if (!getCurrentCard().equals(DEFAULT_STATE))
        {
            showCard(DEFAULT_STATE);
            content.setActionsEnabled(true);
            content.setEnabled(true);
        }
    }

    @Override
    protected void createActions()
    {
        super.createActions();
        // initComponents calls initialize on this action, so it must exist before that method
        // runs.
        recordButton = new RecordAction(this);
    }

    @Override
    protected void fillContextMenu(MenuBuilder builder)
    {
        super.fillContextMenu(builder);
        // The menu and the toolbar use the same priority offset for the recording toggle and the
        // record action.
        builder.addAction(getSessionStatistics(), MenuBuilder.PRIORITY_NORMAL + 50);
        builder.addAction(getRecordButton(), MenuBuilder.PRIORITY_NORMAL + 50);
    }

    @Override
    protected void fillToolBar(LayoutLevels level)
    {
        super.fillToolBar(level);
        level.addSeparator(LayoutLevels.PRIORITY_NORMAL + 50);
        level.addAction(getSessionStatistics(), LayoutLevels.PRIORITY_NORMAL + 50);
        level.addAction(getRecordButton(), LayoutLevels.PRIORITY_NORMAL + 50);
    }

    public RecordingToggleAction getSessionStatistics()
    {
        return getFrontendSession().getRecordingAction();
    }

    @Override
    protected void initComponents()
    {
        content = createView();
        // Example: a view named "Allocations" gives the progress text " Preparing allocations".
        statisticsName = content.getName().toLowerCase();
        statisticsNamePlural = content.isNamePlural();
        recordButton.initialize();
        progressPanel = new ProgressPanel(this, " Preparing " + statisticsName);
        // content and progressPanel are assigned before the superclass initialisation, and
        // setupCards adds both as cards.
        super.initComponents();
        recordNoticePanel = new SamplingAllocationOptionsLabel(this);
        // shows the wait card only if the request is still pending after 300 ms
        waitTimer = new Timer(300, event -> {
            // Uses the same lock as startWaiting, so the pending flag is read consistently with
            // its last write.
            synchronized (content)
            {
                if (pending) {
                    showCard(WAIT_STATE);
                }
            }
        });
        // One-shot: the card is shown at most once per start.
        waitTimer.setRepeats(false);
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        // Routes the recording toggle's property changes into propertyChange above.
        getSessionStatistics().addPropertyChangeListener(this);
        ((FrontendContext) getContext()).getActionHost().addMonitorPageListener(this);
    }

    protected MemoryView getFrontendSession()
    {
        // Cast assumes the parent view is always the MemoryView passed to the constructor.
        return (MemoryView) getParentView();
    }

    @Override
    public void refreshComponents()
    {
        super.refreshComponents();
        recordNoticePanel.refresh();
    }

    @Override
    protected void setupCards()
    {
        super.setupCards();
        // Each card is keyed by its state constant; layoutCards runs once all three have been
        // added.
        addCard((JComponent) recordNoticePanel, RECORD_NOTICE_STATE);
        addCard(progressPanel, WAIT_STATE);
        addCard(new ContentPanel<FrontendContext>(this, content)
        {
            @Override
            public void updateComponents()
            {
                // The hosted view's components are refreshed before the container updates its own.
                ViewController.this.content.refreshComponents();
                super.updateComponents();
            }

            @Override
            protected boolean showsToolBar() {
                return false;
            }
        }, DEFAULT_STATE);
        layoutCards();
    }

    /**
     * Marks the parent session busy and arms the delayed card. Nothing here clears the busy state
     * or pending, which happens elsewhere through setPending.
     */
    private void startWaiting()
    {
        synchronized (content)
        {
            pending = true;
            waitTimer.start();
            getFrontendSession().setBusy(true);
        }
    }

    public void applyFilter(boolean resetCallTree)
    {
        // Always passes false as the second reload argument; only resetCallTree varies.
        content.reload(resetCallTree, false);
    }

    private AllocationOptionsPanel getAllocationStatistics()
    {
        return getFrontendSession().getAllocationOptions();
    }

    @Override
    protected RecordHintPanel createRecordHintPanel()
    {
        // Ties the record hint panel to the same record action used in the toolbar and context
        // menu.
        return buildRecordHintPanel(recordButton);
    }

    /**
     * This and the following methods forward directly to the hosted allocation view.
     */
    public void setClassList(List<ObjectLocation> list)
    {
        content.addAllocationNodes(list);
    }

    public void setSelection(RemovalSelection selection)
    {
        content.setSelection(selection);
    }

    public void setStatus(String status)
    {
        content.setFilterText(status);
    }

    @Override
    public boolean handleEvent(ClientState.Capabilities event)
    {
        // The content view alone decides whether the capabilities event is handled.
        return content.handleEvent(event);
    }
}
