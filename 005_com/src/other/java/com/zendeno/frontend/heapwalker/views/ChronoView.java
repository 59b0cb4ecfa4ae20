/*
 * Shows a timeline of unrecorded objects, with time and count columns, on which the user marks
 * several time intervals and then runs a query for them. onLoad2 reads the chronological data from
 * the session's heap walker cache and passes it through setSnapshot into the ChronoTable chart,
 * updating the count label at the same time. The selected intervals are copied into a ChronoState
 * when the selection changes and are put back in onRefresh, where suppressNotify is carried into
 * exactly one data update. The inner TimeView sets up the timeline's settings and export, and
 * ChronoExportAction turns the intervals into formatted ranges and a SnapshotQuery. The other
 * overrides use timeView and exportAction, which initButtons and createUseAction create.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.snapshot.PagedList;
import com.zendeno.core.request.params.SnapshotQuery;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.settings3.HeapWalkerSettingsPanel;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.views.TimelineModel;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.StepMarker;
import com.zendeno.frontend.description.TimePeriodsDescription;
import com.zendeno.frontend.sections.heapwalker.states.ChronoState;
import com.zendeno.frontend.sections.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.heapwalker.view.ProfileView;
import com.zendeno.frontend.k.c.b.views.ViewAction;
import com.zendeno.frontend.sections.heapwalker.views.actions.BaseViewAction;
import com.zendeno.frontend.sections.heapwalker.views.chrono.ChronoPainter;
import com.zendeno.frontend.sections.heapwalker.views.chrono.ChronoTable;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.Interval;
import com.zendeno.frontend.ui.display.chart.options.LogScaleToggle;
import com.zendeno.frontend.ui.display.chart.selection.IntervalMode;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.view.settings.LogarithmicViewSettings;
import com.zendeno.view.settings.ViewSettings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ChronoView extends BaseViewPanel
{
    public static final String CHRONO_KEY = "chrono";

    private ChronoExportAction exportAction;

    private JLabel summaryLabel;

    /**
     * Timeline component whose chart view is always treated as a ChronoTable by the casts in this
     * class.
     */
    private TimeView timeView;
    // set after intervals were restored, passed on with the next data update
    private boolean suppressNotify;

    /**
     * Casts the selected view of the owner's view container to ViewAvailability, enables method
     * calls on it and returns that same object; a selected view of any other type fails the cast.
     */
    public static DetailColumn<FrontendContext> createTimeView(HeapWalkerSection owner)
    {
        ViewAvailability availability = (ViewAvailability)owner.getViewContainer().getSelectedView();
        availability.setMethodCallsEnabled(true);
        return availability;
    }

    public ChronoView(ProfileView profileView)
    {
        super(profileView, true);
    }

    @Override
    public synchronized void onLoad2()
    {
        // Synchronized with setSnapshot; null data from the cache is handled there as an empty
        // chart.
        setSnapshot(getProfileView().getSession().getHeapWalkerCache().getChronoData());
    }

    public synchronized void setSnapshot(PagedList snapshot)
    {
        // A null snapshot clears the chart and shows a count of 0.
        if (snapshot == null) {
            ((ChronoTable) timeView.getChartView()).setData(null, false);
            setCount(0);
        }
        else {
            ((ChronoTable) timeView.getChartView()).setData(snapshot, suppressNotify);
            // The count label shows the snapshot's page size.
            setCount(snapshot.getPageSize());
        }

        // Cleared after every update, so the suppression set in onRefresh affects only the next
        // call.
        suppressNotify = false;
    }

    @Override
    public StepMarker getCurrentSelection()
    {
        return new ChronoState();
    }

    @Override
    public void onSelectionChanged(StepMarker selection)
    {
        // The intervals are copied into a new list, so later edits to the chart's list do not
        // change the saved state, although the Interval objects themselves are shared.
        super.onSelectionChanged(selection);

        ((ChronoState) selection).setIntervals(new ArrayList<Interval>(((ChronoTable) timeView.getChartView()).getIntervals()));
    }

    @Override
    public void onRefresh(StepMarker selection)
    {
        if (selection != null) {
            // The restored intervals are copied before they are given to the chart, which keeps
            // the state's own list separate.
            List<Interval> intervals = ((ChronoState) selection).getIntervals();
            ((ChronoTable)timeView.getChartView()).setIntervals(new ArrayList<Interval>(intervals));
            // Makes the following onLoad2 pass true to setData, once.
            suppressNotify = true;
        }

        // Order: the intervals are restored before the data reload, the timeline finishes its
        // restore afterwards, and the base refresh runs last.
        onLoad2();

        timeView.finishRestore();

        super.onRefresh(selection);
    }

    @Override
    public void onDataChanged(boolean loaded)
    {
        super.onDataChanged(loaded);

        // New data disables the use button until the chart panel re-enables it through the
        // listener set up in initListeners.
        setUseEnabled(false);
    }

    @Override
    public void showGeneralSettings()
    {
        getProfileView().showSettings(HeapWalkerSettingsPanel.SettingsTab.CHRONO);
    }

    @Override
    public void onEvent(SettingsChangeEvent event)
    {
        super.onEvent(event);

        timeView.onEvent(event);
    }

    @Override
    protected ViewAction createAction()
    {
        return getProfileView().getChronoAction();
    }

    @Override
    protected Action getDefaultAction()
    {
        // The default action of this view is the interval export query.
        return exportAction;
    }

    @Override
    protected JPanel createContentPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(getBackground());

        panel.add(createHeader(), BorderLayout.NORTH);

        panel.add(timeView, BorderLayout.CENTER);

        return panel;
    }

    @Override
    protected void createUseAction()
    {
        super.createUseAction();

        // Created after the base use action, with this view as its owner.
        exportAction = new ChronoExportAction(this);

    }

    @Override
    protected void initButtons()
    {
        super.initButtons();

        HeapWalkerSection owner = getHeapWalkerModel();

        // The timeline is built against the heap walker section and has to exist before
        // createContentPanel and initListeners use it.
        timeView = new TimeView(owner);

        summaryLabel = new JLabel("");

        // The menu button is hidden for this view.
        getMenuButton().setVisible(false);
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();

        // Keeps the use button's enabled state in step with the chart panel whenever the panel's
        // enabled property changes.
        timeView.getChartPanel().addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("enabled")) {
                getUseButton().setEnabled(timeView.getChartPanel().isEnabled());
            }
        });
    }

    @Override
    protected MenuBuilder createPrimaryModel()
    {
        return timeView.getPrimaryMenuBuilder();
    }

    @Override
    protected MenuBuilder createSecondaryModel()
    {
        return timeView.getSecondaryMenuBuilder();
    }

    @Override
    public BasePanel getObjectSet()
    {
        return timeView;
    }

    @Override
    protected void addButtons(Box buttonBox)
    {
        super.addButtons(buttonBox);

        ((ChronoTable) timeView.getChartView()).addToolbarButtons(buttonBox);
    }

    private JPanel createHeader()
    {
        // Header layout: an emphasized label with the count to its right on the first row, and a
        // usage hint on the second row.
        JPanel header = new JPanel(new MigLayout("insets 0 0 unrel 0, wrap", "[]"));
        header.setBackground(getBackground());

        header.add(SwingLafUtils.emphasize(new JLabel(HeapWalkerMessages.getString("unrecorded.objects.label"))), "split");
        header.add(summaryLabel, "wrap");
        header.add(new JLabel(HeapWalkerMessages.getString("click.and.drag.to.select.label")));

        return header;
    }

    private void setCount(int count)
    {
        // Count text shown next to the header label; it is 0 when there is no snapshot.
        summaryLabel.setText(String.valueOf(count));
    }

    /**
     * Timeline view that stores its log-scale flag in logarithmic view settings, allows multiple
     * intervals and exports rows from its ChronoTable.
     */
    public class TimeView extends TimelineModel
    {
        public TimeView(HeapWalkerSection owner)
        {
            super(owner);

            setTitle(HeapWalkerMessages.getString("heap.walker.time.view.title"));
        }

        public LogarithmicViewSettings getTimeSettings()
        {
            return getSettingsHolder().getLogarithmicSettings();
        }

        @Override
        protected void resetView()
        {

        }

        protected ChronoTable createTreeView()
        {
            return new ChronoTable(this);
        }

        @Override
        protected void addColumns(List row)
        {
            // Column headers for exported rows; populateRow fills each row by delegating to
            // ChronoTable.fillRow and returns its result.
            row.add("Time [ms]");
            row.add("Count");
        }

        @Override
        protected boolean populateRow(int rowIndex, List row)
        {
            ChronoTable tree = (ChronoTable) getChartView();

            return tree.fillRow(rowIndex, row);
        }

        @Override
        protected boolean supportsFormat(ExportFormat format)
        {
            // CSV is accepted in addition to every format the base class supports.
            return super.supportsFormat(format) || format == ExportFormat.CSV;
        }

        @Override
        public String getViewName()
        {
            return "heapWalkerTime";
        }

        @Override
        protected String getSessionName()
        {
            return ChronoView.this.getProfileView().getSession().getSessionInfo().getName();
        }

        public ChronoView getOwner()
        {
            return ChronoView.this;
        }

        @Override
        public IntervalMode getIntervalMode()
        {
            return IntervalMode.MULTIPLE_INTERVALS;
        }

        @Override
        protected boolean allowsDrag()
        {
            return false;
        }

        @Override
        protected boolean isLogEnabled()
        {
            // The log-scale flag is read from and written to the logarithmic settings, which
            // getSettingsInterface also returns.
            return getTimeSettings().isLogarithmicValues();
        }

        @Override
        protected void setLogScale(boolean flag)
        {
            getTimeSettings().setLogarithmicValues(flag);
        }

        @Override
        protected LogScaleToggle createOptions()
        {
            // The options component is a ChronoPainter used as the log scale toggle.
            return new ChronoPainter(this);
        }

        @Override
        public ViewSettings getSettingsInterface()
        {
            return getTimeSettings();
        }

        @Override
        protected AbstractTimeRuler createTableView()
        {
            // The table view is the same ChronoTable type that the rest of the class casts to.
            return createTreeView();
        }
    }

    private class ChronoExportAction extends BaseViewAction
    {
        public ChronoExportAction(ChronoView owner)
        {
            super(owner);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Does nothing while the use button is disabled, which follows the chart panel's
            // enabled state.
            if(!ChronoView.this.getUseButton().isEnabled())
                return;

            super.actionPerformed(e);

            ChronoTable table = (ChronoTable) timeView.getChartView();

            List<Interval> intervals = table.getIntervals();

            // Parallel arrays: index i of from and to, and element i of list, all describe the
            // same interval.
            String[] from = new String[intervals.size()];
            String[] to   = new String[intervals.size()];

            List list = new ArrayList<>(intervals.size());

            int index = 0;

            for(Interval interval : intervals) {
                // The start is clamped at 0 for display only: a start of -5 is formatted as 0,
                // while the end is not clamped and the query interval is built from the unclamped
                // interval.
                from[index] = table.formatTime(Math.max(0, interval.getStart()), 3);
                to[index]   = table.formatTime(interval.getEnd(), 3);

                list.add(table.createQueryInterval(interval));

                index++;
            }

            TimePeriodsDescription description = new TimePeriodsDescription(
                    from, to, ChronoView.this.getProfileView().getSession());

            // The query carries the view's initialized flag and the list of query intervals, and
            // runs with the formatted time ranges as its description.
            SnapshotQuery query = new SnapshotQuery(ChronoView.this.isInitialized(), list);
            ChronoView.this.executeQuery(query, description);
        }
    }
}
