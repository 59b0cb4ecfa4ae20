/*
 * Shows the heap walker's objects on a time graph, where the user drags over time ranges to select
 * objects, and reports how many objects were not recorded. The base panel's callbacks build the
 * parts: createButtons makes the ChronoWalker and count label, createActionHandler makes the
 * selection action, and createContentPanel puts the label box above the walker. onSelected reads
 * the chrono snapshot from the data cache and onUpdate pushes it into the graph panel.
 * onDetailChanged saves the selected ranges into a ChronoHeapSelection and refreshState puts them
 * back, raising the updating flag that the next onUpdate passes to the graph and then clears. The
 * selection action turns the selected ranges into formatted start and end strings plus rows and
 * sends them as the new object selection.
 */
package com.zendeno.frontend.views4;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.calltree.IntPair;
import com.zendeno.core.messages.ItemsMessage;
import com.zendeno.core.data.snapshot.ChronoSnapshot;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.frontend.viewsettings.HeapWalkerSettings;
import com.zendeno.frontend.heapwalker.HeapWalkerSession;
import com.zendeno.frontend.views2.ViewAvailability;
import com.zendeno.frontend.stacktrace.TimelineBookmarks;
import com.zendeno.frontend.heapwalker.HeapSelection;
import com.zendeno.frontend.views.details.TimePeriodsView;
import com.zendeno.frontend.heapwalker.views.objectset.HeapWalkerView;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.frontend.heapwalker.views.panels.actions.ObjectSelectionAction;
import com.zendeno.frontend.heapwalker.views.panels.chrono.ChronoDetailView;
import com.zendeno.frontend.heapwalker.views.panels.chrono.ChronoGraphPanel;
import com.zendeno.frontend.heapwalker.views.panels.chrono.ChronoRowModel;
import com.zendeno.frontend.heapwalker.views.selections.ChronoHeapSelection;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.chart.selection.DetailPanel;
import com.zendeno.frontend.ui.widgets.timeline.TimeRange;
import com.zendeno.frontend.ui.widgets.timeline.TimelinePanelBase;
import com.zendeno.frontend.ui.widgets.timeline.TimelineRowModel;
import com.zendeno.frontend.chart.selection.SelectionMode;
import com.zendeno.settings.FilterEvent;
import com.zendeno.settings.SessionConfig;
import com.zendeno.export.ExportFormat;
import com.zendeno.view.ChartSettings;
import com.zendeno.view.TimeBasedViewSettings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ChronoView extends ObjectSetPanel {

    public static final String VIEW_KEY = "chrono";

    /**
     * Fallback settings that ChronoWalker.getConfig returns when the owning frame has no session
     * config; built with a null argument and shared by every instance.
     */
    private static final ChartSettings EMPTY_CONFIG
        = new ChartSettings(null);
    private ChronoSelectionAction selectAction;
    private JLabel countLabel;
    private ChronoWalker heapWalker;
    /**
     * Set only by refreshState after saved ranges are restored; onUpdate passes it to updateData
     * and then clears it.
     */
    private boolean updating;

    /**
     * Takes the session's view holder value, casts it to ViewAvailability, switches call recording
     * on and returns that same object as the column source.
     */
    public static ViewColumn<SessionFrame> createDataSource(HeapWalkerSession session) {
        ViewAvailability availability = (ViewAvailability)session.getViewHolder().get();
        availability.setCallRecording(true);
        return availability;
    }

    public ChronoView(HeapWalkerView t) {
        super(t, true);
    }

    @Override
    public void setControlsEnabled(boolean b) {
        super.setControlsEnabled(b);
    }

    @Override
    public synchronized void onSelected() {
        onUpdate(getOwner().getSnapshotModel()
                 .getDataCache().getChronoList());
    }

    /**
     * A null snapshot clears the graph and shows a count of 0. Otherwise the graph gets the
     * snapshot together with the updating flag, and the unrecorded count is read from the B value
     * of the first item. For example, a first item of (x, 12) shows 12. The flag is cleared on
     * both paths, so only the first update after a restore carries true.
     */
    public synchronized void onUpdate(ChronoSnapshot changes) {
        if (changes == null) {
            ((ChronoGraphPanel)heapWalker.getGraphPanel())
                .updateData(null, false);
            setUnrecordedCount(0);
        }
        else {
            ((ChronoGraphPanel)heapWalker.getGraphPanel())
                .updateData(changes, updating);
            // Only the first item is read; the graph panel gets the whole snapshot.
            IntPair first = (IntPair)changes.getItems().get(0);
            setUnrecordedCount(first.getB());
        }
        updating = false;
    }

    @Override
    public HeapSelection getDetail() {
        return new ChronoHeapSelection();
    }

    @Override
    public void onDetailChanged(HeapSelection detail) {
        super.onDetailChanged(detail);
        ChronoHeapSelection holder = (ChronoHeapSelection)detail;
        // Copies the selection into a new list, so later changes to the graph's selection list
        // leave the stored holder unchanged.
        holder.setItems(new ArrayList(((ChronoGraphPanel)heapWalker.getGraphPanel())
                               .getSelectedItems()));
    }

    @Override
    public void refreshState(HeapSelection detail) {
        if (detail != null) {
            ChronoHeapSelection holder = (ChronoHeapSelection)detail;
            List items = holder.getItems();
            ((ChronoGraphPanel)heapWalker.getGraphPanel())
                .setItems(new ArrayList(items));
            updating = true;
        }
        onSelected();
        heapWalker.resetState();
        super.refreshState(detail);
    }

    @Override
    public void resetAction(boolean isChanging) {
        super.resetAction(isChanging);
        // Controls stay disabled after a reset until data is shown again.
        setEnabledState(false);
    }

    @Override
    public void showGeneralPage() {
        HeapWalkerSettings.Section section;
        // Opens the heap walker settings at the chrono section.
        section = HeapWalkerSettings.Section.CHRONO;
        getOwner().getSnapshotModel().getSettings().showSection(section);
    }

    @Override
    public void onFilterChanged(FilterEvent filter) {
        super.onFilterChanged(filter);
        // The filter goes to both the base panel and the walker.
        heapWalker.applyFilter(filter);
    }

    @Override
    protected ViewAction createAction() {
        return getOwner().getChronoAction();
    }

    @Override
    protected Action createUseAction() {
        // Returns the action built in createActionHandler; before that call this is null.
        return selectAction;
    }

    @Override
    protected JPanel createContentPanel() {
        // Uses heapWalker and countLabel, which createButtons assigns, so it needs that method to
        // have run first.
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(getBackground());
        p.add(createBoxPanel(), BorderLayout.NORTH);
        p.add(heapWalker, BorderLayout.CENTER);
        return p;
    }

    @Override
    protected void createActionHandler() {
        super.createActionHandler();
        selectAction = new ChronoSelectionAction(this);
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        HeapWalkerSession session = getObjectSetModel();
        // The walker is built here, not in the constructor, because the base class uses it through
        // later callbacks such as createContentPanel and the menu model factories.
        heapWalker = new ChronoWalker(session);
        countLabel = new JLabel("");

        // This view hides the menu button.
        getMenuButton().setVisible(false);
    }

    @Override
    protected void updateButtonAction() {
        super.updateButtonAction();

        // Keeps the use button in step with the walker's select action by listening only for
        // changes to its "enabled" property.
        heapWalker.getSelectAction()
            .addPropertyChangeListener(evt -> {
                if (evt.getPropertyName().equals("enabled")) {
                    getUseButton().setEnabled(
                        heapWalker.getSelectAction().isEnabled());
                }
            });
    }

    @Override
    protected MenuBuilder createPrimaryModel() {
        return heapWalker.getPrimaryModel();
    }

    @Override
    protected MenuBuilder createSecondaryModel() {
        return heapWalker.getSecondaryModel();
    }

    @Override
    public ExportableView getSelectionSteps() {
        return heapWalker;
    }

    @Override
    protected void addBoxButtons(Box buttons) {
        super.addBoxButtons(buttons);
        ((ChronoGraphPanel)heapWalker.getGraphPanel())
            .addBoxControls(buttons);
    }

    private JPanel createBoxPanel() {
        // The layout wraps after every cell in a single column; "split" keeps the count in the
        // same cell as its caption, and the hint goes on the next row.
        JPanel panel = new JPanel(new MigLayout("insets 0 0 unrel 0, wrap",
                "[]"));
        panel.setBackground(getBackground());
        panel.add(SwingLafUtils.applyStyle(
            new JLabel("Unrecorded objects:")), "split");
        panel.add(countLabel, "wrap");

        panel.add(new JLabel("Click and drag to select objects"));
        return panel;
    }

    private void setUnrecordedCount(int count) {
        countLabel.setText(String.valueOf(count));
    }

    private class ChronoSelectionAction extends ObjectSelectionAction {
        public ChronoSelectionAction(ChronoView view) {
            super(view);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!ChronoView.this.getUseButton().isEnabled()) {
                return;
            }
            super.actionPerformed(e);
            ChronoGraphPanel graph
                = (ChronoGraphPanel)ChronoView.this.heapWalker.getGraphPanel();
            List<TimeRange> res = graph.getSelectedItems();
            String[] from = new String[res.size()];
            String[] to = new String[res.size()];
            List filteredRows = new ArrayList<>(res.size());
            int index = 0;
            for (TimeRange in : res) {
                from[index] = graph.formatValue(
                    Math.max(0, in.getStart()), 3);
                to[index] = graph.formatValue(in.getEnd(), 3);
                filteredRows.add(graph.buildRow(in));
                ++index;
            }

            TimePeriodsView details = new TimePeriodsView(from, to,
                ChronoView.this.getOwner().getSnapshotModel());
            ItemsMessage message =
                new ItemsMessage(ChronoView.this.getSelectionCount(), filteredRows);
            ChronoView.this.sendSelection(message, details);
        }
    }

    /**
     * Timeline panel that gives the chrono view its settings, bookmark controller, graph panel,
     * row model, export columns and interval selection mode.
     */
    public class ChronoWalker extends TimelinePanelBase {
        private ChronoDetailView heapGraph;

        public ChronoWalker(HeapWalkerSession session) {
            super(session);
            setTitle("Heap Walker - Time");
        }

        public ChronoDetailView getHeapGraph() {
            return heapGraph;
        }

        @Override
        public TimeBasedViewSettings getConfig() {
            SessionFrame owner = (SessionFrame)getOwnerWindow();
            SessionConfig config = owner.getSessionConf();
            if (config == null) {
                return EMPTY_CONFIG;
            }
            return config.getChronoSettings();
        }

        @Override
        protected DetailPanel createController() {
            return new TimelineBookmarks(this);
        }

        @Override
        protected void hideToolbar() {
        }

        protected ChronoGraphPanel createContentView() {
            return new ChronoGraphPanel(this);
        }

        @Override
        protected FilterModel createDefaultAction() {
            // No default filter model is supplied.
            return null;
        }

        @Override
        protected void addColumnHeaders(List headers) {
            headers.add("Time");
            headers.add("Count");
        }

        @Override
        protected boolean fillRow(int i, List row) {
            return ((ChronoGraphPanel)getGraphPanel()).fillRow(i, row);
        }

        @Override
        protected boolean isExportable(ExportFormat fmt) {
            // Adds CSV to whatever formats the base class accepts.
            return super.isExportable(fmt) || fmt == ExportFormat.CSV;
        }

        @Override
        protected String getTitle() {
            return ChronoView.this.getOwner().getSnapshotModel().getTitleSettings().getClassName();
        }

        @Override
        protected TimelineRowModel createRowModel() {
            return new ChronoRowModel(this);
        }

        public ChronoView getChronoView() {
            return ChronoView.this;
        }

        @Override
        public SelectionMode getIntervalMode() {
            // Lets the user select several separate time intervals at once.
            return SelectionMode.MULTIPLE_INTERVALS;
        }

        @Override
        protected boolean isSupported() {
            return false;
        }

        @Override
        protected void initGraph() {
            super.initGraph();
            heapGraph = new ChronoDetailView(this);
        }

        @Override
        protected AbstractTimelinePanel createView() {
            return createContentView();
        }
    }
}
