/*
 * Tracks instance counts over time for a user-chosen list of classes and packages, keeping one
 * TelemetryFeed per tracked entry in resultsByClass. While the record toggle is selected, each
 * HeapUsageEvent from the session controller adds one sample per entry. That sample counts live
 * classes, collected classes or both, depending on the liveness mode. The entry selected in
 * TrackedClassesPanel decides which feed becomes the data source, and refreshResults drops feeds
 * whose entries have left the configuration. Feeds are saved to and restored from SessionState in
 * the order of the configured entries. A record-notice card stands in for the chart until data
 * exists.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.data.DataSource;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.welneria.framework.gui.menu.ToolBarBuilder;
import com.zendeno.cli.ExportItem;
import com.zendeno.config.ClassTrackerConfig;
import com.zendeno.model.Configuration;
import com.zendeno.config.options.ViewOptions;
import com.zendeno.config.params.ParameterContext;
import com.zendeno.core.Messages;
import com.zendeno.core.data.SessionState;
import com.zendeno.core.data.feeds.SeriesSource;
import com.zendeno.core.data.feeds.TelemetryFeed;
import com.zendeno.core.datafeed.TelemetryType;
import com.zendeno.core.heap.HeapClassInfo;
import com.zendeno.core.source.events.ClassSetEvent;
import com.zendeno.core.source.events.EventFilter;
import com.zendeno.core.source.events.HeapUsageEvent;
import com.zendeno.core.source.events.SessionEvent;
import com.zendeno.core.source.selection.ClassSelection;
import com.zendeno.core.source.selection.LivenessMode;
import com.zendeno.core.source.sink.EventHolder;
import com.zendeno.core.source.sink.EventSink;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.stacktrace.ActionItem;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.base.view.ViewModels;
import com.zendeno.frontend.base.view.data.DataView;
import com.zendeno.frontend.base.view.data.ViewExtension;
import com.zendeno.frontend.base.view.data.telemetry.SensorView;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.models.telemetry.TelemetryModel;
import com.zendeno.frontend.sections.AllocationView;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.TelemetryKeys;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.toplevel.common.BookmarkSupport;
import com.zendeno.frontend.liveness2.MemoryMessages;
import com.zendeno.frontend.actions2.RecordClassesAction;
import com.zendeno.frontend.actions2.RecordMemoryAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * The tracker that tracks instance counts of individual classes or of all
 * classes in a package.
 */
public class ClassTrackerView extends SensorView
    implements EventSink, ViewListener, TelemetryKeys
{
    /**
     * Card name of the panel that asks the user to start recording; the chart card is named
     * "enabled".
     */
    private static final String RECORD_NOTICE = "recordNotice";

    // CLI parameter
    public static final String CLASS_PARAM = "class";

    private TrackedClassesPanel trackedPanel;
    private CalculatePanel recordNoticePanel;
    private RecordClassesAction recordToggle;
    private ClassTrackerOptionsDialog optionsDialog;

    /**
     * One feed per tracked entry, keyed by Entry equality and filled lazily by getOrCreateResult.
     * Clearing this map is how the view discards all recorded data.
     */
    private Map<ClassTrackerConfig.Entry, TelemetryFeed> resultsByClass;

    public ClassTrackerView(AllocationView ctx, boolean child)
    {
        super(ctx, TelemetryType.CLASS_TRACKER.getTitle(ctx.getFrame().getSessionController()),
                BaseView.disabledPolicy, child);
    }

    public AllocationView getTabContext()
    {
        return (AllocationView)super.getViewContext();
    }

    @Override
    protected void initFields()
    {
        super.initFields();
        // The guard means a repeated initFields call keeps the existing feeds instead of replacing
        // the map.
        if (resultsByClass == null) {
            resultsByClass = new HashMap<ClassTrackerConfig.Entry, TelemetryFeed>();
        }
    }

    public void saveResults(SessionState sessionState)
    {
        // save recorded data if recording is enabled
        if (recordToggle.hasRecordedData()) {
            // Feeds are written in configuration order, with empty ones created for entries that
            // have no data, so loadResults can pair them back to entries by index.
            List<ClassTrackerConfig.Entry> classes = getSessionConf3().getEntries();
            List<TelemetryFeed> feeds = new ArrayList<TelemetryFeed>(classes.size());
            for (ClassTrackerConfig.Entry entry : classes) {
                feeds.add(getOrCreateResult(entry));
            }
            sessionState.setFeeds(feeds);
        }
    }

    public void loadResults(SessionState sessionState)
    {
        // Cleared first, so old feeds are gone even when the session state holds no feeds.
        resultsByClass.clear();
        List<TelemetryFeed> results = sessionState.getFeeds();
        if (results == null) {
            return;
        }

        // The chart card is shown only while the view is active; otherwise the current card stays.
        if (isActive()) {
            showCard("enabled");
        }

        List<ClassTrackerConfig.Entry> classes = getSessionConf3().getEntries();
        // Pairs feeds with entries by position, so the configuration must list entries in the same
        // order and number as when saveResults wrote them. For example, the second entry gets the
        // second feed.
        for (int i=0; i<classes.size(); i++) {
            resultsByClass.put(classes.get(i), results.get(i));
        }
    }

    @Override
    protected void addCliParameters(List<ExportItem> exportItems)
    {
        super.addCliParameters(exportItems);
        exportItems.add(new ExportItem(CLASS_PARAM,
                MemoryMessages.getString("tracked.class.selection.console")));
    }

    @Override
    public boolean applyParameters(Properties params, ParameterContext helper)
    {
        // Base parameters are applied first, and a failure there skips the class lookup.
        if (!super.applyParameters(params, helper)) {
            return false;
        }
        String classParam = params.getProperty(CLASS_PARAM, null);
        if (classParam != null) {
            // An unknown class name fails the whole parameter set; the panel has already printed
            // the error.
            if (!trackedPanel.selectClassByName(classParam)) {
                return false;
            }
        }
        // Runs even without a class parameter, so the data source follows the current combo
        // selection.
        refreshResults();
        return true;
    }

    public void addClassSelection(ClassSelection classSelection, LivenessMode mode)
    {
        ClassTrackerConfig conf = getSessionConf3();

        // With recorded data present, only a liveness mode change forces a reset. Adding another
        // class under the same mode keeps the existing data.
        if (recordToggle.hasRecordedData()) {
            // if recording, then ask before we reset - need confirmation
            boolean needConfirmation = false;
            boolean reset = false;

            if (mode != null && mode != conf.getLivenessMode()) {
                needConfirmation = true;
                reset = true;
            }

            // Declining leaves both the configuration and the recorded data untouched.
            if (needConfirmation && !confirmReset(MemoryMessages.getString("different.liveness.type.recorded.message"))) {
                return;
            }
            if (reset) {
                // Drops every feed, because the existing samples were counted under the other
                // liveness mode.
                resultsByClass.clear();
            }
        }

        // A null mode keeps the configured liveness mode.
        if (mode != null) {
            conf.setLivenessMode(mode);
        }
        ClassTrackerConfig.Entry entry =
            AddClassDialogHelper.fromSelection(classSelection, ((MainFrame)getFrame()).getSessionPanel());
        List<ClassTrackerConfig.Entry> classes = conf.getEntries();

        // Uses Entry equality, so selecting an already tracked class only selects it again in the
        // combo.
        if (classes.contains(entry)) {
            if (!recordToggle.hasRecordedData()) {
                // if already tracked, we might still need to refresh
                // the tracker's combo box because the liveness mode may
                // have changed
                trackedPanel.refresh();
            }
        } else {
            classes.add(entry);
            trackedPanel.refresh();
        }
        trackedPanel.selectClass(entry);

        // Saved after both the mode and the entry list have changed, so they persist together.
        Configuration.getInstance().save();

        // start recording if it is not active yet
        if (!recordToggle.isSelected()) {
            // The toggle is selected before recording starts, so handleEvent accepts heap events
            // from then on.
            recordToggle.setSelected(true);
            startRecording(true);
        }
        refreshLayout();
    }

    private boolean confirmReset(String mainMessage)
    {
        // The default text is used when the message key has no localized value.
        String msg = mainMessage + "\n\n" +
            MemoryMessages.getStringOrDefault(
                    "class.tracker.reset.message",
                    "If you add your selection to the class tracker, all data in the class tracker will be cleared.\n\n" +
                    "Do you want to proceed?");
        DialogOption option = Resources.showConfirmDialog(this,
                ActionLabels.getString("confirm.reset.alert"),
                msg,
                DialogOption.PROCEED, DialogOption.CANCEL, 3);
        // Only a positive option counts as consent; any other option returns false.
        return option.isPositive();
    }

    protected ClassTrackerView2 createView()
    {
        return new ClassTrackerView2(this);
    }

    @Override
    public ViewModels.ViewModelSource<TelemetryModel> createModelSource()
    {
        return () -> new TelemetryModel((MainFrame)getFrame());
    }

    @Override
    public void attachListener()
    {
        super.attachListener();

        resetDisplay();
        recordToggle.refreshState();

        // With no feeds the record notice is shown. Otherwise the combo is rebuilt, and through
        // refreshResults that also resets the data source.
        if (resultsByClass.isEmpty()) {
            showCard(RECORD_NOTICE);
        } else {
            trackedPanel.refresh();
        }
        // Recording cannot be toggled while a snapshot is being opened.
        recordToggle.setEnabled(!((MainFrame)getFrame()).getSessionController().isOpeningSnapshot());
    }

    @Override
    public ViewOptions getViewOptions()
    {
        return getEventBus().getViewOptions();
    }

    @Override
    public void resetCursor()
    {
        super.resetCursor();

        // Disables and deselects recording and drops all feeds, so the next attachListener shows
        // the record notice again.
        recordToggle.setEnabled(false);
        recordToggle.setSelected(false);
        resultsByClass.clear();
    }

    @Override
    public void updateView()
    {
        super.updateView();
        // With the record notice showing there is nothing to plot, so the data source is removed;
        // otherwise fresh heap usage is requested.
        if (getCurrentCard().equals(RECORD_NOTICE)) {
            setDataSource((DataSource)null);
        } else {
            stopRecordingIfIdle();
        }
    }

    @Override
    public void handleEvent(EventHolder holder)
    {
        // Events that arrive while recording is off are ignored and add no sample.
        if (!recordToggle.isSelected()) {
            return;
        }
        SessionEvent ev = holder.getEvent();
        // Counts are sampled on the calling thread. The view refresh is queued on the Swing event
        // thread, and only when the view is showing.
        if (ev instanceof HeapUsageEvent) {
            updateCounts((ClassSetEvent)ev);
            if (isShowing()) {
                SwingUtilities.invokeLater(() -> {
                    ((MainFrame)getFrame()).getViewRefresher().refresh(ClassTrackerView.this);
                });
            }
        }
    }

    private void updateCounts(ClassSetEvent ev)
    {
        // Every entry gets exactly one sample per event; an entry that matches no class records
        // zero.
        LivenessMode mode = getSessionConf3().getLivenessMode();
        for (ClassTrackerConfig.Entry entry : getSessionConf3().getEntries()) {
            TelemetryFeed feed = getOrCreateResult(entry);
            int instanceCount = 0;
            SessionPanel sessionProbe = ((MainFrame)getFrame()).getSessionPanel();
            // LIVE counts live classes, GCED counts collected ones, and ALL adds both. For
            // example, 5 live and 3 collected instances give 8 under ALL. Any other mode records
            // zero.
            if (ev instanceof HeapUsageEvent &&
                    (mode == LivenessMode.LIVE || mode == LivenessMode.ALL)) {
                instanceCount += countInstances(entry, ev.getLiveClasses());
            }

            if (ev instanceof HeapUsageEvent &&
                    (mode == LivenessMode.GCED || mode == LivenessMode.ALL)) {
                instanceCount += countInstances(entry, ((HeapUsageEvent)ev).getCollectedClasses());
            }
            // The sample is stamped with the session panel's current time, and feed listeners are
            // notified on the Swing event thread.
            feed.getSeries((SeriesSource)feed)
                .addValue(instanceCount,
                        sessionProbe.getCurrentTime());
            EdtRunner.runOnEdt(feed::fireDataChanged);
        }
    }

    private int countInstances(ClassTrackerConfig.Entry entry, Set<HeapClassInfo> data)
    {
        int instances = 0;

        // Entries that are neither class nor package entries count as zero.
        if (entry instanceof ClassTrackerConfig.ClassEntry) {
            instances = countExactClass(entry, data);
        } else
        if (entry instanceof ClassTrackerConfig.PackageEntry) {
            instances = countPackage(entry, data);
        }

        return instances;
    }

    private int countExactClass(ClassTrackerConfig.Entry entry, Set<HeapClassInfo> data)
    {
        String qname = entry.getName();
        SessionPanel sessionProbe = ((MainFrame)getFrame()).getSessionPanel();
        // Returns the count of the first class whose resolved name equals the entry name exactly,
        // so subclasses and other classes of the package are not counted.
        for (HeapClassInfo info : data) {
            if (info.getClassName(sessionProbe).equals(qname)) {
                return (int)info.getInstanceCount();
            }
        }
        return 0;
    }

    private int countPackage(ClassTrackerConfig.Entry entry, Set<HeapClassInfo> data)
    {
        // The trailing dot keeps the match to whole package segments. For entry com.foo,
        // com.foo.Bar and com.foo.sub.Baz both count, including subpackages, while com.foobar.Baz
        // does not.
        String packageName = entry.getName() + ".";
        SessionPanel sessionProbe = ((MainFrame)getFrame()).getSessionPanel();
        // Summed as a long and narrowed to int on return.
        long instances = 0;
        for (HeapClassInfo info : data) {
            if (info.getClassName(sessionProbe).startsWith(packageName)) {
                instances += info.getInstanceCount();
            }
        }
        return (int)instances;
    }

    @Override
    protected void addViewParameters(List<ActionItem> actions)
    {
        ClassTrackerConfig conf = getSessionConf3();
        // The liveness mode is listed ahead of the base parameters.
        actions.add(
                new ActionItem(Messages.getString("liveness.mode.parameter.label"),
                        "livenessMode",
                        conf.getLivenessMode().toString()));
        super.addViewParameters(actions);
    }

    @Override
    protected ViewExtension createViewExtension()
    {
        return new BookmarkSupport(this);
    }

    @Override
    protected void addMenuActions(MenuBuilder menuBuilder)
    {
        super.addMenuActions(menuBuilder);
        menuBuilder.addAction(recordToggle, MenuBuilder.RECORDING_GROUP);
    }

    @Override
    protected void addToolBarActions(ToolBarBuilder toolBarBuilder)
    {
        super.addToolBarActions(toolBarBuilder);
        toolBarBuilder.addToggle(recordToggle, ToolBarBuilder.RECORDING_GROUP);
    }

    @Override
    protected String getViewName()
    {
        return getName();
    }

    @Override
    public int getPriority()
    {
        return ((MainFrame)getFrame()).getDefaultPriority();
    }

    @Override
    public boolean supportsKey(String key)
    {
        // A view that is neither recording nor showing accepts no keys; otherwise only heapUsage
        // is accepted.
        if (!recordToggle.isSelected() &&
            !isShowing()) {
            return false;
        }
        return key.equals("heapUsage");
    }

    @Override
    protected void createActions()
    {
        super.createActions();
        // This toggle's selection gates handleEvent. Its recorded-data flag decides whether
        // saving, resetting on a mode change and undocking apply.
        recordToggle = new RecordClassesAction(this);
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        trackedPanel = new TrackedClassesPanel(this);
        recordNoticePanel = new CalculatePanel<>(
                this, recordToggle,
                MemoryMessages.format("press.record.classes.label", "*"));
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        // The record notice is registered as a card, and the tracked class panel is docked at the
        // top of the content panel whichever card shows.
        addCard(recordNoticePanel, RECORD_NOTICE);
        getContentPanel().add(trackedPanel, "North");
        applyBorder();
        // Restored feeds switch straight to the chart instead of the record notice.
        if (!resultsByClass.isEmpty()) {
            showCard("enabled");
        }
    }

    @Override
    protected void registerListeners()
    {
        super.registerListeners();

        SessionController ctrl = ((MainFrame)getFrame()).getSessionController();
        // Registered both as a key listener and as the consumer that receives HeapUsageEvent in
        // handleEvent.
        ctrl.addListener((TelemetryKeys)this);
        ctrl.addConsumer(HeapUsageEvent.class, this);
    }

    @Override
    public boolean isAlwaysRecording()
    {
        return true;
    }

    public void startRecording(boolean recording)
    {
        if (recording) {
            // Turns on the tab's memory recording if it is off, by invoking the toggle's action
            // directly.
            RecordMemoryAction toggle = getTabContext().getRecordingToggle();
            if (!toggle.isSelected()) {
                toggle.actionPerformed(new ActionEvent(this, 0, null));
            }
            showCard("enabled");
            setDataSource(getModelHolder());
        }
    }

    public boolean showOptions()
    {
        MainFrame frontend = (MainFrame)getFrame();
        if (optionsDialog == null) {
            optionsDialog = new ClassTrackerOptionsDialog(frontend);
        }
        frontend.getSessionController().requestHeapUsage();
        optionsDialog.setDialogVisible(true);
        if (optionsDialog.isCanceled()) {
            return false;
        }
        // Only a liveness mode change clears the feeds. After entry edits, feeds of entries that
        // stay tracked are kept, and refreshResults prunes the rest.
        if (optionsDialog.isSelectionChanged()) {
            resultsByClass.clear();
        }
        trackedPanel.refresh();
        if (isShowing()) {
            frontend.getViewRefresher().refresh(this);
        }
        return true;
    }

    /**
     * Removes the results of entries that are no longer tracked and shows the
     * feed of the selected entry.
     */
    public void refreshResults()
    {
        // remove the results of entries that are no longer tracked
        List<ClassTrackerConfig.Entry> usedTaggedNodes = getSessionConf3().getEntries();
        // Removing through the iterator lets the key set shrink during the loop without a
        // ConcurrentModificationException.
        for (Iterator<ClassTrackerConfig.Entry> it = resultsByClass.keySet().iterator(); it.hasNext();) {
            ClassTrackerConfig.Entry entry = it.next();
            if (!usedTaggedNodes.contains(entry)) {
                it.remove();
            }
        }

        // show the feed of the selected entry, creating it if necessary
        setDataSource(getOrCreateResult(trackedPanel.getSelectedClass()));
        ((ClassTrackerView2)getDataView()).refreshDisplay();
    }

    protected ClassTrackerConfig getSessionConf3()
    {
        return ((MainFrame)getFrame()).getSessionConf().getClassTrackerConfig();
    }

    private TelemetryFeed getOrCreateResult(ClassTrackerConfig.Entry entry)
    {
        // On the first request for an entry, an empty feed named after it is created, initialized
        // and cached, so equal entries share one feed afterwards.
        TelemetryFeed feed = resultsByClass.get(entry);
        if (feed == null) {
            feed = new TelemetryFeed(((MainFrame)getFrame()).getSessionController(),
                    entry.getFeedName());
            feed.initialize();
            resultsByClass.put(entry, feed);
        }
        return feed;
    }

    private void stopRecordingIfIdle()
    {
        SessionController ctrl = ((MainFrame)getFrame()).getSessionController();
        // Requests fresh heap usage only when connected and not opening a snapshot.
        if (ctrl.isConnected() && !ctrl.isOpeningSnapshot()) {
            ctrl.requestHeapUsage();
        }
    }

    @Override
    public boolean canApplyFilter(EventFilter.EventFilterItem eventFilterItem)
    {
        // Event filters may be applied only while no feeds exist.
        return resultsByClass.isEmpty();
    }

    @Override
    protected boolean isUndockable()
    {
        // Undocking needs recorded data; before the toggle exists, the view is not undockable.
        return recordToggle != null && recordToggle.hasRecordedData();
    }

    @Override
    protected DataView createDataView()
    {
        return createView();
    }

    @Override
    public ViewContext getViewContext()
    {
        // Narrows the view context to the owning AllocationView, the same object getTabContext
        // returns.
        return getTabContext();
    }
}
