/*
 * Hosts an allocation view inside a memory view and forwards most lifecycle, filtering and
 * recording calls to an AllocationView2 delegate made by a subclass. It switches between three
 * card layers: a record notice shown while allocations are not recorded, a loading panel, and the
 * delegate's own panel as the default. Recording starts through checkAllocationsAllowed or the
 * startRecording methods, which set a waiting flag and start a one-shot timer; if the flag is
 * still set when the timer fires, the loading layer appears. The flag is written and read under
 * the delegate's monitor.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.model.snapshot.RecordingEvents;
import com.zendeno.core.model.snapshot.nodes.ProfilingNode;
import com.zendeno.core.model.snapshot.nodes.ProfilingTreeNode;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.ui.widgets.views.HeaderBar;
import com.zendeno.frontend.ui.widgets.views.LoadingPanel;
import com.zendeno.frontend.ui.widgets.views.RecordButton;
import com.zendeno.frontend.ui.widgets.views.ViewBase;
import com.zendeno.frontend.ui.widgets.views.actions.RecordAction;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.MemoryView;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.views2.ViewAvailability;
import com.zendeno.frontend.views2.common.calltree2.filter.TreeNodeModel;
import com.zendeno.frontend.views2.common.stacktrace.LayerPanel;
import com.zendeno.settings.SessionConfig;

import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

public abstract class AllocationView extends ViewBase<SessionFrame> implements
        ExportableView.ExportViewProvider<SessionFrame>, ProfilingDataListener, FeatureSupport {
    /**
     * Card names shared by addCard and the state and sub-state switches; each must match the name
     * its card was added with.
     */
    private static final String WAIT_LAYER = "wait";

    private static final String RECORD_NOTICE_LAYER = "recordNotice";

    private static final String DEFAULT_LAYER = "default";

    /**
     * Set true by beginRecording and by setWaiting; the wait timer reads it under the delegate's
     * lock.
     */
    private boolean waiting = false;

    private String label;

    private boolean sortable;

    private RecordButton recordNoticeView;

    private LoadingPanel waitPanel;

    private RecordAction recordButton;

    private AllocationView2 delegate;

    private Timer waitTimer;

    /**
     * Static so it can run inside the super constructor call; it takes the view manager's
     * availability, casts it to ViewAvailability, turns on call recording and returns it as the
     * view column.
     */
    private static ViewColumn<SessionFrame> createSessionView(MemoryView memoryView) {
        ViewAvailability avail = (ViewAvailability) memoryView.getViewManager()
                .getAvailability();
        avail.setCallRecording(true);
        return avail;
    }

    /**
     * The delegate only exists once initComponents has run, so setName relies on initialize()
     * having reached that step.
     */
    public AllocationView(MemoryView memoryView) {
        super(memoryView, createSessionView(memoryView));
        initialize();
        setName(delegate.getName());
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    @Override
    public ExportableView<SessionFrame> getExportView() {
        return delegate;
    }

    protected abstract AllocationView2 createDelegate();

    protected AllocationView2 getDelegate() {
        return delegate;
    }

    @Override
    protected void initModel() {
        super.initModel();
        this.recordButton = new RecordAction(this);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isSortable() {
        return sortable;
    }

    @Override
    public String getTitle() {
        return delegate.getTitle();
    }

    public String getStatusText() {
        return delegate.getAllocationFilter();
    }

    /**
     * The record notice replaces the tree only when allocations are not recorded, no snapshot is
     * open and the filter panel's filter is off. In every case the delegate is left disabled until
     * resetToDefault turns it back on.
     */
    @Override
    public void onActivate() {
        super.onActivate();
        delegate.onActivate();

        SessionFrame frame = getFrame();
        if (!frame.getSessionConf().isRecordAllocations()
                && !frame.getController().isSnapshotOpen()
                && !getMainWindow().getFilterPanel().isFilterEnabled()) {
            setState(RECORD_NOTICE_LAYER);
            recordButton.setEnabled(false);
        } else {
            enableRecording();
        }
        delegate.setEnabled(false);
    }

    /**
     * True only after enableRecording has set the "enabled" state and the delegate's panel is the
     * shown sub-state.
     */
    public boolean isAllocationsActive() {
        return getState().equals("enabled")
                && getSubState().equals(DEFAULT_LAYER);
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        delegate.onDeactivate();
    }

    @Override
    public void onHide() {
        super.onHide();
        delegate.onHide();
    }

    /**
     * Switches back to the delegate panel only while allocation tracking is on in the session
     * config.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        if (getFrame().getSessionConf().isAllocationTrackingEnabled()) {
            resetToDefault();
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        delegate.onClose();
    }

    /**
     * A no-op when the default layer is already shown; otherwise it shows it and re-enables the
     * delegate and its controls, which onActivate left disabled.
     */
    public void resetToDefault() {
        if (!getSubState().equals(DEFAULT_LAYER)) {
            setSubState(DEFAULT_LAYER);
            delegate.setControlsEnabled(true);
            delegate.setEnabled(true);
        }
    }

    @Override
    protected void registerCommands(MenuBuilder menu) {
        super.registerCommands(menu);
        menu.add(getMainWindow().getFilterPanel(), MenuBuilder.GROUP_DEFAULT);
        menu.add(getRecordButton(), MenuBuilder.GROUP_DEFAULT);
    }

    @Override
    protected void registerMenuItems(ToolBarBuilder buttons) {
        super.registerMenuItems(buttons);
        buttons.add(getMainWindow().getFilterPanel(), ToolBarBuilder.PRIORITY_HIGH);
        buttons.add(getRecordButton(), ToolBarBuilder.PRIORITY_LOW);
    }

    /**
     * The delegate is created first because the label, the sortable flag and the wait panel text
     * all come from it; a delegate named "Hot Spots" gives the label "hot spots" and the text "
     * Preparing hot spots".
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void initComponents() {
        delegate = createDelegate();
        label = delegate.getName().toLowerCase();
        sortable = delegate.isReady();
        recordButton.initialize();

        waitPanel = new LoadingPanel<>(this, " Preparing " + label);

        super.initComponents();
        recordNoticeView = new RecordButton<>(this, getMainWindow().getFilterPanel(),
                "Press", "to record allocation data");

        // the wait layer is only shown if the data has not arrived before the timer fires
        waitTimer = new Timer(300, e -> {
            synchronized (delegate) {
                if (waiting) {
                    setSubState(WAIT_LAYER);
                }
            }
        });
        waitTimer.setRepeats(false);
    }

    @Override
    protected void attachListeners() {
        super.attachListeners();
        getMainWindow().getFilterPanel().addPropertyChangeListener(this);
        getFrame().getController().addProfilingListener(this);
    }

    protected MemoryView getMainWindow() {
        return (MemoryView) getParentView();
    }

    @Override
    public void onDisplay() {
        super.onDisplay();
    }

    /**
     * The three cards are added before setInitialState so that any layer it selects already
     * exists.
     */
    @Override
    protected void buildLayers() {
        super.buildLayers();
        addCard((JComponent) recordNoticeView, RECORD_NOTICE_LAYER);
        addCard(waitPanel, WAIT_LAYER);
        addCard(new LayerPanel<SessionFrame>(this, delegate) {
            // The delegate gets its display callback before the panel's own show handling runs.
            @Override
            public void onShow() {
                AllocationView.this.delegate.onDisplay();
                super.onShow();
            }

            @Override
            protected boolean isInteractive() {
                return false;
            }
        }, DEFAULT_LAYER);
        setInitialState();
    }

    /**
     * The flag is set and the timer started under the delegate's lock, so the timer callback sees
     * either the old or the new state, never a half-done update; the main window is then asked to
     * refresh all views.
     */
    @SuppressWarnings("unchecked")
    private void beginRecording() {
        synchronized (delegate) {
            this.waiting = true;
            waitTimer.start();
            getMainWindow().refreshAll(true);
        }
    }

    public void setRecordingEnabled(boolean enabled) {
        delegate.reload(false, enabled, false);
    }

    /**
     * The recording settings live in the memory view's summary panel, not in this view.
     */
    private AllocationSessionModel2 getSessionModel() {
        return getMainWindow().getSummaryPanel();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected HeaderBar createLayout() {
        return wrapRecordButton(recordButton);
    }

    public void updateClassList(List<ObjectLocation> filterItems) {
        delegate.filterCallTree(filterItems);
    }

    public void updateSelection(TreeNodeModel selection) {
        delegate.applyTreeFilter(selection);
    }

    public void setStatusFilter(String nameFilter) {
        delegate.applyNameFilter(nameFilter);
    }

    /**
     * Only the "allocations" feature is ever supported, and only while the view is showing, active
     * and the session tracks allocations; the null check on the session comes before its use, so
     * short-circuiting prevents a null dereference.
     */
    @Override
    public boolean isSupported(String feature) {
        SessionFrame frame = getFrame();
        SessionConfig session = frame.getSessionConf();
        return feature.equals("allocations") && isShowing()
                && isAllocationsActive() && session != null
                && session.isAllocationTrackingEnabled();
    }

    /**
     * A "record" event whose new value is true switches to the enabled state; any other event,
     * including a false record event, goes to the base class. The cast expects the new value of a
     * record event to be a non-null Boolean.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("record")
                && (Boolean) e.getNewValue()) {
            enableRecording();
        } else
            super.propertyChange(e);
    }

    private void enableRecording() {
        setState("enabled");
        recordButton.setEnabled(true);
    }

    public RecordAction getRecordButton() {
        return recordButton;
    }

    /**
     * Refuses with a message when a snapshot is open and its properties contain the
     * disableAllocationsMonitor key, whatever its value. Otherwise it requests heap usage data,
     * marks the summary panel as recording unless the application runs headless, begins recording
     * only if the model reports no active recording, and registers the delegate with the frame's
     * menus.
     */
    @Override
    public boolean checkAllocationsAllowed() {
        SessionFrame frame = getFrame();
        ProfilingController controller = frame.getController();
        if (controller.isSnapshotOpen()
                && frame.getSessionConf().getProperties()
                        .containsKey("disableAllocationsMonitor")) {
            IconLoader.showMessage(getWindow(),
                    "This feature was disabled for the current snapshot.", null,
                    2);
            return false;
        }
        controller.requestHeapUsageData();
        AllocationSessionModel2 model = getSessionModel();
        if (!FrontendApplication.getInstance().isHeadless())
            model.setRecording(true);
        if (!model.isRecordingActive()) {
            beginRecording();
        }
        getFrame().createMenus().registerView(delegate);
        return true;
    }

    /**
     * Copies the summary panel's scope and class selection into the delegate. A named filter gets
     * its target node only when the lookup returns a ProfilingTreeNode; a cleared selection passes
     * a null filter.
     */
    public void applyRecordingSettings() {
        AllocationSessionModel2 model = getSessionModel();
        delegate.setLivenessMode(model.getScope());
        if (model.isSelectionCleared()) {
            delegate.setSelection((ClassFilter) null);
        } else {
            ClassFilter filter = model.getClassFilter();
            if (filter.hasName()) {
                ProfilingNode node = model.findNodeByName(filter.getName());
                if (node != null && node instanceof ProfilingTreeNode)
                    filter.setTarget((ProfilingTreeNode) node);
            }
            delegate.setSelection(filter);
        }
        // The lambda calls getFilterText and getScope when it runs, so it applies the model's
        // values at that time, not at the time of this call.
        IconLoader.applyLater(() -> {
            delegate.applyFilter(model.getFilterText(), model.getScope());
        });
    }

    /**
     * Recording begins only when the summary panel accepts the class filter; the result tells the
     * caller whether it started.
     */
    public boolean startRecordingClasses(ClassItem[] classes, ObjectScope scope) {
        prepareRecording();
        if (getSessionModel().applyClassFilter(classes, scope, getWindow())) {
            beginRecording();
            return true;
        }
        return false;
    }

    /**
     * Same flow as startRecordingClasses, but with a package filter string.
     */
    public boolean startRecordingPackage(String classes, ObjectScope scope) {
        prepareRecording();
        if (getSessionModel().applyPackageFilter(classes, scope, getWindow())) {
            beginRecording();
            return true;
        }
        return false;
    }

    @Override
    public boolean handleEvent(RecordingEvents.RecordedState state) {
        return delegate.handleEvent(state);
    }

}
