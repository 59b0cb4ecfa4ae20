/*
 * Live memory view that plots, for each tracked class or package, an instance count over time. The
 * tracked items, object source and liveness mode live in the session's CustomView, while the
 * per-item ClassTracker counters live in dataByItem, created lazily by getOrCreateCounter and
 * cleared when a session starts or the recorded settings change. Heap responses registered in the
 * constructor arrive in onResponse, and updateCounts appends one sample per item at the session's
 * current time. refreshView2 drops counters of items that are no longer tracked and shows the
 * counter of the item selected in TrackedItemsPanel. recordToggle gates all updates, and until
 * recording is switched on the record-notice card is shown instead of the graph.
 */
package com.zendeno.frontend.views.memory.classtracker;

import com.welneria.framework.gui.ProceedCancelChoice;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.DefaultResponse;
import com.zendeno.core.comm.response.RecordResponse;
import com.zendeno.core.comm.response.RecordedHeapUsageData;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.stats.ClassTracker;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.d.b.charts.AbstractView;
import com.zendeno.frontend.d.b.charts.RowModel;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.viewsettings.AbstractTimeAxisSettings;
import com.zendeno.frontend.viewsettings.ClassTrackerSettings;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.views.LiveMemoryView;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.ui.BookmarkController;
import com.zendeno.frontend.tree2.AllObjectsView;
import com.zendeno.frontend.memory.controls.ClassTrackerRecordAction;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;
import com.zendeno.session.config.ClassItem;
import com.zendeno.session.config.CustomView;
import com.zendeno.session.view.GraphView;
import com.zendeno.session.config.PackageItem;
import com.zendeno.session.config.TrackedItem;
import com.zendeno.chart.options.ObjectSource;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ClassTrackerView extends AbstractView
        implements ResponseListener,
        ViewKeys
{
    private static final String VIEW_KEY = "zendeno.views.memory.classTracker";
    /**
     * Returned by getViewSettings when there is no session, so callers still get a settings
     * object.
     */
    private static final GraphView EMPTY_DATA = new CustomView();
    private static final ViewAvailability DEFAULT_HELPER = new ViewAvailability();
    /**
     * Card name compared in performDefaultAction to tell whether the notice or the graph is
     * showing.
     */
    private static final String RECORD_NOTICE = "recordNotice";

    private TrackedItemsPanel selectionPanel;
    private TextButtonPanel recordButton;
    private ClassTrackerRecordAction recordToggle;
    private ClassTrackerOptionsDialog optionsDialog;
    /**
     * Maps each TrackedItem to its ClassTracker, matched by the item's equals and hashCode. It is
     * assigned in createCards, and every method that reads or clears it depends on that having
     * run.
     */
    private Map dataByItem;

    public ClassTrackerView(LiveMemoryView owner)
    {
        super(owner,
                StatisticType.CLASS_TRACKER.create(((FrontendFrame) owner.getSession()).getSessionControl()),
                DEFAULT_HELPER);

        FrontendFrame frame = (FrontendFrame) getSession();
        ProfilingSessionController controller = frame.getSessionControl();
        // Both response types are registered; onResponse keeps only the one that matches the
        // configured object source.
        controller.addMessageHandler(RecordedHeapUsageData.class, this);
        controller.addMessageHandler(DefaultResponse.class, this);
        setPanelName(getTitle());
    }

    /**
     * Fills <code>data</code> with the counters of all tracked items while
     * recording.
     *
     * @param data current data to be filled.
     */
    public void sendTrackedItems(ProfileData data)
    {
        // Does nothing unless recording, so the profile data keeps whatever records it already
        // had.
        if (!recordToggle.isRecording()) {
            return;
        }

        // Builds one counter per tracked item in configuration order; three items give a list of
        // three counters, index-matched to the items.
        List temp_items = getTrackerData().getItems();
        List counters = new ArrayList(temp_items.size());
        for (Iterator items_itr = temp_items.iterator(); items_itr.hasNext(); ) {
            TrackedItem current = (TrackedItem) items_itr.next();
            counters.add(getOrCreateCounter(current));
        }
        data.setRecords(counters);
    }

    /**
     * @param data the data which holds the counters of the tracked items.
     */
    public void applyCounts(ProfileData data)
    {
        // Counters are rebuilt from data, so counters from before this call are dropped even when
        // the records turn out to be missing.
        dataByItem.clear();

        // Counters may be missing.
        List counters = data.getRecords();
        if (counters == null) {
            return;
        }
        setCurrentCard("enabled");

        List<TrackedItem> items = getTrackerData().getItems();
        // Pairs items and counters by index, relying on the records being in the same order as the
        // item list, as sendTrackedItems produces them.
        for (int i = 0; i < items.size(); i++) {
            dataByItem.put(items.get(i), counters.get(i));
        }
        selectionPanel.refresh();
    }

    public void addSelection(ClassFilter filter,
                             ObjectSource source,
                             LivenessMode mode)
    {
        CustomView data = getTrackerData();

        // While recording, settings that differ from the recorded ones need a confirmation
        if (recordToggle.isRecording()) {
            boolean changed_settings = false;

            // Check if same object source
            if (source != data.getObjectSource()) {
                if (!confirmReplace("object type")) {
                    return;
                }
                changed_settings = true;
            }

            // Check if same liveness mode
            if (!changed_settings) {
                if (mode != null) {
                    if (mode != data.getLivenessMode()) {
                        if (!confirmReplace("liveness type")) {
                            return;
                        }
                        changed_settings = true;
                    }
                }
            }

            // Clear old counters if settings changed
            if (changed_settings) {
                dataByItem.clear();
            }
        }

        // Apply new global settings
        data.setObjectSource(source);
        // A null mode keeps the stored liveness mode.
        if (mode != null) {
            data.setLivenessMode(mode);
        }

        // Add selected item
        FrontendFrame frame = (FrontendFrame) getSession();
        TrackedItem item = AddTrackedItemDialog.createTrackedItem(filter,
                frame.getSessionView());
        List items = data.getItems();
        // An item equal to one already tracked is not added twice; the panel is refreshed only
        // when not recording, and the existing entry is selected in either case.
        if (items.contains(item)) {
            if (!recordToggle.isRecording()) {
                selectionPanel.refresh();
            }
        } else {
            items.add(item);
            selectionPanel.refresh();
        }
        selectionPanel.selectItem(item);

        // Immediately save the configuration.
        ConfigStore.getInstance().saveDefault();

        // Immediately enable recording.
        if (!recordToggle.isSelected()) {
            recordToggle.setSelected(true);
            setRecording(true);
        }

        refreshView();
    }

    private boolean confirmReplace(String property)
    {
        String message =
                "A different " +
                property +
                " is currently being recorded.\n\n" +
                "If you add your selection to the class tracker, all " +
                "data in the class tracker will be cleared.\n\n" +
                "Do you want to proceed?";
        // Returns true only when the user picks PROCEED; the property text is inserted into the
        // question.
        ProceedCancelChoice result =
                (ProceedCancelChoice) FrontendUtil.askEnumOption(
                        this,
                        message,
                        ProceedCancelChoice.PROCEED,
                        ProceedCancelChoice.CANCEL,
                        JOptionPane.QUESTION_MESSAGE);
        return result.isProceed();
    }

    protected ClassTrackerTable createTable()
    {
        return new ClassTrackerTable(this);
    }

    @Override
    protected AbstractTimeAxisSettings createTimeAxisSettings()
    {
        return new ClassTrackerSettings((FrontendFrame) getSession());
    }

    @Override
    public void onSessionStart()
    {
        super.onSessionStart();

        // Clear tracking data for the new session.
        reloadStore();
        // A new session starts with no counters and shows the record notice until recording is
        // switched on.
        dataByItem.clear();
        recordToggle.resetStarted();

        // Show the record notice.
        setCurrentCard("recordNotice");

        // The toggle is enabled exactly when getDefaultAction() returns false.
        recordToggle.setEnabled(!((FrontendFrame) getSession()).getSessionControl().getDefaultAction());
    }

    @Override
    public GraphView getViewSettings()
    {
        Session session = ((FrontendFrame) getSession()).getSession2();
        // Without a session the placeholder settings are used.
        if (session == null) {
            return EMPTY_DATA;
        } else {
            return session.getClassTrackerConfig();
        }
    }

    @Override
    public void onSessionStop()
    {
        super.onSessionStop();

        // Deselecting the toggle makes onResponse ignore any response that arrives after the
        // session stopped.
        recordToggle.setEnabled(false);
        recordToggle.setSelected(false);
    }

    public void performDefaultAction()
    {

        // While the record notice is showing, the default action opens the options dialog;
        // otherwise it requests fresh heap data.
        if (getCurrentCard().equals(RECORD_NOTICE)) {
            editOptions();
        } else {
            toggleRecording();
        }
    }

    @Override
    public void onResponse(ResponseEvent e)
    {
        // Only update counts while recording
        if (!recordToggle.isSelected()) {
            return;
        }

        ProfilingData resp = e.getResponse();

        ObjectSource source = getTrackerData().getObjectSource();

        // ALL_OBJECTS uses only DefaultResponse and, when the view is showing, queues a status bar
        // refresh on the event thread; RECORDED_OBJECTS uses only RecordedHeapUsageData and queues
        // no status refresh.
        switch (source) {
            case ALL_OBJECTS:
                if (!(resp instanceof DefaultResponse)) {
                    break;
                }

                updateCounts((RecordResponse) resp);

                if (!isShowing()) {
                    break;
                }

                SwingUtilities.invokeLater(new ViewRefreshTask(this));
                break;

            case RECORDED_OBJECTS:
                if (!(resp instanceof RecordedHeapUsageData)) {
                    break;
                }

                updateCounts((RecordResponse) resp);
                break;
        }
    }

    /**
     * @param heap_usage heap usage data from which the counts of all tracked
     * items are taken
     */
    private void updateCounts(RecordResponse heap_usage)
    {
        // Because && binds tighter than ||, a DefaultResponse always counts its records, while
        // RecordedHeapUsageData counts records for LIVE or ALL and heap values for GCED or ALL.
        // For example, with mode ALL, a class with 10 matches in the records and 4 in the heap
        // values gets 14.
        LivenessMode mode = getTrackerData().getLivenessMode();

        for (Iterator items_itr = getTrackerData().getItems().iterator();
             items_itr.hasNext(); ) {
            TrackedItem current = (TrackedItem) items_itr.next();

            ClassTracker counter = getOrCreateCounter(current);

            int current_value = 0;
            if (heap_usage instanceof DefaultResponse ||
                    heap_usage instanceof RecordedHeapUsageData &&
                            (mode == LivenessMode.LIVE || mode == LivenessMode.ALL)) {

                current_value += countInstances(current, heap_usage.getRecords());
            }


            if (heap_usage instanceof RecordedHeapUsageData &&
                    (mode == LivenessMode.GCED || mode == LivenessMode.ALL)) {

                current_value += countInstances(current,
                                                ((RecordedHeapUsageData) heap_usage).getHeapValues());
            }

            // Appends one point, the summed count, at the session's current time.
            counter.getSeriesData(counter).addValues(new int[] {current_value},
                    new int[] {((FrontendFrame) getSession()).getSessionView()
                            .getCurrentTime()});
            // Each counter is told to update separately, through FrontendUtil.invokeSafely.
            FrontendUtil.invokeSafely(new CountRefreshTask(this, counter));
        }
    }

    /**
     * @param c Set which contains heap items.
     * @return Number of instances which match the current tracked item.
     */
    private int countInstances(TrackedItem current, Set c)
    {
        // Items that are neither a ClassItem nor a PackageItem count as 0.
        int result = 0;
        if (current instanceof ClassItem) {
            result = countClassInstances(current, c);
        } else if (current instanceof PackageItem) {
            result = countPackageInstances(current, c);
        }
        return result;
    }

    /**
     * @param c Set which contains heap items.
     * @return the instance count of the first item whose name is the name in
     * <code>current</code> parameter, else 0.
     */
    private int countClassInstances(TrackedItem current, Set c)
    {
        // Names are resolved with the session's current type info and compared exactly; the first
        // match supplies the count, and any later entry with the same name is ignored.
        String class_name = current.getName();
        ClassLookup cnp = ((FrontendFrame) getSession()).getSessionView()
                .getCurrentTypeInfo();
        for (Iterator c_itr = c.iterator(); c_itr.hasNext(); ) {
            HeapItemSummary current_item = (HeapItemSummary) c_itr.next();
            if (current_item.getName(cnp).equals(class_name)) {
                return (int) current_item.getInstanceCount();
            }
        }

        return 0;
    }

    /**
     * @param c Set which contains heap items.
     * @return summed instance count for all items whose names start with the
     * name in <code>current</code> parameter, else 0
     */
    private int countPackageInstances(TrackedItem current, Set c)
    {
        // The sum is held as a long while adding and narrowed to int on return.
        long sum = 0;
        // The added dot makes "com.a" match "com.a.B" and "com.a.sub.C" but not "com.ab.C" or a
        // class named exactly "com.a".
        String package_name = current.getName() + ".";
        ClassLookup cnp = ((FrontendFrame) getSession()).getSessionView()
                .getCurrentTypeInfo();
        for (Iterator c_itr = c.iterator(); c_itr.hasNext(); ) {
            HeapItemSummary current_item = (HeapItemSummary) c_itr.next();
            if (current_item.getName(cnp).startsWith(package_name)) {
                sum += current_item.getInstanceCount();
            }
        }

        return (int) sum;
    }

    @Override
    protected void addHtmlItems(List list)
    {
        CustomView data = getTrackerData();
        ObjectSource source = data.getObjectSource();
        list.add(
                new SelectableItem(
                        "Objects",
                        source.toString()));
        // The liveness line is listed only for recorded objects, where liveness applies.
        if (source == ObjectSource.RECORDED_OBJECTS) {
            list.add(
                    new SelectableItem(
                            "Liveness mode",
                            data.getLivenessMode().toString()));
        }

        super.addHtmlItems(list);
    }

    @Override
    protected RowModel createTimeline()
    {
        return new BookmarkController(this);
    }

    @Override
    protected void configureMenu(MenuBuilder b)
    {
        super.configureMenu(b);
        b.addAction(recordToggle, MenuBuilder.NORMAL);
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder b)
    {
        super.configureToolbar(b);
        b.addAction(recordToggle, ButtonBarBuilder.PRIORITY_NORMAL);
    }

    protected String getViewTitle()
    {
        return getName();
    }

    public int getSourceViewCount()
    {
        // Returns the count for the configured source, or 0 for any other source.
        switch (getTrackerData().getObjectSource()) {
            case ALL_OBJECTS:
                return AllObjectsView.countVisible((FrontendFrame) getSession());

            case RECORDED_OBJECTS:
                return ((FrontendFrame) getSession()).getProfiledMethodCount();
        }

        return 0;
    }

    @Override
    public boolean isViewEnabled(String key)
    {
        // Returns false when neither recording nor showing; otherwise only the key matching the
        // source's data view is enabled: "allObjects" for ALL_OBJECTS, "heapUsage" for
        // RECORDED_OBJECTS.
        if (!recordToggle.isSelected() && !isShowing()) {
            return false;
        }

        switch (getTrackerData().getObjectSource()) {
            case ALL_OBJECTS:
                return key.equals("allObjects");
            case RECORDED_OBJECTS:
                return key.equals("heapUsage");
        }

        return false;
    }

    @Override
    public String getSectionKey()
    {
        return VIEW_KEY;
    }

    @Override
    protected void onInit()
    {
        super.onInit();

        // createCards passes recordToggle to the record notice panel, so it relies on onInit
        // having assigned it.
        recordToggle = new ClassTrackerRecordAction(this);
    }

    @Override
    protected void createCards()
    {
        super.createCards();

        dataByItem = new HashMap();
        selectionPanel = new TrackedItemsPanel(this);
        recordButton = new TextButtonPanel(this, recordToggle, "Press", "to record class tracker data");
    }

    @Override
    protected void layoutPanel()
    {
        super.layoutPanel();

        // The notice card is registered under RECORD_NOTICE, and the item panel sits above the
        // graph in the content panel.
        addCard(recordButton, RECORD_NOTICE);

        getContentPanel().add(selectionPanel, BorderLayout.NORTH);

        onLayoutDone();
    }

    public boolean supportsRecording()
    {
        return true;
    }

    /**
     * Shows the data card and fills the profile data with the tracked items
     * when recording is switched on.
     */
    public void setRecording(boolean b)
    {
        // Passing false has no effect here; true shows the graph card and fills the controller's
        // profile data when there is any.
        if (b) {
            setCurrentCard("enabled");
            ProfileData data = ((FrontendFrame) getSession()).getSessionControl().getProfileData();
            if (data != null) {
                sendTrackedItems(data);
            }
        }
    }

    /**
     * Opens a dialog from which settings for the Class tracker can be selected.
     *
     * @return If the dialog has been closed by OK.
     */
    public boolean editOptions()
    {
        FrontendFrame frame = (FrontendFrame) getSession();
        if (optionsDialog == null) {
            optionsDialog = new ClassTrackerOptionsDialog(frame);
        }

        frame.getSessionControl().requestHeapUsage();

        optionsDialog.setShown(true);

        // Cancel leaves the counters and the item panel untouched.
        if (optionsDialog.wasCancelled()) {
            return false;
        }

        // Counters are dropped only when the dialog saw a change of object source or liveness
        // mode; list edits alone keep them.
        if (optionsDialog.isChanged()) {
            dataByItem.clear();
        }
        selectionPanel.refresh();

        // The status bar is updated only while this view is showing.
        if (isShowing()) {
            frame.getStatusBar().setView(this);
        }

        return true;
    }

    /**
     * Removes counters of items that are no longer tracked and shows the
     * counter of the selected item.
     */
    public void refreshView2()
    {
        // Counters of items removed from the configuration are dropped from dataByItem; then the
        // selected item's counter, created if missing, becomes the graph's store.
        List<TrackedItem> items = getTrackerData().getItems();
        for (Iterator itr = dataByItem.keySet().iterator(); itr.hasNext(); ) {
            Object item = itr.next();
            if (!items.contains(item)) {
                itr.remove();
            }
        }

        TrackedItem selected = selectionPanel.getSelectedItem();
        ClassTracker counter = getOrCreateCounter(selected);

        setStore(counter);

        refreshGraph();
    }

    private CustomView getTrackerData()
    {
        return ((FrontendFrame) getSession()).getSession2().getClassTrackerConfig();
    }

    private ClassTracker getOrCreateCounter(TrackedItem item)
    {
        // A new counter is titled with the item's title, has its default series enabled and is
        // kept for later calls with an equal item.
        ClassTracker counter = (ClassTracker) dataByItem.get(item);
        if (counter == null) {
            counter = new ClassTracker(((FrontendFrame) getSession()).getSessionControl(),
                                       item.getTitle());
            counter.enableSeries(counter.getDefaultSeries());

            dataByItem.put(item, counter);
        }

        return counter;
    }

    /**
     * Requests heap usage data for the current object source if the session
     * is running.
     */
    private void toggleRecording()
    {
        // Leaves recordToggle and the cards as they are and only issues a heap request matching
        // the object source, and only while the session is running: total heap usage for
        // ALL_OBJECTS, heap usage for RECORDED_OBJECTS.
        ProfilingSessionController controller = ((FrontendFrame) getSession()).getSessionControl();
        if (controller.isRunning()) {
            switch (getTrackerData().getObjectSource()) {
                case ALL_OBJECTS:
                    controller.requestTotalHeapUsage();
                    break;

                case RECORDED_OBJECTS:
                    controller.requestHeapUsage();
                    break;
            }
        }
    }

    @Override
    protected TimelinePanel createCanvas()
    {
        // The graph canvas is the ClassTrackerTable from createTable.
        return createTable();
    }
}
